/*
 * Loads one page of person info for a given id off the UI thread and appends its list entries to
 * the adapter. When the model reports the last page, run skips the load and just stops the list's
 * refresh. Otherwise PersonAsync calls the model in the background and hands any exception to
 * handleMsg on the UI thread. onPostExecute then adds any result, redraws the list and scrolls it.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBPersonAdapter;
import me.branelia.center.model.PersonModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.PersonInfo;
import me.branelia.waterfall.TBListView;

public class TBPersonAction extends TBAction {

	private boolean isRunning=false;
	private PersonModel model;
    private TBPersonAdapter adapter;
    private Activity activity;
    private TBListView mList;
    
    public TBPersonAction(Activity activity,TBListView list,TBPersonAdapter adapter) {
		super(activity);
		model=new PersonModel();
		this.adapter=adapter;
		mList=list;
		this.activity=activity;
	}
    
	@Override
	public void run(Object... args) {
		if(!isRunning){
			isRunning=true;
			if(model.isLastPage()){
				mList.stopRefresh();
				isRunning=false;
			}else{
				if (Build.VERSION.SDK_INT >= 11) {
		            new PersonAsync().executeOnExecutor(TBApplicationContext.EXECUTOR, (String) args[0]);
		        } else {
		            new PersonAsync().execute((String) args[0]);
		        }
			}
		}
	}

	class PersonAsync extends AsyncTask<String, String, PersonInfo>{

		@Override
		protected PersonInfo doInBackground(String... params) {
			PersonInfo psersonInfo = null;
			try {
				psersonInfo=model.getPsersonInfo(params[0]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleMsg(activity, e,true);
						mList.stopRefresh();
					}
				});
			}
			return psersonInfo;
		}
		
		@Override
        protected void onPostExecute(PersonInfo result) {
			super.onPostExecute(result);
			isRunning=false;
			// The refresh is stopped here as well as in the error runnable, so it ends whether the
			// result is a page or null.
			mList.stopRefresh();
			if(result!=null){
				adapter.add(result.getRes().getList_res());
				adapter.notifyDataSetChanged();
				// Selects position getCount() right after appending, so the list moves to its end;
				// with 10 items it selects position 10.
				mList.setSelection(adapter.getCount());
			}
		}
	}
}
