/*
 * Deletes one message in the background and, on success, empties the adapter's message list and
 * redraws it. run takes the message id as its first argument and starts a MsgDeleteAsync, on the
 * shared executor from API 11 onward. Because isRunning is cleared only in onPostExecute, any call
 * made while a delete is in flight does nothing.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBPersonAdapter;
import me.branelia.center.model.MsgDeleteModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;

public class TBMsgDeleteAction extends TBAction{

	private MsgDeleteModel model=new MsgDeleteModel();
	/**
	 * Set in run and reset on the UI thread when the task finishes, whether the delete succeeded,
	 * failed or threw, so one failure never locks out later deletes.
	 */
	private boolean isRunning=false;
	private TBPersonAdapter mAdapter;
	private Activity activity;
	
	public TBMsgDeleteAction(Activity activity,TBPersonAdapter adapter) {
		super(activity);
		mAdapter=adapter;
		this.activity=activity;
	}

	@Override
	public void run(Object... args) {
		if(!isRunning){
			isRunning=true;
			String msg_id=(String) args[0];
			if (Build.VERSION.SDK_INT >= 11) {
	            new MsgDeleteAsync().executeOnExecutor(TBApplicationContext.EXECUTOR, msg_id);
	        } else {
	            new MsgDeleteAsync().execute(msg_id);
	        }
		}
	}

	class MsgDeleteAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result=null;
			try {
				result=model.deleteMsg(params[0]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleMsg(activity, e, true);
					}
				});
			}
			return result;
		}

		@Override
        protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isRunning=false;
			// A null result means deleteMsg threw (its message is shown) or returned null. Only an
			// explicit true clears the list.
			if(result!=null&&result){
				mAdapter.clearMsg();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
