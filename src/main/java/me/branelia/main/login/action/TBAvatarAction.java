/*
 * Runs UpdateModel.updateAvatar in a background AsyncTask and shows any TBException message as a
 * toast on the UI thread; the task's result is not used for anything else.
 */
package me.branelia.main.login.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.setting.model.UpdateModel;

public class TBAvatarAction extends TBAction {

	private Activity activity;

	private UpdateModel model = new UpdateModel();

	private boolean isRunning = false;

	public TBAvatarAction(Activity c) {
		super(c);
		this.activity = c;
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			// executeOnExecutor exists only from API 11, so older devices fall back to execute
			// with the default executor.
			if (Build.VERSION.SDK_INT >= 11) {
				new UpdateAvatarAsync().executeOnExecutor(TBActionManager.executor, new String[] {});
			} else {
				new UpdateAvatarAsync().execute(new String[] {});
			}
		}
	}

	class UpdateAvatarAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				return model.updateAvatar();
			} catch (final TBException e) {
				// doInBackground runs off the UI thread, so the toast is posted through
				// runOnUiThread.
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
			// Cleared after the task finishes, whether the update succeeded or failed.
			isRunning = false;
		}

	}
}
