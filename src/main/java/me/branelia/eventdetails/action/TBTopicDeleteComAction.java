/*
 * Deletes one comment of a topic and then updates the list on screen. run records the comment id
 * and its adapter position, and DeleteComAsync calls TopicDeleteComModel with the topic id given
 * at construction. On a true result, the item is removed from TBTopicReplyAdapter, the reply-count
 * TextView is rebuilt from the adapter's new size, and the list is redrawn. isRunning blocks a
 * second delete until onPostExecute clears it.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.eventdetails.activity.TBTopicReplyAdapter;
import me.branelia.eventdetails.model.TopicDeleteComModel;

/**
 * 评论删除接口
 *
 */
public class TBTopicDeleteComAction extends TBAction{

	private Activity activity;
	private TopicDeleteComModel model;
	private String comment_id;
	private boolean isRunning;
	/**
	 * Read in onPostExecute, so it must still be the comment's adapter position when the delete
	 * completes.
	 */
	private int itemIndex;
	private TBTopicReplyAdapter mAdapter;
	private TextView mReplyCount;
	private String topic_id;
	public TBTopicDeleteComAction(Activity nav,TBTopicReplyAdapter ad,TextView tv,String _topic_id) {
		super(nav);
		model=new TopicDeleteComModel();
		isRunning=false;
		mAdapter=ad;
		activity=nav;
		mReplyCount=tv;
		topic_id=_topic_id;
	}

	@Override
	public void run(Object... paramsValues) {
		if(!isRunning){
			isRunning=true;
			comment_id=(String) paramsValues[0];
			// Arguments are the comment id, then the adapter index as an Integer; a null index
			// fails on unboxing.
			itemIndex=(Integer) paramsValues[1];
			if (Build.VERSION.SDK_INT >= 11) {
				new DeleteComAsync().executeOnExecutor(TBApplicationContext.EXECUTOR,comment_id);
			}else {
				new DeleteComAsync().execute(comment_id);
			}
		}
	}
	class DeleteComAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return model.deleteComTopic(topic_id,params[0]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleMsg(activity, e,true);
					}
				});
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cleared before the result is checked, so a failed or rejected delete still allows
			// another attempt.
			isRunning=false;
			if(result!=null){
				if(result){
					TBPublicToast.makeText(R.string.topic_delete_success);
					mAdapter.remove(itemIndex);
					// Example: with 5 comments, deleting one removes it first, so reply_count is
					// formatted with 4.
					mReplyCount.setText(activity.getString(R.string.reply_count,mAdapter.getCount()));
					mAdapter.notifyDataSetChanged();
				}
			}
		}

	}
}
