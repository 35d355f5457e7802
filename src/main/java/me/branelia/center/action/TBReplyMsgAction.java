/*
 * Pages through reply messages. run shows the layout on the first call, then either stops
 * load-more when the model is at its last page or fetches the next page in ReplyMsgAsync.
 * onPostExecute hides the layout, ends load-more and appends any page it got to the adapter. The
 * first successful page stores its read-mark timestamp in the static readTs, which is shared
 * across instances.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBReplyMsgAdapter;
import me.branelia.center.model.ReplyMsgListModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.ReplyMsgList;
import me.branelia.waterfall.TBListView;

public class TBReplyMsgAction extends TBAction {

    private RelativeLayout layout;
    public static Double readTs;
    /**
     * True until the first fetch finishes or fails. It controls both showing the layout and
     * capturing readTs, so only the first page sets the timestamp.
     */
    private boolean isFrist;
    private boolean isRunning;
    private ReplyMsgListModel model;
    private Activity activity;
    private TBReplyMsgAdapter adapter;
    private TBListView mList;

    public TBReplyMsgAction(Activity activity, TBListView list,TBReplyMsgAdapter adapter,RelativeLayout layout) {
        super(activity);
        this.layout=layout;
        isFrist=true;
		this.activity=activity;
		isRunning=false;
		model=new ReplyMsgListModel();
		this.adapter=adapter;
		this.mList=list;
	}
	

	@Override
	public void run(Object... args) {
		if(!isRunning){
            isRunning=true;
            if(isFrist)layout.setVisibility(View.VISIBLE);
            if(model.isLastPage()){
                mList.stopLoadMore();
                isRunning=false;
            }else{
                if (Build.VERSION.SDK_INT >= 11) {
                    new ReplyMsgAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
                } else {
                    new ReplyMsgAsync().execute();
                }
        }
    }
	}

	class ReplyMsgAsync extends AsyncTask<String, String, ReplyMsgList>{

		@Override
		protected ReplyMsgList doInBackground(String... params) {
			ReplyMsgList replyMsgListInfo = null;
			try {
				replyMsgListInfo=model.getReplyMsgListInfo();
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isRunning=false;
						handleMsg(activity, e,true);
						isFrist=false;
						layout.setVisibility(View.GONE);
					}
				});
			}
			return replyMsgListInfo;
		}
		
		@Override
        protected void onPostExecute(ReplyMsgList result) {
			super.onPostExecute(result);
			layout.setVisibility(View.GONE);
			isRunning=false;
			mList.stopLoadMore();
			if(result!=null){
				// For example, if the first page carries a read mark of 100.0, readTs becomes
				// 100.0, and because isFrist is then false, later pages leave it unchanged.
				if(isFrist)readTs=result.getRead_mark_ts();
				adapter.add(result.getRes().getList_res());
				adapter.notifyDataSetChanged();
			}
			isFrist=false;
		}
	}
}
