/*
 * Sends a reply to one topic: the topic id comes from the constructor and the four reply strings
 * from run's vals, and SendMsgAsync passes them to TopicReplyModel.sendMeg with a null last
 * argument off the UI thread. After any attempt the static reply sound fields are cleared; after a
 * true result the comment list's paging is reset and TOPIC_COMMIT_LIST is run to reload it.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.eventdetails.activity.TBTopicReplyAdapter;
import me.branelia.eventdetails.model.CommentListModel;
import me.branelia.eventdetails.model.TopicReplyModel;
import me.branelia.waterfall.TBListView;

/****************************************
 * 功能说明:回复topic
 *
 * 
 ***************************************/
public class TBTopicReplyAction extends TBAction {

	private TopicReplyModel model = new TopicReplyModel();
	private TBListView mList;
	private TBTopicReplyAdapter mAdapter;
	private String topic_id;

	public TBTopicReplyAction(Activity activity, TBListView mList, TBTopicReplyAdapter mAdapter, String topic_id) {
		super(activity);
		this.mList = mList;
		this.mAdapter = mAdapter;
		this.topic_id = topic_id;
	}

	@Override
	public void run(Object... vals) {
		int index = 0;

		if (Build.VERSION.SDK_INT >= 11) {
			// Arguments are evaluated left to right, so the pre-increments read vals[0], vals[1],
			// vals[2] and vals[3] in order; fewer than four values throws
			// ArrayIndexOutOfBoundsException.
			new SendMsgAsync().executeOnExecutor(TBActionManager.executor, (String) vals[index], (String) vals[++index],
					(String) vals[++index], (String) vals[++index]);
		} else {
			new SendMsgAsync().execute((String) vals[index], (String) vals[++index], (String) vals[++index],
					(String) vals[++index]);
		}
	}

	class SendMsgAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean msgBo = null;
			try {
				msgBo = model.sendMeg(topic_id, params[0], params[1], params[2], params[3], null);
			} catch (TBException exception) {
				// An exception is only printed; msgBo stays null and onPostExecute skips the
				// reload.
				exception.printStackTrace();
			}
			return msgBo;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			TBTokenReplySoundAction.replyTo = "";
			TBTokenReplySoundAction.soundTime = "";

			if (result != null && result) {
				CommentListModel.isLastPage = false;
				CommentListModel.page_cursor = "";
				TBActionManager.getInstance().run(ActionKey.TOPIC_COMMIT_LIST, 1);
			}
		}
	}
}
