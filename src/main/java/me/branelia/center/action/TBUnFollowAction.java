/*
 * Sends an unfollow request for one user and, if it succeeds, updates that user and the button
 * that started it. run keeps the user, view and drawable in fields for the result handler and
 * ignores calls while a request is pending.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.model.FollowModel;
import me.branelia.core.TBException;
import me.branelia.core.model.UserInfo;

public class TBUnFollowAction extends TBAction {
	private FollowModel model = new FollowModel();
	private UserInfo user;
	private ImageView image;
	private int imageResoure;
	private boolean isRunning = false;

	public TBUnFollowAction(Activity context) {
		super(context);
	}

	@Override
	public void run(Object... obj) {
		if (isRunning == false) {
			isRunning = true;
			// These casts fix the argument order: user, image view, then an Integer drawable
			// resource id.
			user = (UserInfo) obj[0];
			image = (ImageView) obj[1];
			imageResoure = (Integer) obj[2];
			// 不同的系统选不同的线程池
			if (Build.VERSION.SDK_INT >= 11)
				new UnFollewAsync().executeOnExecutor(TBActionManager.executor, user.get_id());
			else
				new UnFollewAsync().execute(user.get_id());
		}
	}

	class UnFollewAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = null;
			try {
				isSuccess = model.unFollow(params[0]);
			} catch (TBException e) {
				e.printStackTrace();
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isRunning = false;
			// A null result after an exception and a false result from the model both leave the
			// user and image unchanged. The tag is reset so later clicks read the updated user.
			if (result != null) {
				if (result.booleanValue() == true) {
					user.setHas_followed(false);
					image.setImageResource(imageResoure);
					image.setTag(user);
				}
			}
		}
	}
}
