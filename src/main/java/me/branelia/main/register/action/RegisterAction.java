/*
 * Checks registration input and, if it passes, registers the user through RegisterModel on a
 * background task. On success it stores the returned user, copies the two push options into
 * user_info, sets the push alias to the user's id and opens TBSetUserActivity. isRunning blocks a
 * second registration until the running task reaches onPostExecute.
 */
package me.branelia.main.register.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.Set;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.UserInfo;
import me.branelia.main.register.activity.TBSetUserActivity;
import me.branelia.main.register.model.RegisterModel;

/**
 * 描述:注册
 */
public class RegisterAction extends TBAction {

	private RegisterModel model;
	private Activity activity;
	/**
	 * Cleared in onPostExecute whether or not registration succeeded.
	 */
	private boolean isRunning;
	private SharedPreferences mUserInfoShare;

	public RegisterAction(Activity act) {
		super(act);
		model = new RegisterModel();
		activity = act;
		mUserInfoShare = activity.getSharedPreferences("user_info.xml", Context.MODE_PRIVATE);
		isRunning = false;
		
	}

	@Override
	public void run(Object... args) {
		// Expects at least three strings: the account, the password and the repeated password.
		String account = (String) args[0];
		String pas = (String) args[1];
		String pas_two = (String) args[2];
		// Checks run in order and stop at the first failure, each with its own toast: account,
		// password, repeat, then match. For example, an empty account with mismatched passwords
		// shows only the account message.
		if (account != null && !"".equals(account)) {
			if (pas != null && !"".equals(pas)) {
				if (pas_two != null && !"".equals(pas_two)) {
					if (pas.equals(pas_two)) {
						if (isRunning) {
							TBPublicToast.makeText(R.string.register_loading);
						} else {
							isRunning = true;
							if (Build.VERSION.SDK_INT >= 11) {
								new RegisterAsync().executeOnExecutor(TBApplicationContext.EXECUTOR, new String[] { account, pas, pas_two });
							} else {
								new RegisterAsync().execute(new String[] { account, pas, pas_two });
							}
						}
					} else {
						TBPublicToast.makeText(R.string.register_pas_error);
					}
				} else {
					TBPublicToast.makeText(R.string.register_pas_sign);
				}
			} else {
				TBPublicToast.makeText(R.string.login_ts_ps);
			}
		} else {
			TBPublicToast.makeText(R.string.login_ts_account);
		}
	}

	/**
	 * 描述: 注册
	 */
	class RegisterAsync extends AsyncTask<String, String, UserInfo>
	{

		@Override
		protected UserInfo doInBackground(String... params) {
			UserInfo user = null;
			try {
				// Only the account and the first password reach the model; the repeat is used only
				// for the match check.
				user = model.registerUser(params[0], params[1]);
			} catch (final TBException e) {
				// doInBackground runs off the UI thread, so the error toast is posted to it; the
				// task then returns null.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return user;
		}
		
		@Override
		protected void onPostExecute(UserInfo result)
		{
			super.onPostExecute(result);
			isRunning = false;
			if (result != null) {
				MobclickAgent.onEvent(activity, "branelia_register", "success");
				TBSqlite.getInstance().insert(result);
				if (result.getOptions() != null) {
					mUserInfoShare.edit().putBoolean("push_praise", result.getOptions().isPush_for_push()).commit();
					mUserInfoShare.edit().putBoolean("push_reply", result.getOptions().isPush_for_reply()).commit();
				}
				// The alias is the user's id and the tags are null; the callback only logs the
				// result code.
				JPushInterface.setAliasAndTags(TBApplicationContext.getInstance(), result.get_id(), null, new TagAliasCallback() {
					
					@Override
					public void gotResult(int code, String arg1, Set<String> arg2)
					{
						Log.i("JPush", "Jpush status: " + code);
					}
				});
				TBSetUserActivity.interActivity(activity, 0);
			}
		}

	}

}
