/*
 * Loads one more page of published events into a staggered list each time run is called. While a
 * load is in flight, run ignores further calls. Once the model reports the last page, run only
 * stops the list's load-more footer. Otherwise a TuiListTask fetches the page with the model on a
 * worker, and onPostExecute appends it to the adapter on the UI thread and clears the busy flag.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.model.EvenListModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.EventInfo;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.waterfall.XListView;

public class TBTuiListAction extends TBAction {
	private Activity activity;
	private StaggeredAdapter mAdapter;
	private EvenListModel model;
	private XListView listView;
	/**
	 * Set by run, and cleared on the last page or in onPostExecute, so overlapping load-more calls
	 * start one task at a time.
	 */
	private boolean isRunning = false;

	public TBTuiListAction(Activity activity, StaggeredAdapter mAdapter, XListView listView) {
		super(activity);
		this.activity = activity;
		this.mAdapter = mAdapter;
		model = new EvenListModel();
		this.listView = listView;
	}

	@Override
	public void run(Object... obj) {
		if (isRunning == false) {
			isRunning = true;
			if (model.isLastPage()) {
				listView.stopLoadMore();
				isRunning = false;
			} else {
				// 不同的系统选不同的线程池
				if (Build.VERSION.SDK_INT >= 11)
					new TuiListTask().executeOnExecutor(TBActionManager.executor, (String) obj[0], (String) obj[1]);
				else
					new TuiListTask().execute((String) obj[0], (String) obj[1]);
			}
		}
	}

	class TuiListTask extends AsyncTask<String, Integer, EventInfo> {

		@Override
		protected EventInfo doInBackground(String... params) {
			EventInfo result = null;
			try {
				// Both strings come from run's first two arguments. A TBException leaves result
				// null, so onPostExecute then only clears the busy flag.
				result = model.getPublishedInfo(params[0], params[1]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
						listView.stopLoadMore();
					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(EventInfo result) {
			isRunning = false;
			if (result != null) {
				listView.stopLoadMore();
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
