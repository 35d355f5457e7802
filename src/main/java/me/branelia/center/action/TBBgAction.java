/*
 * Runs UpdateModel.updateBg on a background AsyncTask, with at most one task per instance, guarded
 * by isRunning. On API 11 and above the task runs on TBActionManager.executor, and on earlier
 * versions on AsyncTask's default executor. A TBException is shown as a toast posted to the UI
 * thread, and the returned string is not used once the task ends.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.setting.model.UpdateModel;

public class TBBgAction extends TBAction {
	private UpdateModel model;
	/**
	 * Set in run and cleared in onPostExecute; while it is true, further run calls are ignored.
	 */
	private boolean isRunning;
	private Activity activity;

	public TBBgAction(Activity act) {
		super(act);
		model = new UpdateModel();
		isRunning = false;
		activity = act;
	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			isRunning = true;
			// executeOnExecutor only exists from API 11, so older devices use plain execute.
			if (Build.VERSION.SDK_INT >= 11) {

				new UpdateBgAsync().executeOnExecutor(
						TBActionManager.executor, new String[] {});
			} else {
				new UpdateBgAsync().execute(new String[] {});

			}
		}
	}

	class UpdateBgAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = model.updateBg();
			} catch (final TBException e) {
				// doInBackground runs off the main thread, so the toast is posted through
				// runOnUiThread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// Cleared whether or not updateBg succeeded, because a thrown TBException still
			// returns null and reaches this call.
			isRunning = false;

		}
	}

}
