/*
 * Fetches a user's profile by id in the background and then opens a center screen for it. run
 * ignores calls while a fetch is pending. UserInfoAsync asks the model, shows a toast on
 * TBException and returns null, and onPostExecute picks the screen to open.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.center.activity.TBCenterOtherActivity;
import me.branelia.center.model.UserInfoModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserInfo;

public class TBUserInfoAction extends TBAction {

	private UserInfoModel model = new UserInfoModel();

	private Activity mActivity;

	/**
	 * Cleared both in the error runnable and in onPostExecute, so a failed fetch re-enables run.
	 */
	private boolean isRunning;

	public TBUserInfoAction(Activity context) {
		super(context);
		mActivity = context;
		isRunning = false;
	}

	@Override
	public void run(Object... obj) {
		if (isRunning == false) {
			isRunning = true;
			// 不同的系统选不同的线程池
			if (Build.VERSION.SDK_INT >= 11)
				new UserInfoAsync().executeOnExecutor(TBActionManager.executor, (String) obj[0]);
			else
				new UserInfoAsync().execute((String) obj[0]);
		}
	}

	class UserInfoAsync extends AsyncTask<String, String, UserInfo> {

		@Override
		protected UserInfo doInBackground(String... params) {
			UserInfo user = null;
			try {
				user = model.getUserInfo(params[0]);
			} catch (final TBException e) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isRunning = false;
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return user;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			isRunning = false;
			if (result != null) {
				// An id equal to UserInfo.user__id calls initialize on the result and opens
				// TBCenterMeActivity, which takes no user. Any other id hands the user to
				// TBCenterOtherActivity.
				if (result.get_id().equals(UserInfo.user__id)) {
					result.initialize();
					TBCenterMeActivity.interActivity(mActivity);
				} else {
					TBCenterOtherActivity.interActivity(mActivity, result);
				}
			}
		}

	}
}
