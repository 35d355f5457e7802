/*
 * Fetches system messages page by page and appends each page to the adapter. When the model
 * reports its last page, run ends load-more at once; otherwise SysMsgAsync calls the model on the
 * executor. On failure the exception goes to handleMsg on the UI thread, and onPostExecute still
 * runs with a null result so load-more ends.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBSysMsgAdapter;
import me.branelia.center.model.SysMsgListModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.SysMsgList;
import me.branelia.waterfall.TBListView;

public class TBSysMsgAction extends TBAction {

	 /**
	  * Blocks a second fetch while one is in flight. It is cleared on the last-page path, in the
	  * error runnable and when a task finishes.
	  */
	 private boolean isRunning=false;
	 private SysMsgListModel model;
	 private Activity activity;
	 private TBSysMsgAdapter adapter;
	 private TBListView mList;
	 
	public TBSysMsgAction(Activity activity, TBListView list,TBSysMsgAdapter adapter) {
		super(activity);
		model=new SysMsgListModel();
		this.adapter=adapter;
		mList=list;
		this.activity=activity;
	}

	@Override
	public void run(Object... args) {
		if(!isRunning){
			isRunning=true;
			if(model.isLastPage()){
				mList.stopLoadMore();
                isRunning=false;
			}else{
				if (Build.VERSION.SDK_INT >= 11) {
                    new SysMsgAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
                } else {
                    new SysMsgAsync().execute();
                }
			}
		}
	}

	class SysMsgAsync extends AsyncTask<String, String, SysMsgList>{

		@Override
		protected SysMsgList doInBackground(String... params) {
			SysMsgList sysMsgListInfo = null;
			try {
				sysMsgListInfo=model.getSysMsgListInfo();
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isRunning=false;
						handleMsg(activity, e,true);
					}
				});
			}
			return sysMsgListInfo;
		}
		
		@Override
        protected void onPostExecute(SysMsgList result) {
			super.onPostExecute(result);
			isRunning=false;
			
			mList.stopLoadMore();
			if(result!=null){
				// getSysMsgListInfo takes no page argument, so the model itself must track which
				// page comes next, just as it answers isLastPage.
				adapter.add(result.getRes().getList_res());
				adapter.notifyDataSetChanged();
			}
		}
	}
}
