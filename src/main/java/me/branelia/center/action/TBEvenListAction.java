/*
 * Loads the next page of events into a StaggeredAdapter shown in an XListView. run passes two
 * strings from its arguments to EvenListModel.getPublishedInfo in a background task. If the model
 * reports its last page, run only stops the list's load-more footer instead. Results are appended
 * with addItemLast and the adapter is refreshed, while errors are toasted on the UI thread.
 * isRunning keeps a single request in flight.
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

public class TBEvenListAction extends TBAction {

	private EvenListModel model;
	private StaggeredAdapter mAdapter;
	private XListView listView;
	private boolean isRunning;
	private Activity activity;

	public TBEvenListAction(Activity act, StaggeredAdapter adapter,
			XListView list) {
		super(act);
		activity = act;
		mAdapter = adapter;
		model = new EvenListModel();
		listView = list;
		isRunning = false;

	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			isRunning = true;
			// At the last page no task starts, so the footer is stopped and the guard is released
			// here.
			if (model.isLastPage()) {
				listView.stopLoadMore();
				isRunning = false;
				return;
			}
			if (Build.VERSION.SDK_INT >= 11) {

				// obj[0] and obj[1] must both be Strings, and they reach getPublishedInfo in the
				// same order.
				new ContentTask().executeOnExecutor(TBActionManager.executor,
						new String[] {(String) obj[0], (String) obj[1]});
			}

			else {
				new ContentTask().execute(new String[] { (String) obj[0],
						(String) obj[1]});
			}

		}
	}

	class ContentTask extends AsyncTask<String, Integer, EventInfo> {

		@Override
		protected EventInfo doInBackground(String... params) {
			EventInfo result = null;
			try {
				result = model.getPublishedInfo(params[0], params[1]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
						// onPostExecute still runs after this error with a null result and stops
						// the footer again.
						listView.stopLoadMore();
					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(EventInfo result) {

			// Cleared for success and failure alike, because a thrown TBException still leads to a
			// null result and this call.
			isRunning = false;
			listView.stopLoadMore();
			if (result != null) {
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
