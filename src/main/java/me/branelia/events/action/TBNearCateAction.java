/*
 * Fetches nearby events for a category and feeds them into the staggered list, first getting a
 * device position from the AMap location manager when needed. run records the request and either
 * asks for location updates or starts NearAsync with the cached position. The first location
 * callback caches the fix, stores it in static fields of TBEvenCateActivity, starts the fetch and
 * removes the listener. NearAsync's onPostExecute hides the loading layout, refreshes the title,
 * then replaces the top of the list for type 1 or appends for type 2. isRunning keeps a second
 * request from starting while one is pending.
 */
package me.branelia.events.action;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.EventInfo;
import me.branelia.core.model.NewMessageInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.NearStaggeredAdapter;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.events.model.NearCateModel;
import me.branelia.waterfall.XListView;

public class TBNearCateAction extends TBAction implements AMapLocationListener {

	/**
	 * Request kind set by run: 1 refreshes the top of the list and ends pull-to-refresh, 2 appends
	 * a page and ends load-more; any other value fetches but changes no list.
	 */
	private int mType;
	/**
	 * Set by run and cleared when a fetch finishes or fails; while it is true, run calls are
	 * ignored.
	 */
	private boolean isRunning;
	private Activity activity;
	private NearCateModel model;
	private NearStaggeredAdapter mAdapter;
	private XListView listView;
	/**
	 * Keeps the loading layout shown only for the first request; it is cleared once any fetch
	 * ends.
	 */
	private boolean isFrist;
	private RelativeLayout layout;
	private TextView mMsgCount;
	private String cateId;
	private boolean isLocation;
	private TextView mTitleName;
	private AMapLocation mLocation = null;// 存储当前定位信息
	private LocationManagerProxy mAMapLocManager = null;// 用于地图定位时管理地图定位信息
	public TBNearCateAction(Activity activity,NearStaggeredAdapter adapter,XListView listView,RelativeLayout layout,TextView mMsgCount,TextView mTitleName) {
		super(activity);
		this.layout = layout;
		this.activity = activity;
		this.mAdapter = adapter;
		model = new NearCateModel();
		isFrist = true;
		this.listView = listView;
		isRunning = false;
		this.mMsgCount = mMsgCount;
		this.mTitleName = mTitleName;
		mAMapLocManager = LocationManagerProxy.getInstance(this.activity);
	}

	/**
	 * Expects obj[0] an Integer type, obj[1] a category id String (may be null) and obj[2] a
	 * Boolean asking for a fresh position; other types throw ClassCastException.
	 */
	@Override
	public void run(Object... obj) {
		if(!isRunning){
			mType = (Integer) obj[0];
			cateId = (String) obj[1];
			isRunning = true;
			isLocation = (Boolean) obj[2];
			if(isFrist){
				layout.setVisibility(View.VISIBLE);
			}
			// Only a refresh with isLocation waits for a new fix; every other request reuses the
			// cached mLocation and asks for a fix only when none exists yet.
			if(mType == 1 && isLocation){//刷新
				enableMyLocation();
			}else {
				if(mLocation != null){
					// On API 11 and later the task runs on the shared TBActionManager executor,
					// otherwise on execute(). Longitude goes before latitude, the order
					// getNearInfo receives them in.
					if(Build.VERSION.SDK_INT >= 11)
						new NearAsync().executeOnExecutor(TBActionManager.executor,mLocation.getLongitude() + "",mLocation.getLatitude() + "");
					else
						new NearAsync().execute(mLocation.getLongitude() + "",mLocation.getLatitude() + "");
				}else {
					enableMyLocation();
				}
			}
		}
	}
	/**
	 * Stores the id and the built title in TBEvenCateActivity's static fields. A null id gives the
	 * bare title, an id with a known suffix appends its label (e.g. the first suffix gives title +
	 * " - " + even_life text), and an unmatched id leaves mNearTitle unchanged.
	 */
	private void titleNameRefresh(String title,String cateId){
		TBEvenCateActivity.mNearCateId = cateId;
		if(cateId == null){
			TBEvenCateActivity.mNearTitle = title;
		}else {
			if(cateId.endsWith("5200b86834b3d0203e994579"))
				TBEvenCateActivity.mNearTitle = title + " - " + activity.getString(R.string.even_life);
			else if(cateId.endsWith("5200b85c34b3d0203e994578"))
				TBEvenCateActivity.mNearTitle = title + " - " + activity.getString(R.string.even_mystyle);
			else if(cateId.endsWith("5200b84e34b3d0203e994577"))
				TBEvenCateActivity.mNearTitle = title + " - " + activity.getString(R.string.even_news);
		}
		// The visible title changes only while the activity's sign is "near_all".
		if(TBEvenCateActivity.sign.equals("near_all"))
			mTitleName.setText(TBEvenCateActivity.mNearTitle);
	}

	/**
	 * Fixes arrive in onLocationChanged(AMapLocation), which removes the listener after the first
	 * non-null one, so each call yields one position.
	 */
	public void enableMyLocation() {
		// 此方法为每5秒中发出一次locate广播，可以按照实际需要更改时间。
		// 在最后一个参数中，可以添加位置更新时距离改变的参数。
		mAMapLocManager.requestLocationUpdates("lbs", 5000, 10, this);
	}

	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			// 删去定位监听
			mAMapLocManager.removeUpdates(this);
		}
	}
	class NearAsync extends AsyncTask<String, Integer, EventInfo>{

		@Override
		protected EventInfo doInBackground(final String... params) {
			EventInfo nearInfo = null;
			// A TBException is reported on the UI thread, which also resets the flags and hides
			// the loading layout; null is returned, so onPostExecute still runs with no data.
			try {
				nearInfo = model.getNearInfo(mType, params[0], params[1], cateId);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						TBPublicToast.makeText(e.getMsg());
						isRunning = false;
						isFrist = false;
						layout.setVisibility(View.GONE);
					}
				});
			}
			return nearInfo;
		}
		
		@Override
		protected void onPostExecute(EventInfo result) {
			layout.setVisibility(View.GONE);
			isFrist = false;
			isRunning = false;
			// Must run before cateId is cleared on the next line.
			titleNameRefresh(activity.getString(R.string.even_around), cateId);
			cateId = null;
			listView.setVisibility(View.VISIBLE);
			if(mType == 1){
				if(result != null){
					listView.setPullLoadEnable(true);
					//先清空之前的list 			
					mAdapter.clearList();
					if(result.getMessage_info() != null){
						NewMessageInfo msg = result.getMessage_info();
						// Unread total across four counters; over nine shows "..", e.g. 3+0+5+2 =
						// 10 gives "..", while 4 gives "4".
						int count = msg.getPerson() + msg.getSystem() + msg.getReply_by() + msg.getPushed_by();
						if(count > 0){
							mMsgCount.setVisibility(View.VISIBLE);
							if(count > 9){
								mMsgCount.setText("..");
							}else {
								mMsgCount.setText(count + "");
							}
						}else {
							mMsgCount.setVisibility(View.GONE);
						}
						TBEvenCateActivity.message = result.getMessage_info();
					}
					if(result.getCategories() != null){
						UserInfo.categories = result.getCategories();
					}
				}
				// addItemTop ignores null, so after a failure this only redraws and stops the
				// refresh indicator.
				mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				listView.stopRefresh();
			}
			else if(mType == 2){
				listView.stopLoadMore();
				mAdapter.addItemLast(result);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the AMapLocation callback does work; these platform listener callbacks are empty.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null fix is ignored and updates keep running.
		if(location != null){
			mLocation = location;
			// Every 市 character is removed from the city name before it is stored.
			if(mLocation.getCity() != null)
				TBEvenCateActivity.mLocationCity = mLocation.getCity().replaceAll("市", "");
			// NearStaggeredAdapter reads this field to compute distances, so it is set before the
			// fetch that fills the list.
			TBEvenCateActivity.mLocation = mLocation;
			new NearAsync().execute(mLocation.getLongitude() + "",mLocation.getLatitude() + "");
			disableMyLocation();
		}
	}
}
