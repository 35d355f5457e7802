package me.branelia.main.login.action;

import android.app.Activity;
import android.app.ProgressDialog;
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
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.login.model.LoginModel;

/**
 * Validates credentials and runs one login at a time. On success it stores the user, the push
 * options and the JPush alias, then opens the feed.
 */
public class LoginAction extends TBAction {

	private LoginModel model;

	private boolean isRunning;

	private Activity activity;

	private String account;

	private String pas;

	private ProgressDialog mLoadDialog;

	private SharedPreferences mUserInfoShare;

	public LoginAction(Activity mContext, ProgressDialog mLoadDialog) {
		super(mContext);
		this.mLoadDialog = mLoadDialog;
		this.model = new LoginModel();
		this.isRunning = false;
		this.activity = mContext;
		this.mUserInfoShare = mContext.getSharedPreferences(
				"user_info.xml", Activity.MODE_PRIVATE);
	}

	@Override
	public void run(Object... args) {
		account = (String) args[0];
		pas = (String) args[1];
		// Empty input shows a toast and returns before isRunning is set, so no request starts.
		if (account == null || "".equals(account)) {
			TBPublicToast.makeText(R.string.login_ts_account);
			return;
		}
		if (pas == null || "".equals(pas)) {
			TBPublicToast.makeText(R.string.login_ts_ps);
			return;
		}
		// Blocks a second login while one is running; the flag is reset in onPostExecute.
		if (isRunning) {
			TBPublicToast.makeText(R.string.login_loading);
		} else {
			isRunning = true;
			this.mLoadDialog.show();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoginAsync().executeOnExecutor(
						TBApplicationContext.EXECUTOR, new String[] { account,
								pas });
			} else {
				new LoginAsync().execute(new String[] { account, pas });
			}
		}
	}

	class LoginAsync extends AsyncTask<String, String, UserInfo> {

		@Override
		protected UserInfo doInBackground(String... params) {
			UserInfo info = null;
			try {
				info = model.getUserInfo(params[0], params[1]);
			} catch (final TBException e) {
				// On failure the dialog and toast run on the UI thread. info stays null, so
				// onPostExecute only resets the flag.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLoadDialog.cancel();
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return info;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			isRunning = false;
			mLoadDialog.cancel();
			if (result != null) {
				MobclickAgent.onEvent(activity, "branelia_login");
				TBSqlite.getInstance().insert(result);
				// If options are null, the stored push preferences keep their previous values.
				if (result.getOptions() != null) {
					mUserInfoShare.edit().putBoolean("push_praise",
							result.getOptions().isPush_for_push()).commit();
					mUserInfoShare.edit().putBoolean("push_reply",
							result.getOptions().isPush_for_reply()).commit();
				}
				// The JPush alias is the user id; tags are passed as null.
				JPushInterface.setAliasAndTags(
						TBApplicationContext.getInstance(), result.get_id(),
						null, new TagAliasCallback() {
							@Override
							public void gotResult(int stats, String arg1,
									Set<String> arg2) {
								Log.i("JPush", "Jpush status: " + stats);
							}
						});
				TBEvenNewActivity.interActivity(activity);
			}
		}

	}

}
