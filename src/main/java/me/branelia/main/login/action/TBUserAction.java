package me.branelia.main.login.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.center.model.UserInfoModel;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.main.login.activity.TBMainActivity;

/**
 * Refreshes the logged-in user's info from the server and reopens the feed.
 */
public class TBUserAction extends TBAction {

	private UserInfoModel model;

	private boolean isRunning;

	private Activity mActivity;

	public TBUserAction(Activity mContext) {
		super(mContext);
		this.model = new UserInfoModel();
		this.mActivity = mContext;
		this.isRunning = false;
	}

	@Override
	public void run(Object... args) {
		// Ignores calls while a refresh is running; the flag is reset in onPostExecute.
		if (isRunning) {
		} else {
			isRunning = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new UserInfoAsync().executeOnExecutor(
						TBApplicationContext.EXECUTOR, new String[] {});
			} else {
				new UserInfoAsync().execute(new String[] {});
			}
		}
	}

	class UserInfoAsync extends AsyncTask<String, String, UserInfo> {

		@Override
		protected UserInfo doInBackground(String... params) {
			UserInfo info = null;
			try {
				// Uses the id of the user stored in TBSqlite.
				info = model.getUserInfo(TBSqlite.getInstance().getUser()
						.get_id());
			} catch (TBException e) {
				// On TBException the user is logged out, the main screen is opened and this
				// activity is finished.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBSqlite.getInstance().exitLogin();
						TBMainActivity.interActivity(mActivity);
						mActivity.finish();
					}
				});
			}
			return info;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			isRunning = false;
			// On success the stored user is replaced, and the feed restarts with the other
			// activities cleared.
			if (result != null) {
				TBSqlite.getInstance().insert(result);
				TBEvenNewActivity.interActivity(mActivity);
			}
		}

	}

}
