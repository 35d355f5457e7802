/*
 * Follows a user from a background task and updates the tapped image on success. run reads the
 * UserInfo, the ImageView and a drawable resource id from its arguments, then passes the user's id
 * to FollowModel.follow. On a true result, onPostExecute swaps the image, marks the user as
 * followed, re-tags the image with the user and toasts the follow text with the nickname. A
 * TBException is printed and passed to handleMsg on the UI thread.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.model.FollowModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserInfo;

public class TBFollowAction extends TBAction {
	private FollowModel model;
	private boolean isRunning;
	private Activity activity;
	private UserInfo user;
	private ImageView image;
	/**
	 * Resource id shown after a successful follow, taken from obj[2] as an Integer.
	 */
	private int imageResoure;

	public TBFollowAction(Activity act) {
		super(act);
		model = new FollowModel();
		isRunning = false;
		activity = act;
	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			isRunning = true;
			// Arguments are read by position as UserInfo, ImageView and Integer, and each cast
			// fails on any other type.
			user = (UserInfo) obj[0];
			image = (ImageView) obj[1];
			imageResoure = (Integer) obj[2];
			if (Build.VERSION.SDK_INT >= 11) {

				new FollewAsync().executeOnExecutor(TBActionManager.executor,
						new String[] { user.get_id() });
			} else {
				new FollewAsync().execute(new String[] { user.get_id() });

			}
		}
	}

	class FollewAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Boxed Boolean, so a failed call can stay null; onPostExecute checks for null before
			// unboxing.
			Boolean result = null;
			try {
				result = model.follow(params[0]);
			} catch (final TBException e) {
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
			isRunning = false;
			// A null result (error) and a false result both leave the image and the user
			// unchanged.
			if (result != null && result) {
				image.setImageResource(imageResoure);
				user.setHas_followed(true);
				image.setTag(user);
				TBPublicToast.makeText(activity
						.getString(R.string.follow_user) + user.getNickname());
			}
		}
	}
}
