/*
 * Pages a user list from FansListModel.getFollewByListInfo into a TBFansAdapter inside a
 * TBListView. On the first run a loading layout is shown. The first response, success or failure,
 * hides it and clears isFrist, so later pages load without it. At the model's last page, run only
 * stops load-more. Each page is appended with adapter.add and the adapter is refreshed, while
 * failures toast the TBException message from the UI thread; isRunning allows one request at a
 * time.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBFansAdapter;
import me.branelia.center.model.FansListModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserList;
import me.branelia.waterfall.TBListView;

public class TBFollowByListAction extends TBAction {
	private FansListModel model;
	private boolean isRunning;
	private Activity activity;
	private TBFansAdapter adapter;
	private TBListView mList;
	private RelativeLayout layout;
	/**
	 * While true, run shows the loading layout; the first response clears it, whether that
	 * response is an error or not.
	 */
	private boolean isFrist;

	public TBFollowByListAction(Activity act, TBListView list,
			TBFansAdapter adapter, RelativeLayout layout) {
		super(act);
		this.layout = layout;
		isFrist = true;
		activity = act;
		isRunning = false;
		model = new FansListModel();
		this.adapter = adapter;
		mList = list;
	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			if (isFrist) {
				layout.setVisibility(View.VISIBLE);
			}
			isRunning = true;
			// No task starts at the last page, so the footer and the guard are reset here rather
			// than in onPostExecute.
			if (model.isLastPage()) {
				mList.stopLoadMore();
				isRunning = false;
				return;
			}
			if (Build.VERSION.SDK_INT >= 11) {

				new FollewAsync().executeOnExecutor(TBActionManager.executor,
						new String[] {});
			} else {
				new FollewAsync().execute(new String[] {});

			}
		}
	}

	class FollewAsync extends AsyncTask<String, String, UserList> {

		@Override
		protected UserList doInBackground(String... params) {
			UserList result = null;
			try {
				result = model.getFollewByListInfo();

			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The error path resets state immediately, and onPostExecute repeats the
						// same resets when it receives the null result.
						isRunning = false;
						TBPublicToast.makeText(e.getMsg());
						isFrist = false;
						layout.setVisibility(View.GONE);

					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(UserList result) {

			super.onPostExecute(result);

			layout.setVisibility(View.GONE);
			isFrist = false;
			isRunning = false;
			// Load-more is stopped here whether or not a page arrived.
			mList.stopLoadMore();
			if (result != null) {
				// getList_res is appended rather than replaced, so each page extends the list.
				adapter.add(result.getList_res());
				adapter.notifyDataSetChanged();
			}
		}
	}
}
