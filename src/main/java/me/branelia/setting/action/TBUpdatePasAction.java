/*
 * Changes the user's password after local checks. The old password must hash to
 * UserInfo.user_password, and the new one must be non-empty and typed the same twice. Only then is
 * isRunning set and UpdatePasAsync started with the old and new passwords; the confirmation is not
 * sent. A non-null result closes the activity with a success toast, while a TBException shows its
 * message and leaves the screen open.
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
import me.branelia.core.model.UserInfo;
import me.branelia.setting.model.UpdateModel;
import me.branelia.util.TBMD5;

/**
 * 修改密码
 */
public class TBUpdatePasAction extends TBAction{
	private UpdateModel model = new UpdateModel();
	private boolean isRunning = false;
	private Activity activity;
	
	public TBUpdatePasAction(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public void run(Object... params) {
		
		// Each failed check returns before isRunning is set, so the user can correct the input and
		// retry at once.
		if(!isRunning){
			String oldPas = (String) params[0];
			String newPas = (String) params[1];
			String pas_two = (String) params[2];
			// The stored password is md5("ACCOUNT|password")
			if(!UserInfo.user_password.equals(TBMD5.md5(UserInfo.user_thirdpart_info.getBranelia().getUser_account().toUpperCase()+"|"+oldPas))){
				TBPublicToast.makeText(R.string.pas_error);
				return;
			}
			
			
			// The account is upper-cased before hashing, so for account bob and old password x the
			// hash input is BOB|x.
			if(newPas == null ||"".equals(newPas)){
				TBPublicToast.makeText(R.string.login_ts_ps);
				return;
			}else if(pas_two == null ||"".equals(pas_two)){
				TBPublicToast.makeText(R.string.register_pas_sign);
				return;
			}else if (!newPas.equals(pas_two)) {
				TBPublicToast.makeText(R.string.register_pas_error);
				return;
			}
			
			isRunning = true;
			
			if (Build.VERSION.SDK_INT >= 11) {

				new UpdatePasAsync().executeOnExecutor(
						TBActionManager.executor,
						new String[] { oldPas, newPas });

			} else {

				new UpdatePasAsync().execute(new String[] { oldPas, newPas });

			}
		}
	}
	
	class UpdatePasAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return model.updatePas(params[0], params[1]);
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
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			isRunning = false;
			
			if(null != result){
				activity.finish();
				TBPublicToast.makeText(R.string.pas_update_success);
			}
		}
		
	}

}
