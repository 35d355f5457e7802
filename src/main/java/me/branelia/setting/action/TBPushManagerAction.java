/*
 * Sends push settings, four strings passed straight to UpdateModel.updatePush, on a background
 * task. isRunning drops calls made while a request is in flight, and onPostExecute clears it. A
 * TBException is shown as a toast on the UI thread.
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

/**
 * 推送管理设置
 */
public class TBPushManagerAction extends TBAction{
	private UpdateModel model = new UpdateModel();
	private boolean isRunning = false;
	private Activity activity;
	
	public TBPushManagerAction(Activity activity){
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public void run(Object... params) {
		if(!isRunning){
			isRunning = true;
			
			if (Build.VERSION.SDK_INT >= 11) {

				// params must hold at least four entries, each a String or null; otherwise the
				// casts throw before any task starts.
				new PushManagerAsync().executeOnExecutor(
						TBActionManager.executor,
						new String[] { (String) params[0],(String) params[1],(String) params[2],(String) params[3] });

			} else {

				new PushManagerAsync().execute(new String[] {  (String) params[0],(String) params[1],(String) params[2],(String) params[3] });

			}
		}
	}
	
	class PushManagerAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return model.updatePush(params[0],params[1],params[2],params[3]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
				// A null result marks the error case, as distinct from a false reply from the
				// model.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			isRunning = false;
			
			if(null != result&&result){
			}
		}
		
	}
}
