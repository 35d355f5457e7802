/*
 * Binds a Weibo account to the current user using its user id, access token and expiry, then
 * updates the screen's name label and checkbox. run starts WeiboBindAsync on the default executor,
 * and isRunning answers repeat calls with a loading toast until onPostExecute clears it. After a
 * true result the views follow UserInfo.user_thirdpart_info. With no Weibo entry the label shows
 * the bind text and the box is unchecked; otherwise it shows the Weibo nickname with the box
 * checked.
 */
package me.branelia.setting.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserInfo;
import me.branelia.setting.model.WeiboBindModel;

/**
 * 绑定微博信息
 */
public class WeiboBindAction extends TBAction{
	private WeiboBindModel model = new WeiboBindModel();
	private boolean isRunning = false;
	private Activity activity;
	private TextView mWeiboName;
	private CheckBox mUpdateBox;
	
	public WeiboBindAction(Activity activity,TextView mWeiboName,CheckBox mUpdateBox){
		super(activity);
		this.activity = activity;
		this.mWeiboName = mWeiboName;
		this.mUpdateBox = mUpdateBox;
	}
	
	@Override
	public void run(Object... params) {
		String weibo_user_id = (String) params[0];
		String token = (String) params[1];
		String expires = (String) params[2];

		
		if(isRunning){
			TBPublicToast.makeText(R.string.login_loading);
		}else{
			isRunning = true;

				// This action always uses execute, with no API-level check and no shared executor.
				new WeiboBindAsync().execute(new String[] { weibo_user_id, token, expires });


		}
	}
	
	class WeiboBindAsync extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// The log records the user id and expiry and leaves out the token in params[1].
			Log.d("Branelia_weibologinasync_doinbackground", String.format(
					"weibo_user_id=%s, expires=%s",params[0],params[2]));
			try {
				return model.bindWeibo(params[0], params[1], params[2]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
				// null marks an error already shown as a toast, so the views keep their current
				// state.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			isRunning = false;
			
			if(null != result&&result){
				if(UserInfo.user_thirdpart_info.getWeibo() == null){
					mWeiboName.setText(R.string.bind);
					mUpdateBox.setChecked(false);
				}else{
					mWeiboName.setText(UserInfo.user_thirdpart_info.getWeibo().getUser_nickname());
					mUpdateBox.setChecked(true);
					
				}
			}

		}
		
	}
}
