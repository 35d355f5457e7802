/*
 * Runs the post-registration profile update off the UI thread. run() stores nickname, sex and
 * sign, and an AsyncTask hands them to UpdateModel.update. A TBException is shown as a toast on
 * the UI thread, and a non-null reply opens the event category screen. The isRunning flag drops
 * repeat calls until the task's onPostExecute clears it.
 */
package me.branelia.main.register.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.setting.model.UpdateModel;

public class RegisterDownAction extends TBAction
{
	
	private Activity activity;
         
     public RegisterDownAction(Activity context) {
		super(context);
		this.activity = context;
	}

	private UpdateModel model = new UpdateModel();
    
    private boolean isRunning = false;
     
	private String nickname,sex,sign;

	@Override
	public void run(Object... args) {
		// Calls made while a task is pending are ignored silently, along with their arguments.
		if(!isRunning){
			isRunning = true;
			nickname = (String) args[0];
			sex = (String)args[1];
			sign = (String)args[2];
			
			// From API 11 the task runs on the shared TBActionManager executor; older versions use
			// plain execute().
			if (Build.VERSION.SDK_INT >= 11) {
				new RegisterUpdateAsync().executeOnExecutor(TBActionManager.executor,new String[]{});
			}else{
				new RegisterUpdateAsync().execute(new String[]{});
			}
		}
	}

	
	class RegisterUpdateAsync extends AsyncTask<String,String,String>{
		@Override
		protected String doInBackground(String... arg0) {
			String string = null;
			try {
				string = model.update(nickname, sex, sign);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return string;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isRunning = false;
			if(result != null){
				TBEvenCateActivity.interActivity(activity);
			}
		}
	
	}

}
