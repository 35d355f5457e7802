/*
 * Loads the city event list for a category, after first finding the user's city. run either
 * requests an AMap location fix or goes straight to CityAsync with the cached city. A fix with a
 * city name starts CityAsync directly. A fix without one triggers the BDMAP geocoding action,
 * whose onResult callback retries. CityAsync fetches through CityCateModel, then updates the
 * banner, unread badge, categories, list and title, sharing results through static fields of
 * TBEvenCateActivity and UserInfo.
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
import me.branelia.core.LocationInterface;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.EventInfo;
import me.branelia.core.model.GeocoderSearchResponse;
import me.branelia.core.model.NewMessageInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.events.model.CityCateModel;
import me.branelia.util.TBLog;
import me.branelia.waterfall.ScaleImageView;
import me.branelia.waterfall.XListView;

public class TBCityCateAction extends TBAction implements AMapLocationListener, LocationInterface {

	private Activity activity;

	private String cateId;

	private int mType;

	private CityCateModel model;

	private XListView listView;

	private StaggeredAdapter mAdapter;
	
	/**
	 * Guards against overlapping loads. It is cleared by onPostExecute, by the error path, or by
	 * onResult after its last retry.
	 */
	private boolean isRunning;
	
	private boolean isFrist;
	
	/**
	 * Taken from obj[2]; when true, a refresh fetches a new fix instead of reusing mLocation.
	 */
	private boolean isLocation;
	
	/**
	 * Counts failed geocode replies in onResult; it is reset to zero on success or after the fifth
	 * failure.
	 */
	private int LOC_COUNT;
	
	private ScaleImageView mBanner;
	
	/**
	 * Last fix received; while it is null, every run goes through location first.
	 */
	private AMapLocation mLocation = null;
    
    private LocationManagerProxy mAMapLocManager = null;
    
    private RelativeLayout layout;
    
    /**
     * Static so other code can read the last banner shown; it is overwritten by each refresh that
     * carries a banner.
     */
    public static BannerInfo banner ;
    
    private TextView mMsgCount;
    
    private TextView title;
    
    private TextView mTitleName;

	public TBCityCateAction(Activity activity, StaggeredAdapter mAdapter, XListView listView, ScaleImageView mBanner, TextView title,RelativeLayout layout, TextView mMsgCount, TextView mTitleName) {
		super(activity);
		this.layout = layout;
		this.isFrist = true;
		this.title = title;
		this.activity = activity;
		this.mAdapter = mAdapter;
		model = new CityCateModel();
		this.listView = listView;
		this.mBanner = mBanner;
		this.mMsgCount = mMsgCount;
		this.mTitleName = mTitleName;
		mAMapLocManager = LocationManagerProxy.getInstance(activity);
	}

	@Override
	public void run(Object... obj) {
		if (!isRunning) {
			if (isFrist) {
				layout.setVisibility(View.VISIBLE);
			}
			// obj must hold an Integer type (1 refresh, 2 load more), a String category id that
			// may be null, and a Boolean location flag.
			mType = (Integer) obj[0];
			cateId = (String) obj[1];
			isLocation = (Boolean) obj[2];
			isRunning = true;
			if (mType == 1 && isLocation) {
				enableMyLocation();
			} else {
				// The cached TBEvenCateActivity.mLocationCity is used only once this action has
				// received a fix.
				if (mLocation != null) {
					if (Build.VERSION.SDK_INT >= 11) {
						new CityAsync().executeOnExecutor(TBActionManager.executor, TBEvenCateActivity.mLocationCity);
					} else {
						new CityAsync().execute(TBEvenCateActivity.mLocationCity);
					}
				} else {
					enableMyLocation();
				}
			}
		}
	}

	class CityAsync extends AsyncTask<String, Integer, EventInfo> {

		@Override
		protected EventInfo doInBackground(String... params) {
			EventInfo cityInfo = null;
			try {
				// params[0] is the city name passed to execute.
				cityInfo = model.getCityInfo(mType, params[0], cateId);
			} catch (TBException e) {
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
			return cityInfo;
		}

		@Override
		protected void onPostExecute(EventInfo result) {
			layout.setVisibility(View.GONE);
			TBLog.info(TBEvenCateActivity.mLocationCity);
			// The title is built from this load's category before cateId is cleared.
			titleNameRefresh(TBEvenCateActivity.mLocationCity, cateId);
			cateId = null;
			isFrist = false;
			isRunning = false;
			if (mType == 1) {
				if (result != null) {
					listView.setPullLoadEnable(true);
					BannerInfo info = result.getBanner();
					if (info != null) {
						banner = info;
					   mBanner.setVisibility(View.VISIBLE);
					   mBanner.setImageWidth(480);
					   // The height keeps the banner's aspect ratio at a fixed width of 480: a 600
					   // wide, 300 high image gives 300/600*480 = 240.
					   mBanner.setImageHeight((int)((double)info.getImage_height()/(double)info.getImage_width()*480.0));
					   mBanner.setTag(info);
					   TBApplicationContext.mImageFetcher.loadImage(info.getImage(), mBanner);
					}
					if (result.getMessage_info() != null) {
						NewMessageInfo newMessageInfo = result.getMessage_info();
						// The badge shows the sum of four unread counts, with '..' above 9. For
						// example, 3+0+5+4 = 12 shows '..' while 7 shows '7'.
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
					// The list is cleared only when data arrived, so a failed refresh keeps the
					// old items.
					mAdapter.clearList();
					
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
	   * Builds the city title. A null cateId gives the bare city name. An id ending in one of
	   * three known ids gives the city plus ' - ' and a category label. Any other id leaves
	   * mCityTitle unchanged. The title view is set only while the city list is the active sign.
	   */
	  private void titleNameRefresh(String head, String cateId) {
	    	// String.valueOf turns a null head into the text "null" rather than throwing.
	    	StringBuffer sb = new StringBuffer(String.valueOf(head));
	    	TBEvenCateActivity.mCityCateId = cateId;
	    	if (cateId == null) {
	    		TBEvenCateActivity.mCityTitle = head;
	    	} else if (cateId.endsWith("5200b86834b3d0203e994579")) {
				sb.append(" - ").append(activity.getString(R.string.even_life));
				TBEvenCateActivity.mCityTitle = sb.toString();
			} else if (cateId.endsWith("5200b85c34b3d0203e994578")) {
				sb.append(" - ").append(activity.getString(R.string.even_mystyle));
				TBEvenCateActivity.mCityTitle = sb.toString();
			} else if (cateId.endsWith("5200b84e34b3d0203e994577")) {
				sb.append(" - ").append(activity.getString(R.string.even_news));
				TBEvenCateActivity.mCityTitle = sb.toString();
			}
	    	if (TBEvenCateActivity.sign.equals(ActionKey.CITY_ALL)) {
	    		mTitleName.setText(TBEvenCateActivity.mCityTitle);
	    	}
		}
    
    /**
	 * 开始定位
	 */
    public void enableMyLocation() {
        // 此方法为每5秒更新一次定位信息
        mAMapLocManager.requestLocationUpdates(
                "lbs", 5000, 10, this);
        
    }
    
    /**
     * 销毁定位
     */
    public void disableMyLocation() {
        if (mAMapLocManager != null) {
            mAMapLocManager.removeUpdates(this);
        }
    }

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
		// A null fix is ignored, and updates keep running until a real fix arrives.
		if (location != null) {
			mLocation = location;
			if (mLocation.getCity() != null) {
				String city = mLocation.getCity();
				// Drops the 市 character from the city name before it is stored and sent.
				city = city.replaceAll("市", "");
				TBEvenCateActivity.mLocationCity = city;
				new CityAsync().execute(city);
			} else {
				// With no city in the fix, the BDMAP action geocodes these coordinates and answers
				// through onResult.
				TBActionManager.getInstance().run(ActionKey.BDMAP, this, location.getLongitude()+"", location.getLatitude()+"");	
			}
			// Updates stop after the first non-null fix, whichever branch ran.
			disableMyLocation();
		}
		
	}

	/**
	 * Geocoder callback. A null response, or one without a city, repeats the geocode from the
	 * stored fix, up to five tries; then the load ends as a failed one.
	 */
	@Override
	public void onResult(GeocoderSearchResponse res) {
		if (res != null && res.getResult().getAddressComponent().getCity() != null) {
			LOC_COUNT = 0;
			String city = res.getResult().getAddressComponent().getCity();
			city = city.replaceAll("市", "");
			TBEvenCateActivity.mLocationCity = city;
			new CityAsync().execute(city);
		} else if (++LOC_COUNT < 5) {
			TBActionManager.getInstance().run(ActionKey.BDMAP, this, mLocation.getLongitude()+"", mLocation.getLatitude()+"");
		} else {
			// Ends the load without fetching. Both the refresh and the load-more spinners are
			// stopped, since mType is not checked here.
			LOC_COUNT = 0;
			isRunning = false;
			isFrist = false;
			layout.setVisibility(View.GONE);
			listView.stopRefresh();
			listView.stopLoadMore();
		}
	
	}
}
