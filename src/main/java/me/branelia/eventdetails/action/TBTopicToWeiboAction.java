/*
 * Sends a piece of text to TopicToWeiboModel.addTopic on a background task and reports the outcome
 * as a toast. run takes the text as its first argument and starts ToWeiboAsync. The task calls the
 * model off the UI thread, and onPostExecute picks the toast on the UI thread.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.eventdetails.model.TopicToWeiboModel;

public class TBTopicToWeiboAction extends TBAction {
	private Activity activity;
	private TopicToWeiboModel model = new TopicToWeiboModel();
	private boolean isRunning = false;

	public TBTopicToWeiboAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			// obj[0] must be a String: another type throws ClassCastException, and an empty array
			// throws ArrayIndexOutOfBoundsException.
			String content = (String) obj[0];
			// From API 11, plain execute runs AsyncTasks one at a time, so the task is handed to
			// TBActionManager.executor instead.
			if (Build.VERSION.SDK_INT >= 11) {
				new ToWeiboAsync().executeOnExecutor(TBActionManager.executor,
						content);
			} else {
				new ToWeiboAsync().execute(content);
			}
		}
	}

	class ToWeiboAsync extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null when addTopic throws.
			Boolean is = null;
			try {
				is = model.addTopic(params[0]);
			} catch (TBException e) {
				e.printStackTrace();
			}
			return is;
		}

		@Override
		protected void onPostExecute(Boolean is) {
			super.onPostExecute(is);
			// Only a true result shows the success toast; false or null (addTopic threw) shows
			// the failure.
			if (is != null && is) {
				TBPublicToast.makeText(R.string.weibo_topic_success);
			} else {
				TBPublicToast.makeText(R.string.weibo_topic_fail);
			}
		}
	}

}
