/*
 * Updates the user's nickname, sex and signature in the background. run stores the three values in
 * fields, and UpdateAsync reads them from there instead of from its params, which are passed
 * empty. isRunning ignores calls while a request is in flight. A non-null reply closes the
 * activity, while a TBException shows a toast and leaves the activity open.
 */
package me.branelia.setting.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.setting.model.UpdateModel;

/*
 * 修改用户信息
 */
public class TBUpdateAction extends TBAction{
	private UpdateModel model = new UpdateModel();
	private boolean isRunning = false;
	private Activity activity;
	private String nickname;
	private String sex;
	private String sign;
	
	public TBUpdateAction(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public void run(Object... params) {
		
		if(isRunning){
			
		}else{
			isRunning = true;
			
			// The fields are set only when no task is running, so a running request's values are
			// never overwritten partway through.
			nickname = (String) params[0];
			sex = (String) params[1];
			sign = (String) params[2];

			if (Build.VERSION.SDK_INT >= 11) {

				new UpdateAsync().executeOnExecutor(
						TBActionManager.executor,
						new String[] {  });

			} else {

				new UpdateAsync().execute(new String[] {  });

			}
		}
	}
	
	class UpdateAsync extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			try {
				return model.update(nickname, sex, sign);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			isRunning = false;
			
			if(null != result){
				activity.finish();
			}
		}
		
	}

}
