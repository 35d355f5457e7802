/*
 * Logs in with a Weibo user id, token and expiry passed to run, calling
 * WeiboLoginModel.getUserInfo in the background and opening the event category screen on success;
 * while a login is running, further calls only show a loading toast.
 */
package me.branelia.main.login.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.main.login.model.WeiboLoginModel;

public class WeiboLoginAction extends TBAction {

	private Activity activity;

	private WeiboLoginModel model = new WeiboLoginModel();

	private boolean isRunning = false;

	public WeiboLoginAction(Activity c) {
		super(c);
		this.activity = c;
	}

	@Override
	public void run(Object... obj) {
		// obj must hold at least three Strings in this order; fewer elements throw
		// ArrayIndexOutOfBoundsException, and other types throw ClassCastException.
		String weibo_user_id = (String) obj[0];
		String token = (String) obj[1];
		String expires = (String) obj[2];
		if (isRunning) {
			TBPublicToast.makeText(R.string.login_loading);
		} else {
			isRunning = true;

			new WeiboLoginAsync().execute(new String[] { weibo_user_id, token, expires });
		}

	}

	class WeiboLoginAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The token, params[1], is left out of the log.
			Log.d("Branelia_weibologinasync_doinbackground", String.format("weibo_user_id=%s, expires=%s",
					params[0], params[2]));
			try {
				return model.getUserInfo(params[0], params[1], params[2]);
			} catch (final TBException e) {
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
		protected void onPostExecute(Boolean result) {
			// 异步执行的结果返回
			super.onPostExecute(result);
			isRunning = false;
			// A null result means an exception has already been toasted; only an explicit true
			// opens the next screen.
			if (result != null && result) {
				TBEvenCateActivity.interActivity(activity);
			}
		}

	}
}
