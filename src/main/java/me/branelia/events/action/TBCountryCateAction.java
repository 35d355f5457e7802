/*
 * Loads the nationwide event list for an optional category and shows it in the staggered list. run
 * starts a single CountryAsync, guarded by isRunning. The task calls
 * CountryCateModel.getCountryInfo. onPostExecute then updates the banner, unread badge, shared
 * categories and title, and either replaces (type 1) or extends (type 2) the list. Results are
 * shared through static fields of TBEvenCateActivity and UserInfo.
 */
package me.branelia.events.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.EventInfo;
import me.branelia.core.model.NewMessageInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.events.model.CountryCateModel;
import me.branelia.waterfall.ScaleImageView;
import me.branelia.waterfall.XListView;

public class TBCountryCateAction extends TBAction {

	private Activity activity;

	private String cateId;

	private int mType;

	private CountryCateModel model;

	private XListView listView;

	private StaggeredAdapter mAdapter;
	
	/**
	 * Set while a load runs, so extra run calls are dropped until onPostExecute or the error path
	 * clears it.
	 */
	private boolean isRunning;
	
	/**
	 * True until the first load ends, so the loading layout is shown only once.
	 */
	private boolean isFrist;

	private RelativeLayout layout;
	
	/**
	 * Static so other code can read the last banner; it is replaced by each refresh that carries
	 * one.
	 */
	public static BannerInfo banner ;
	
	public TextView mMsgCount;
	
	private ScaleImageView mBanner;
	
	private TextView mTitleName;

	public TBCountryCateAction(Activity activity, StaggeredAdapter mAdapter, XListView listView, RelativeLayout layout, ScaleImageView mBanner, TextView mMsgCount, TextView mTitleName) {
		super(activity);
		this.layout = layout;
		this.isFrist = true;
		this.activity = activity;
		this.mAdapter = mAdapter;
		model = new CountryCateModel();
		this.listView = listView;
		this.mMsgCount = mMsgCount;
		this.mTitleName = mTitleName;
		this.mBanner = mBanner;
		
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			if (isFrist) {
				layout.setVisibility(View.VISIBLE);
			}
			// obj[0] is an Integer type, 1 for refresh or 2 for load more; obj[1] is a category id
			// String that may be null.
			mType = (Integer) obj[0];
			cateId = (String) obj[1];
			isRunning = true;
			// API 11 and up run on the shared executor; older versions use execute.
			if (Build.VERSION.SDK_INT >= 11) {
				new CountryAsync().executeOnExecutor(TBActionManager.executor);
			} else {
				new CountryAsync().execute();
			}
		}
	}

	class CountryAsync extends AsyncTask<String, Integer, EventInfo> {

		@Override
		protected EventInfo doInBackground(String... params) {
			EventInfo countryInfo = null;
			try {
				countryInfo = model.getCountryInfo(mType, cateId);
			} catch (TBException e) {
				// State is reset on the main thread. null is then returned, and onPostExecute
				// still runs with it.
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
			return countryInfo;
		}

		@Override
		protected void onPostExecute(EventInfo result) {
			layout.setVisibility(View.GONE);
			isFrist = false;
			// The title is built from this load's category before cateId is cleared.
			titleNameRefresh(activity.getString(R.string.even_country), cateId);
			cateId = null;
			isRunning = false;
			if (mType == 1) {
				if (result != null) {
					BannerInfo info = result.getBanner();
					if (info != null) {
						banner = info;
					   mBanner.setVisibility(View.VISIBLE);
					   mBanner.setImageWidth(480);
					   // Scales the height to the fixed width of 480: an image 200 high and 800
					   // wide gives 200/800*480 = 120.
					   mBanner.setImageHeight((int)((double)info.getImage_height()/(double)info.getImage_width()*480.0));
					   mBanner.setTag(info);
					   TBApplicationContext.mImageFetcher.loadImage(info.getImage(), mBanner);
					}
					if (result.getMessage_info() != null) {
						NewMessageInfo newMessageInfo = result.getMessage_info();
						// Sums four unread counts: 1 to 9 shows the number, 10 or more shows '..',
						// and 0 hides the badge.
						int count = newMessageInfo.getPerson() + newMessageInfo.getSystem() + newMessageInfo.getReply_by() + newMessageInfo.getPushed_by();
						if (count > 0) {
							mMsgCount.setVisibility(View.VISIBLE);
							if (count > 9) {
								mMsgCount.setText("..");
							} else {
								mMsgCount.setText(count + "");
							}
						} else {
							mMsgCount.setVisibility(View.GONE);
						}
						TBEvenCateActivity.message = result.getMessage_info();
					}
					if (result.getCategories() != null) {
						UserInfo.categories = result.getCategories();
					}
					// Old items are cleared and paging is enabled only when data arrived.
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

	/**
	 * Same title rule as the city list, applied to the country title. A null cateId gives head
	 * alone. The three known id endings give head plus ' - ' and a label. Any other id keeps
	 * mCountryTitle. The view updates only while the country list is the active sign.
	 */
	private void titleNameRefresh(String head, String cateId) {
	    	StringBuffer sb = new StringBuffer(String.valueOf(head));
	    	TBEvenCateActivity.mCountryCateId = cateId;
	    	if (cateId == null) {
	    		TBEvenCateActivity.mCountryTitle = head;
	    	} else if (cateId.endsWith("5200b86834b3d0203e994579")) {
				sb.append(" - ").append(activity.getString(R.string.even_life));
				TBEvenCateActivity.mCountryTitle = sb.toString();
			} else if (cateId.endsWith("5200b85c34b3d0203e994578")) {
				sb.append(" - ").append(activity.getString(R.string.even_mystyle));
				TBEvenCateActivity.mCountryTitle = sb.toString();
			} else if (cateId.endsWith("5200b84e34b3d0203e994577")) {
				sb.append(" - ").append(activity.getString(R.string.even_news));
				TBEvenCateActivity.mCountryTitle = sb.toString();
			}
	    	if (TBEvenCateActivity.sign.equals(ActionKey.COUNTRY_ALL)) {
	    		mTitleName.setText(TBEvenCateActivity.mCountryTitle);
	    	}
		}
}
