/*
 * Deletes system messages through the model's no-argument deleteMsg, run in SysMsgDeleteAsync. On
 * an explicit true result the adapter is cleared and redrawn. The isRunning flag makes further
 * runs do nothing until the task finishes. Unlike the other actions, this one keeps no activity,
 * and a failure is never passed to handleMsg.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBSysMsgAdapter;
import me.branelia.center.model.SysMsgDeleteModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;

public class TBSysMsgDeleteAction extends TBAction{

	private SysMsgDeleteModel model;
	private boolean isRunning;
	private TBSysMsgAdapter mAdapter;
	
	public TBSysMsgDeleteAction(Activity activity,TBSysMsgAdapter adapter) {
		super(activity);
		model=new SysMsgDeleteModel();
		isRunning=false;
		mAdapter=adapter;
	}

	@Override
	public void run(Object... args) {
		if(!isRunning){
			isRunning=true;
			if (Build.VERSION.SDK_INT >= 11) {
	            new SysMsgDeleteAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
	        } else {
	            new SysMsgDeleteAsync().execute();
	        }
		}
	}

	class SysMsgDeleteAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result=null;
			try {
				// deleteMsg takes no id, so there is no per-item delete here. Exceptions are
				// swallowed and leave result null.
				result=model.deleteMsg();
			} catch (TBException e) {}
			return result;
		}

		@Override
        protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isRunning=false;
			// A null result, whether from a thrown exception or a null return, is treated like
			// false and leaves the list as it is.
			if(result!=null&&result){
				mAdapter.clearMsg();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
