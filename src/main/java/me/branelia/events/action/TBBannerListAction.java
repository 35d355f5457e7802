/*
 * Loads the banner event list for a tag in the background and feeds it into the staggered list.
 * run starts one BannerAsync at a time, guarded by isRunning. The task calls
 * BannerListModel.getBannerInfo. onPostExecute then either replaces the list (type 1, refresh) or
 * appends to it (type 2, load more). The loading layout appears only on the first run.
 */
package me.branelia.events.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.EventInfo;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.events.model.BannerListModel;
import me.branelia.waterfall.XListView;

public class TBBannerListAction extends TBAction {

	private Activity activity;

	private int mType;

	private BannerListModel model;

	private XListView listView;

	private StaggeredAdapter mAdapter;

	/**
	 * Set while a load is in flight; run calls made during that time are dropped.
	 */
	private boolean isRunning;

	/**
	 * True until the first load ends, so the full-screen loading layout appears only once.
	 */
	private boolean isFrist;

	private RelativeLayout layout;

	private String tag;

	public TBBannerListAction(Activity activity, StaggeredAdapter mAdapter, XListView listView,
			RelativeLayout layout, String tag) {
		super(activity);
		this.layout = layout;
		this.isFrist = true;
		this.activity = activity;
		this.mAdapter = mAdapter;
		model = new BannerListModel();
		this.listView = listView;
		this.tag = tag;
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			if (isFrist) {
				layout.setVisibility(View.VISIBLE);
			}
			// obj[0] must be an Integer: 1 refreshes the list, 2 loads more.
			mType = (Integer) obj[0];
			isRunning = true;
			// From API 11 the task runs on the shared executor; older versions use execute.
			if (Build.VERSION.SDK_INT >= 11) {
				new BannerAsync().executeOnExecutor(TBActionManager.executor);
			} else {
				new BannerAsync().execute();
			}
		}

	}

	class BannerAsync extends AsyncTask<String, Integer, EventInfo> {

		@Override
		protected EventInfo doInBackground(String... params) {
			EventInfo eventInfo = null;
			try {
				eventInfo = model.getBannerInfo(mType, tag);
			} catch (TBException e) {
				// UI state is reset on the main thread. doInBackground then returns null, and
				// onPostExecute still runs with that null.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isRunning = false;
						TBPublicToast.makeText(e.getMsg());
						isFrist = false;
						layout.setVisibility(View.GONE);

					}
				});
			}
			return eventInfo;
		}

		@Override
		protected void onPostExecute(EventInfo result) {
			layout.setVisibility(View.GONE);
			isFrist = false;
			isRunning = false;
			if (mType == 1) {
				// The old list is cleared only when new data arrived, so a failed refresh keeps
				// the previous items.
				if (result != null) {
					mAdapter.clearList();
					listView.setPullLoadEnable(true);
				}
				mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				listView.stopRefresh();
			} else if (mType == 2) {
				listView.stopLoadMore();
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
