/*
 * Loads pages of followed users from FollowListModel.getFollewListInfo into a TBFollowAdapter
 * inside a TBListView. A loading layout appears while isFrist is true, and the first response
 * hides it however that response ends. Once the model reports its last page, run only stops the
 * load-more footer and returns. Each page is appended and the adapter refreshed, and a TBException
 * is toasted on the UI thread. isRunning lets one request run at a time.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBFollowAdapter;
import me.branelia.center.model.FollowListModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserList;
import me.branelia.waterfall.TBListView;

public class TBFollowListAction extends TBAction {
	private FollowListModel model;
	private boolean isRunning;
	private TBFollowAdapter adapter;
	private TBListView mList;
	/**
	 * Cleared by the first response, error or success; after that, run no longer shows the loading
	 * layout.
	 */
	private boolean isFrist;
	private RelativeLayout layout;
	private Activity activity;

	public TBFollowListAction(Activity act, TBListView list,
			TBFollowAdapter adapter, RelativeLayout layout) {
		super(act);
		model = new FollowListModel();
		isRunning = false;
		this.adapter = adapter;
		mList = list;
		isFrist = true;
		this.layout = layout;
		this.activity = act;
	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			isRunning = true;
			if (isFrist) {
				layout.setVisibility(View.VISIBLE);
			}
			// The guard is released here because no task will reach onPostExecute to clear it.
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
				result = model.getFollewListInfo();

			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// These resets repeat in onPostExecute, which still runs with the null
						// result returned below.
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
			// Stopped for every response, so the footer also stops after a failure.
			mList.stopLoadMore();
			if (result != null) {
				// Pages accumulate, because add appends getList_res rather than replacing the
				// list.
				adapter.add(result.getList_res());
				adapter.notifyDataSetChanged();
			}
		}
	}
}
