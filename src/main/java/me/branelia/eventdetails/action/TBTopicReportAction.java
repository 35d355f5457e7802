/*
 * Reports a topic: run takes the topic id from vals[0] and ReportAsync calls
 * TopicReportModel.reportTopic with it off the UI thread. A thrown TBException has its message
 * toasted on the UI thread, and a true result shows topic_report_success.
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
import me.branelia.eventdetails.model.TopicReportModel;

/****************************************
 * 功能说明:异步举报
 * 
 * 
 ***************************************/
public class TBTopicReportAction extends TBAction {

	private TopicReportModel model = new TopicReportModel();

	private String topic_id;
	private boolean isRunning = false;
	private Activity activity;

	public TBTopicReportAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... vals) {
		if (!isRunning) {
			// The id is kept in topic_id and also passed as the task parameter, which
			// doInBackground reads as params[0].
			topic_id = (String) vals[0];
			if (Build.VERSION.SDK_INT >= 11) {
				new ReportAsync().executeOnExecutor(TBActionManager.executor, topic_id);
			} else {
				new ReportAsync().execute(topic_id);
			}
		}

	}

	class ReportAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(final String... params) {
			Boolean isReport = null;
			try {
				isReport = model.reportTopic(params[0]);
			} catch (final TBException exception) {
				// Toasting needs the UI thread, so the message is posted through runOnUiThread;
				// the method still returns null.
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
			// A null or false result shows nothing here.
			if (result != null && result) {
				TBPublicToast.makeText(R.string.topic_report_success);
			}

		}
	}
}
