/*
 * Sends a message to the user fixed at construction. run passes its three string arguments
 * straight to the model's sendMeg, with null as the fifth argument. Unlike the other actions here,
 * this one keeps no running flag, so each run starts a new SendMsgAsync even while an earlier send
 * is still pending.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.center.activity.TBPersonAdapter;
import me.branelia.center.model.SendMsgModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.waterfall.TBListView;

public class TBSendMsgAction extends TBAction {

	private SendMsgModel model;
	private TBPersonAdapter mAdapter;
	private TBListView mList;
	private String to_user_id;
	private Activity activity;
	
	public TBSendMsgAction(Activity activity, TBListView list,TBPersonAdapter adapter,String to_user_id) {
		super(activity);
		model=new SendMsgModel();
		mList=list;
		mAdapter=adapter;
		this.to_user_id=to_user_id;
		this.activity=activity;
	}

	@Override
	public void run(Object... args) {
		if (Build.VERSION.SDK_INT >= 11) {
			// run needs at least three arguments, all Strings. With fewer it throws
			// ArrayIndexOutOfBoundsException, and with another type it throws ClassCastException,
			// in both cases before any task starts.
			new SendMsgAsync().executeOnExecutor(TBApplicationContext.EXECUTOR,(String) args[0],(String) args[1],(String) args[2]);
		} else {
			new SendMsgAsync().execute((String) args[0],(String) args[1],(String) args[2]);
		}
	}

	class SendMsgAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result=null;
			try {
                result=model.sendMeg(to_user_id,params[0],params[1],params[2],null);
			} catch (final TBException e) {
				// A failure is printed and shown to the user, and the task returns null.
				e.printStackTrace();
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
			if(result!=null){
				if(result){
				}
			}
		}
	}
}
