/*
 * Binds an account and password to the current user in the background, after checking on the
 * calling thread that both are non-empty. run starts BindAcountAsync on TBActionManager's
 * executor, or on the default executor below API 11. isRunning blocks a second start until
 * onPostExecute clears it. A model error is shown as a toast on the UI thread, and only a true
 * result closes the activity with a success toast.
 */
package me.branelia.setting.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.setting.model.UpdateModel;

/**
 * 绑定推播账号
 */
public class TBBindAccountAction extends TBAction{
	private UpdateModel model = new UpdateModel();
	private boolean isRunning = false;
	private String account;
	private String pas;
	private Activity activity;
	
	public TBBindAccountAction(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public void run(Object... params) {
		account = (String) params[0];
		pas = (String) params[1];
		
		if(null == account|| "".equals(account)){
			TBPublicToast.makeText(R.string.login_ts_account);
			return;
		}else if(null == pas|| "".equals(pas)){
			TBPublicToast.makeText(R.string.login_ts_ps);
			return;
		}
		
		// A repeat tap while the request runs only shows the loading toast.
		if(isRunning){
			TBPublicToast.makeText(R.string.login_loading);
		}else{
			isRunning = true;
			
			if (Build.VERSION.SDK_INT >= 11) {

				new BindAcountAsync().executeOnExecutor(
						TBActionManager.executor,
						new String[] { account, pas });

			} else {

				new BindAcountAsync().execute(new String[] { account, pas });

			}
		}
	}
	
	class BindAcountAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return model.bindAccount(params[0],params[1]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
				// null marks the error case so onPostExecute skips success handling; the error
				// toast is already queued.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			isRunning = false;
			
			if(null != result&&result){
				activity.finish();
				TBPublicToast.makeText(R.string.account_bind_success);
			}
		}
		
	}
}
