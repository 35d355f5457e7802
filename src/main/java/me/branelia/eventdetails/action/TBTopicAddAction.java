/*
 * Publishes the topic composed in TBTopicAddActivity: run starts AddAsync while
 * TBTopicAddActivity.isAdd is set, and AddAsync calls TopicAddModel.addTopic off the UI thread. On
 * success it may share the text to Weibo, dismisses the loading dialog, opens TBEvenCateActivity
 * with type 0 and finishes the current activity; on failure it sends addError to the add screen's
 * handler.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.eventdetails.model.TopicAddModel;
import me.branelia.events.activity.TBEvenCateActivity;

/****************************************
 * 功能说明:发表topic
 *
 * 
 ***************************************/
public class TBTopicAddAction extends TBAction {

	private TopicAddModel model = new TopicAddModel();

	private String topic_id;
	private boolean isRunning = false;
	private Activity activity;

	public TBTopicAddAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... vals) {
		if (!isRunning) {
			if(TBTopicAddActivity.isAdd){
				if (Build.VERSION.SDK_INT >= 11) {
					new AddAsync().executeOnExecutor(TBActionManager.executor);
				} else {
					new AddAsync().execute();
				}
			}
		}

	}

	class AddAsync extends AsyncTask<String, String, TopicInfo> {

		@Override
		protected TopicInfo doInBackground(String... params) {
			TopicInfo topicInfo = null;
			try {
				topicInfo = model.addTopic();
			} catch (TBException exception) {
				// The addError message is sent through runOnUiThread because this runs off the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.addError);
					}
				});
			}
			return topicInfo;
		}

		@Override
		protected void onPostExecute(TopicInfo result) {
			super.onPostExecute(result);
			if (result != null) {
				// 分享到微博
				if (UserInfo.user_thirdpart_info.getWeibo() != null && TBSqlite.getInstance().isShareWeibo()) {

					String msg = result.getText();

					// Texts of 65 or more characters are cut: a 70-character text becomes its
					// first 64 characters plus "...", 67 in all; a 64-character text passes
					// unchanged.
					if (msg.length() >= 65) {
						msg = msg.substring(0, 64) + "...";
					}

					// The shared line is the text, " - ", the topic's web URL and the
					// bo_weibo_branelia string.
					TBActionManager.getInstance().run("topic_add_weibo",
							msg + " - " + result.getWeb_url() + activity.getString(R.string.bo_weibo_branelia));
				}
				
				TBTopicAddActivity.mLoadDialog.dismiss();
				
				// type is set before interActivity so the category screen opens with type 0.
				TBEvenCateActivity.type = 0;
				TBEvenCateActivity.interActivity(activity);
				activity.finish();

			} else {
				TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.addError);
			}
		}
	}

}
