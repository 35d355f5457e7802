/*
 * Sends a topic id to TuiModel.getTui in the background and, on a true result, updates the shared
 * topic and the caller's views. run expects the id, an ImageView and a TextView in obj[0..2]. It
 * keeps them in fields for onPostExecute and starts TuiAsync the same way on either API path.
 * Model errors are toasted from the worker thread through runOnUiThread.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.events.model.TuiModel;
import me.branelia.util.TBPushSoundPool;

public class TBTopicTuiAction extends TBAction {
	private Activity activity;
	private TuiModel model = new TuiModel();
	private boolean isRunning = false;
	private String topic_id;
	private ImageView tui;
	private TextView tuiCount;

	public TBTopicTuiAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			topic_id = (String) obj[0];
			// If a second run starts before the first finishes, it overwrites these fields, so
			// both tasks update the latest views.
			tui = (ImageView) obj[1];
			tuiCount = (TextView) obj[2];
			if (Build.VERSION.SDK_INT >= 11) {
				new TuiAsync().executeOnExecutor(TBActionManager.executor,
						topic_id);
			} else {
				new TuiAsync().execute(topic_id);
			}
		}
	}

	class TuiAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = null;
			try {
				result = model.getTui(params[0]);
			} catch (final TBException e) {
				// doInBackground runs off the UI thread, so the toast is posted to it. result
				// stays null, so onPostExecute then does nothing.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// code 321: topic already pushed
						if (e.getCode() == 321) {
							TBPublicToast.makeText(R.string.tui_no);
						} else {
							TBPublicToast.makeText(e.getMsg());
						}
					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean is) {
			super.onPostExecute(is);
			if (is != null && is) {
				TBPushSoundPool.getInstance().playSound();
				// TBTopicActivity.mTopic is static state and must be non-null here. For example,
				// pushed_by 4 becomes 5, and the count text then shows 5.
				TBTopicActivity.mTopic.setPushed(true);
				TBTopicActivity.mTopic.setPushed_by(TBTopicActivity.mTopic
						.getPushed_by() + 1);
				TBPublicToast.makeText(R.string.tui);
				tuiCount.setText(activity.getString(R.string.center_tui_count,
						TBTopicActivity.mTopic.getPushed_by()));
				tui.setImageResource(R.drawable.topic_tui_yes);
			}
		}
	}
}
