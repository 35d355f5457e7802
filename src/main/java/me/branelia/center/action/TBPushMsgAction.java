/*
 * Pages through push messages: each run fetches the next page in PushMsgAsync and appends it to
 * the adapter. The layout view is shown only while the first load is pending. The first successful
 * page also stores its read-mark timestamp in the static readTs. isRunning blocks overlapping
 * loads, and isFrist turns false once the first attempt ends, whether it succeeded or failed, so
 * later loads never show the layout again.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBPushMsgAdapter;
import me.branelia.center.model.PushMsgListModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.PushMsgList;
import me.branelia.waterfall.TBListView;

public class TBPushMsgAction extends TBAction {

	 private RelativeLayout layout;
	 /**
	  * Static, so it is shared by every instance and holds whatever the most recent first-page
	  * load stored; it is null until one succeeds.
	  */
	 public static Double readTs;
	 private boolean isFrist;
	 private boolean isRunning;
	 private PushMsgListModel model;
	 private Activity activity;
	 private TBPushMsgAdapter adapter;
	 private TBListView mList;
	 
	public TBPushMsgAction(Activity activity, TBListView list,TBPushMsgAdapter adapter,RelativeLayout layout) {
		super(activity);
		this.layout=layout;
		isFrist=true;
		this.activity=activity;
		isRunning=false;
		model=new PushMsgListModel();
		this.adapter=adapter;
		this.mList=list;
	}

	@Override
	public void run(Object... args) {
    if(!isRunning){
        if(isFrist)layout.setVisibility(View.VISIBLE);
        isRunning=true;
          if(model.isLastPage()){
        	mList.stopLoadMore();
            isRunning=false;
          }else {
            if (Build.VERSION.SDK_INT >= 11) {
                new PushMsgAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
            } else {
                new PushMsgAsync().execute();
            }
    }

}
    }

	class PushMsgAsync extends AsyncTask<String, String, PushMsgList>{

		@Override
		protected PushMsgList doInBackground(String... params) {
			PushMsgList pushMsgListInfo = null;
			try {
				// On failure the UI-thread runnable clears the flags and hides the layout.
				// onPostExecute then still runs with null and repeats the same cleanup, so both
				// paths end in the same state.
				pushMsgListInfo=model.getPushMsgListInfo();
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
			return pushMsgListInfo;
		}
		
		@Override
        protected void onPostExecute(PushMsgList result) {
			super.onPostExecute(result);
			isRunning=false;
			layout.setVisibility(View.GONE);
			mList.stopLoadMore();
			if(result!=null){
				if(isFrist)readTs=result.getRead_mark_ts();
				adapter.add(result.getRes().getList_res());
				adapter.notifyDataSetChanged();
			}
			isFrist=false;
		}
	}
}
