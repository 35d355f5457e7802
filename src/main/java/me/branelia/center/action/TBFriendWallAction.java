/*
 * Fetches the friend wall from FriendWallModel.getFriendWall on a background task and appends it
 * to a StaggeredAdapter, then stops the XListView's load-more footer. run takes no arguments, has
 * no last-page check, and starts a fetch whenever none is running. Errors are toasted from the UI
 * thread. isRunning is cleared both in the error handler and in onPostExecute.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.model.FriendWallModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.EventInfo;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.waterfall.XListView;

public class TBFriendWallAction extends TBAction {

	private FriendWallModel model;
	private StaggeredAdapter mAdapter;
	private XListView listView;
	/**
	 * Prevents overlapping fetches and is cleared on the UI thread after each fetch.
	 */
	private boolean isRunning;
	private Activity activity;

	public TBFriendWallAction(Activity act, StaggeredAdapter adapter,
			XListView list) {
		super(act);
		activity = act;
		mAdapter = adapter;
		model = new FriendWallModel();
		listView = list;
		isRunning = false;
	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			isRunning = true;
			if (Build.VERSION.SDK_INT >= 11) {

				new WallAsync().executeOnExecutor(TBActionManager.executor,
						new String[] {});
			}

			else {
				new WallAsync().execute(new String[] {});

			}

		}
	}

	class WallAsync extends AsyncTask<String, Integer, EventInfo> {

		@Override
		protected EventInfo doInBackground(String... params) {
			EventInfo result = null;
			try {
				result = model.getFriendWall();
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Cleared early on error; onPostExecute clears it again when it receives
						// the null result.
						isRunning = false;
						TBPublicToast.makeText(e.getMsg());
					}
				});

			}
			return result;
		}

		@Override
		protected void onPostExecute(EventInfo result) {

			isRunning = false;
			// Stopped before the null check, so a failed fetch also ends the footer's loading
			// state.
			listView.stopLoadMore();
			if (result != null) {
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
