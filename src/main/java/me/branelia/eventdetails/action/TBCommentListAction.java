/*
 * Loads a topic's comments into a TBTopicReplyAdapter shown by a TBListView, either as a refresh
 * (type 1) or as a load-more (type 0). run is guarded by isRunning, so only one CommentListAsync
 * runs at a time. The flag is cleared when the task succeeds, when it fails, or when
 * CommentListModel already reports the last page. The loading view appears only until the first
 * attempt ends (isFrist), and is hidden on success or failure.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.CommentList;
import me.branelia.eventdetails.activity.TBTopicReplyAdapter;
import me.branelia.eventdetails.model.CommentListModel;
import me.branelia.waterfall.TBListView;

public class TBCommentListAction  extends TBAction{

	private TBListView mList;
	private Activity activity;
	private CommentListModel model;
	private TBTopicReplyAdapter adapter;
	/**
	 * Cleared only in onPostExecute, in the error Runnable posted to the UI thread, or in the
	 * last-page branch of run; a run call made while it is set is dropped.
	 */
	private boolean isRunning;
	private boolean isFrist;
	private RelativeLayout layout;
	private String topic_id;
	private int mType;
	public TBCommentListAction(Activity nav,TBListView list,TBTopicReplyAdapter ad,RelativeLayout loadView,String topicId) {
		super(nav);
		layout=loadView;
		isFrist=true;
		topic_id=topicId;
		activity=nav;
		isRunning=false;
		model=new CommentListModel();
		adapter=ad;
		mList=list;
	}

	@Override
	public void run(Object... paramsValues) {
		
		if (!isRunning) {
			isRunning=true;
			//mType 为1时刷新 0为加载跟多
			mType=(Integer) paramsValues[0];
			// A refresh starts again from the first page, whatever page an earlier load reached.
			if(mType==1){
				model.isLastPage=false;
			}
			if(isFrist){
				layout.setVisibility(View.VISIBLE);
			}
			// Example: a load-more (0) after the last page skips the request and only stops the
			// list footer. A refresh (1) has just reset isLastPage, so it always sends a request.
			if(model.isLastPage()){
				mList.stopLoadMore();
				isRunning=false;
			}else{
				if (Build.VERSION.SDK_INT >= 11) {
					new CommentListAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
				}else {
					new CommentListAsync().execute();
				}
			}
		}
		
	}
	class CommentListAsync extends AsyncTask<String, String, CommentList> {

		@Override
		protected CommentList doInBackground(String... params) {
			try {
				return model.getCommentOneInfo(topic_id);
			} catch (final TBException e) {
				// The error path resets the flags and hides the loading view on the UI thread,
				// then returns null. onPostExecute then repeats the hide and resets but skips the
				// adapter.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isRunning=false;
						handleMsg(activity,e,true);
						isFrist=false;
						layout.setVisibility(View.GONE);
					}
				});
				return null;
			}
		}

		@Override
		protected void onPostExecute(CommentList result) {
			super.onPostExecute(result);
			layout.setVisibility(View.GONE);
			isFrist=false;
			isRunning=false;
			if(result!=null){
				// A refresh clears the adapter first; the loaded comments are then added.
				if(mType==1){
					adapter.clearList();
				}
				// Example: with 20 comments shown and 10 returned, a refresh leaves 10 and a
				// load-more leaves 30.
				adapter.add(result.getSnapshot().getComments().getList_res());
				mList.stopLoadMore();
				adapter.notifyDataSetChanged();
			}
		}
		
	}
}
