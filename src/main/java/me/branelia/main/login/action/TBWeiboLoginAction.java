/*
 * Runs LoginByWeiboModel.getOauth in a background task, one at a time; it toasts any error message
 * on the UI thread and shows a success message when a non-null result comes back.
 */
package me.branelia.main.login.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.main.login.model.LoginByWeiboModel;

public class TBWeiboLoginAction extends TBAction {

	private Activity activity;

	private LoginByWeiboModel model = new LoginByWeiboModel();

	private boolean isRunning = false;

	public TBWeiboLoginAction(Activity c) {
		super(c);
		this.activity = c;
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			// Set before the task starts, so repeated run calls are ignored until onPostExecute
			// clears the flag.
			isRunning = true;
			if (Build.VERSION.SDK_INT >= 11) {
				new OauthAsync().executeOnExecutor(TBActionManager.executor, new String[] {});
			} else {
				new OauthAsync().execute(new String[] {});
			}
		}
	}

	class OauthAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				return model.getOauth();
			} catch (final TBException e) {
				// Errors are shown from the worker thread through runOnUiThread; the task then
				// returns null, so no success toast appears.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// 异步执行的结果返回
			super.onPostExecute(result);
			isRunning = false;
			if (result != null) {
				TBPublicToast.makeText(R.string.weibo_topic_success);
			}
		}

	}
}
