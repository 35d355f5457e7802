/*
 * Reports a comment on a topic: run passes vals[0] and vals[1] to ReportComAsync, which calls
 * TopicReportComModel.reportComTopic off the UI thread. A TBException's message is toasted on the
 * UI thread, and only a true result shows topic_report_success.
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
import me.branelia.eventdetails.model.TopicReportComModel;

/****************************************
 * 功能说明:异步举报评论
 * 
 * 
 ***************************************/
public class TBTopicReportComAction extends TBAction {

	private TopicReportComModel model = new TopicReportComModel();

	private String comment_id;
	private boolean isRunning = false;
	private Activity activity;

	public TBTopicReportComAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... vals) {
		if (!isRunning) {
			// vals[0] must be the topic id and vals[1] the comment id string.
			comment_id = (String) vals[1];
			if (Build.VERSION.SDK_INT >= 11) {
				// The task parameters arrive in doInBackground as params[0] and params[1], in the
				// same order as reportComTopic's two arguments.
				new ReportComAsync().executeOnExecutor(TBActionManager.executor, (String) vals[0], comment_id);
			} else {
				new ReportComAsync().execute((String) vals[0], comment_id);
			}
		}

	}

	class ReportComAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(final String... params) {
			Boolean isReport = null;
			try {
				isReport = model.reportComTopic(params[0], params[1]);
			} catch (final TBException exception) {
				// The toast is posted through runOnUiThread since doInBackground is off the UI
				// thread; isReport stays null.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBPublicToast.makeText(exception.getMsg());
					}
				});

			}
			return isReport;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null or false result shows no toast.
			if (result != null && result) {
				TBPublicToast.makeText(R.string.topic_report_success);

			}

		}
	}
}
