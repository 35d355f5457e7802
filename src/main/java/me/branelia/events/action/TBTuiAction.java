/*
 * Sends a "tui" request for one topic and, on success, updates that topic and its counter view.
 * run stores the topic and the TextView, then starts TuiAsync with the topic id; the background
 * call's Boolean decides whether onPostExecute raises the count, marks the topic pushed and
 * switches the button drawable.
 */
package me.branelia.events.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.TopicInfo;
import me.branelia.events.model.TuiModel;
import me.branelia.util.TBPushSoundPool;

public class TBTuiAction extends TBAction {

	private TuiModel model;
	private Activity activity;
	private TopicInfo even;
	private TextView tui;
	private boolean isRunning;
	public TBTuiAction(Activity activity) {
		super(activity);
		this.model = new TuiModel();
		isRunning = false;
		this.activity = activity;
	}

	/**
	 * Expects obj[0] a TopicInfo and obj[1] a TextView; both are kept in fields that onPostExecute
	 * reads, so a later run replaces them.
	 */
	@Override
	public void run(Object... obj) {
		if(!isRunning){
			even = (TopicInfo) obj[0];
			tui = (TextView) obj[1];
			if(Build.VERSION.SDK_INT >= 11)
				new TuiAsync().executeOnExecutor(TBActionManager.executor, even.get_id());
			else
				new TuiAsync().execute(even.get_id());
		}
	}
	class TuiAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(final String... arg0) {
			Boolean b = null;
			try {
				// Error code 321 gets its own toast string and other errors show the exception
				// message; either way null is returned.
				b = model.getTui(arg0[0]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(e.getCode() == 321)
							TBPublicToast.makeText(R.string.tui_no);
						else
							TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result); 
			// A null (failed) or false result leaves the topic and the view untouched.
			if(result != null){
				if(result){
					TBPushSoundPool.getInstance().playSound();
					// E.g. pushed_by 4 becomes 5 and "5" is shown; the tag is set again so later
					// clicks pass the updated topic.
					int count = even.getPushed_by() + 1;
					even.setPushed_by(count);
					even.setPushed(true);
					tui.setText(count + "");
					tui.setTag(even);
					TBPublicToast.makeText(R.string.tui);
					tui.setCompoundDrawablesWithIntrinsicBounds(R.drawable.even_tui_btn_on, 0, 0, 0);
				}
			}
		}
	}

}
