/*
 * Shows the launch screen, records a boot event and runs the exception-log action. It then waits
 * three seconds before opening the next screen, which is chosen by whether the inherited mUser is
 * set. When mUser is present, GetUserCall also fetches the profile in the background and stores
 * it. The Handler does the delayed hand-off. onBackPressed drops both pending messages and clears
 * GetUserCall's flag, so nothing opens a screen or saves data after the user leaves.
 */
package me.branelia.main.login.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.login.action.TBExceptionLogAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:启动界面
 */
public class TBLaunchActivity extends TBActivity
{
	private GetUserCall mGetUser;
	/**
	 * Runs on the main thread. A what of 1 opens TBMainActivity; any other value, including the 0
	 * sent when mUser is set, opens TBEvenNewActivity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				TBMainActivity.interActivity(TBLaunchActivity.this);
			} else {
				TBEvenNewActivity.interActivity(TBLaunchActivity.this);
			}
		};
	};
	
	public Handler getHandler() {
		return handler;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tb_main_launch);
		MobclickAgent.onEvent(this, "boot");
		TBActionManager.getInstance().add("exception_log", new TBExceptionLogAction(this));
		TBActionManager.getInstance().run("exception_log");
		mGetUser = new GetUserCall();
		if (mUser != null) {
			handler.sendEmptyMessageDelayed(0, 3000);
			// API 11 and above run the task on the shared application executor; older releases use
			// the default execute.
			if (Build.VERSION.SDK_INT >= 11) {
				new TBAsyncTask(mGetUser).executeOnExecutor(TBApplicationContext.EXECUTOR);
			} else {
				new TBAsyncTask(mGetUser).execute();
			}
		} else {
			handler.sendEmptyMessageDelayed(1, 3000);
		}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Only one of the two codes was sent, depending on mUser, so both are removed to stop a
		// later screen change.
		handler.removeMessages(0);
		handler.removeMessages(1);
		// With the flag cleared, onCallBackFinish ignores any result that arrives afterwards.
		mGetUser.isExecute = false;
	};
	
	class GetUserCall implements TBCallBack {
		public boolean isExecute;
		@Override
		public UserInfo onCallBackStart(Object... args) {
			isExecute = true;
			try {
				// The stored user id is formatted into TBHttpUrl.USERINFO, and the profile is read
				// from the reply's res field.
				String info = TBHttpClient.getBeta("get", String.format(TBHttpUrl.USERINFO, TBSqlite.getInstance().getUserId()));
				if (info != null) {
					try {
						JSONObject json = new JSONObject(info);
						Gson gson = new Gson();
						return gson.fromJson(json.getString("res"), UserInfo.class);
					} catch (JSONException e) {
						throw new TBException();
					}
				}
			} catch (final TBException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			// A null reply, bad JSON or a TBException all end with null, and onCallBackFinish
			// skips null.
			return null;
		}

		@Override
		public void onCallBackFinish(Object result) {
			if (isExecute) {
				if (result != null) {
					UserInfo user = (UserInfo) result;
					TBSqlite.getInstance().insert(user);
					if (user.getOptions() != null) {
						mUserInfoShare.edit().putBoolean("push_praise", user.getOptions().isPush_for_push()).commit();
						mUserInfoShare.edit().putBoolean("push_reply", user.getOptions().isPush_for_reply()).commit();
					}
				}
			}
		}

		@Override
		public void onCallBackPrograss(Object... progress) {
			
		}
		
	}
}
