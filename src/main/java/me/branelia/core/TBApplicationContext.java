/*
 * Application subclass that sets up process-wide services in onCreate and exposes them through the
 * static instance: app keys from string resources, thread pools, push, sound pools, a shared image
 * fetcher, the Baidu location client and a crash handler. addLocationAction queues callbacks in
 * mLocationCallList and starts the client. MyLocationListenner fills the static UserInfo location
 * fields, then stops the client and dispatches the queued callbacks once a network fix arrives. An
 * activity list, filled by addActivity and emptied by removeActivity or the clear methods, lets
 * open screens be finished together.
 */
package me.branelia.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.branelia.R;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBLog;
import me.branelia.util.TBPushSoundPool;
import me.branelia.util.TBRefreshSoundPool;
import me.branelia.waterfall.ImageCache;
import me.branelia.waterfall.TBFileFetcher;

public class TBApplicationContext extends Application {
	/**
	 * Set in onCreate; getInstance returns null before the framework calls it.
	 */
	private static TBApplicationContext instance;
	public static String WX_APPID; 
	public static String QQ_APPID; 
	public static String QQ_APP_KEY; 
	private List<Activity> activityList;
	private ImageCache imageCache;
	private TBFileFetcher mFileFether;
	/** Image loaders for topic pictures and for avatars; the fetcher made in onCreate. */
	public static TBFileFetcher mImageFetcher, mRoundFetcher;
	public MyLocationListenner myListener ;
	public LocationClient mLocationClient = null;
	public static final String BD_KEY="YOUR_BAIDU_KEY";//开发者秘钥  
	/**
	 * Callbacks waiting for a city fix; drained and cleared by the location listener.
	 */
	public  ArrayList<TBCallBack> mLocationCallList;
	/**
	 * Two separate cached pools: EXECUTOR is static, while EXECUTE runs the location callbacks on
	 * API 11 and later.
	 */
	public static ExecutorService EXECUTOR;
	public ExecutorService EXECUTE;
	public static TBApplicationContext getInstance() {
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate(); 
		instance=this;
		activityList = new ArrayList<Activity>();
		mLocationCallList=new ArrayList<TBCallBack>();
		WX_APPID=getString(R.string.weixin_key_pub);
		QQ_APPID=getString(R.string.qq_id);
		QQ_APP_KEY=getString(R.string.qq_key);
		EXECUTOR=Executors.newCachedThreadPool();
		JPushInterface.init(getApplicationContext());
		TBPushSoundPool.getInstance();
		TBRefreshSoundPool.getInstance();
		mFileFether=new TBFileFetcher(this, 640);
		imageCache=new ImageCache(this, "http");
		mFileFether.setImageCache(imageCache);
		mImageFetcher = mRoundFetcher = mFileFether;
		myListener = new MyLocationListenner();
		mLocationClient=new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);//注册监听函数
		// Uses mLocationClient, so it must follow the client's creation.
		setLocationOption();
		UmengUpdateAgent.setUpdateCheckConfig(false);
		EXECUTE = Executors.newCachedThreadPool();
		// Installed last, so a crash during the setup above reaches the platform's default handler
		// instead.
		Thread.setDefaultUncaughtExceptionHandler(TBExceptionHandler.getInstance(getApplicationContext()));
	}
	
	/**
	 * 	//设置定位参数 
	 */
	private void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setOpenGps(true);//可选，默认false,设置是否使用gps
		// Requests repeat every 3000 ms until the listener stops the client after a network fix.
		option.setScanSpan(3000);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的 
		option.setCoorType("bd09ll");;//可选，默认国测局加密的百度经纬度，设置返回的的定位结果坐标系
		option.setIsNeedAddress(true);//可选，默认false，设置是否需要地址信息，默认不需要 
		mLocationClient.setLocOption(option);
	}
	 public class MyLocationListenner implements BDLocationListener {
		 
	        @Override
	        public void onReceiveLocation(BDLocation location) {
	            // A null location is ignored and leaves queued callbacks waiting for the next
	            // report.
	            if (location == null)
	                return ;
	            if (location != null) { 
	            	TBLog.error("定位成功"+location.getCity());
	            	// Coordinates are stored for every fix type, but address fields, the client
	            	// stop and callback dispatch happen only for network fixes, so other fix types
	            	// keep the client polling.
	            	UserInfo.user_latitude=location.getLatitude();
	            	UserInfo.user_longitude=location.getLongitude();
	            	if(location.getLocType() == BDLocation.TypeNetWorkLocation){
	            		UserInfo.user_province = location.getProvince(); 
	            		// Drops the 市 suffix, so 北京市 becomes 北京; the result is also saved under
	            		// user_city in user_info.xml.
	            		UserInfo.user_city = location.getCity().replaceAll("市", "");//北京市，天津市，上海市，重庆市
	            		getSharedPreferences("user_info.xml", MODE_PRIVATE).edit().putString("user_city", UserInfo.user_city).commit();
	            		UserInfo.user_district=location.getDistrict();
	            		UserInfo.user_address=location.getAddrStr();
	            		mLocationClient.stop();
	            	for (int i = 0; i < mLocationCallList.size(); i++) {
						// executeOnExecutor exists from API 11; older devices fall back to
						// execute.
						if(Build.VERSION.SDK_INT >= 11){
							new TBAsyncTask(mLocationCallList.get(i)).executeOnExecutor(EXECUTE);
						}else {
							new TBAsyncTask(mLocationCallList.get(i)).execute();
						}
					}
	            	// Cleared after dispatch so each queued callback runs once per fix.
	            	mLocationCallList.clear(); 
	            	}
	            }
	        }
	 
	            public void onReceivePoi(BDLocation poiLocation) {
	            if (poiLocation == null) {
	                return ;
	            }
	            StringBuffer sb = new StringBuffer(256);
	            if (poiLocation != null){
	                sb.append("Poi time : ");
	                sb.append(poiLocation.getTime());
	                sb.append("\nerror code : ");
	                sb.append(poiLocation.getLocType());
	                sb.append("\nlatitude : ");
	                sb.append(poiLocation.getLatitude());
	                sb.append("\nlontitude : ");
	                sb.append(poiLocation.getLongitude());
	                sb.append("\nradius : ");
	                sb.append(poiLocation.getRadius());
	                if (poiLocation.getLocType() == BDLocation.TypeNetWorkLocation){
	                    sb.append("\naddr : ");
	                    sb.append(poiLocation.getAddrStr());
	                } 
	            }
	 
	        }
	    }
	 public TBFileFetcher getFileFether(){
		 return mFileFether;
	 }
	 public LocationClient getLocationClient(){
		 return mLocationClient;
	 }
	 /**
	  * 定位后的操作
	  * @param callBack
	  */
	public void addLocationAction(TBCallBack callBack){
		//当前城市已知时，不需要重新定位
		if(UserInfo.user_city==null||"城市".equals(UserInfo.user_city)){
			// Queued when no real city is known yet (null or the placeholder 城市). A running client
			// is not restarted, so several callers share one pending fix.
			mLocationCallList.add(callBack);
			if(!mLocationClient.isStarted()){
				TBLog.info("启动定位");
			mLocationClient.start();
			}
		}else {
			// With a city already known, the callback is dispatched at once and no new fix is
			// requested.
			if (Build.VERSION.SDK_INT >= 11) {
				new TBAsyncTask(callBack).executeOnExecutor(EXECUTE);
			} else {
				new TBAsyncTask(callBack).execute();
			}
		}
	}
	public void addActivity(Activity activity) {
		// The contains check keeps each activity in the list at most once.
		if (!activityList.contains(activity)) activityList.add(activity);
	}

	/**
	 * Finishes every tracked activity except the newest one.
	 */
	public void clearFrontActivtiy() {
		if (activityList.isEmpty())
			return;
		Activity last = activityList.get(activityList.size() - 1);
		for (Activity activity : activityList) {
			if (activity != last)
				activity.finish();
		}
		// Leaves only the newest entry: for [A, B, C], A and B are finished and the list becomes
		// [C].
		activityList.retainAll(Collections.singleton(last));
	}
 
	@Deprecated
	public void clearActivity() {
		for (Activity activity : activityList) {
			if (activity != null)
				activity.finish();
		}
		activityList.clear();
	}
 
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	public void exit() {
		clearActivity();
		// clearActivity runs first so the tracked activities are finished before the process ends.
		System.exit(0);
	}
	 

}
