/*
 * Shows three tabbed event feeds (near, city, country), each an XListView with its own adapter and
 * a loader action registered in TBActionManager under "near_all", "city_all" or "country_all". The
 * static field sign holds the key of the visible tab, and the pull-to-refresh and load-more
 * callbacks run that tab's action with its category id. Footer radio buttons switch tabs through
 * uiCateRefresh, and the title popup reloads the current tab with a chosen category. Header
 * buttons open the user center or a camera/gallery dialog whose picture goes on to topic creation.
 * Much of the state is static, so onSaveInstanceState writes it to the bundle and onCreate reads
 * it back after initList has built the adapters.
 */
package me.branelia.events.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.ArrayList;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.center.action.TBRadioButton;
import me.branelia.center.action.TBUserInfoAction;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.NewMessageInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.action.TBBDMapAction;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.events.action.TBCityCateAction;
import me.branelia.events.action.TBCountryCateAction;
import me.branelia.events.action.TBNearCateAction;
import me.branelia.events.action.TBTuiAction;
import me.branelia.util.TBFileNameUtil;
import me.branelia.util.TBSoundPlayer;
import me.branelia.waterfall.ScaleImageView;
import me.branelia.waterfall.XListView;

/**
 * One listener object serves every list, button, popup entry and dialog button. Each callback
 * tells views apart by id, or, for list callbacks, by the current sign.
 */
public class TBEvenCateActivity extends TBActivity implements XListView.IXListViewListener,
		View.OnClickListener, TBRadioButton.OnDoubleClickListener {

	/**
	 * First-load flags per tab. onCreate sets all three to true, and the first click on the near
	 * or country tab clears its flag and loads that tab. City needs no such check because
	 * onCreate's refresh already loads it, since sign starts as "city_all".
	 */
	public static boolean isCityFrist,isCountryFrist,isNearFrist;
	/**
	 * Category id passed to each tab's action. Near and city start as null and country starts with
	 * a preset id, both set in initList.
	 */
	public static String mCountryCateId,mNearCateId,mCityCateId;
	/**
	 * Remembered title per tab. Before switching tabs, uiCateRefresh copies the title text
	 * currently shown into the field of the tab being left.
	 */
	public static String mNearTitle,mCountryTitle,mCityTitle;
	static public AMapLocation mLocation;
	/**
	 * sign is the action key of the visible tab, and onRefresh, onLoadMore and uiCateRefresh match
	 * it with endsWith.
	 */
	static public String mLocationCity,sign;
	/**
	 * Unread counts that onResume sums into the badge. interActivity clears them, so the badge is
	 * left alone until message is set again.
	 */
	static public NewMessageInfo message;
	
	/**
	 * Only the near adapter is static; the city and country adapters are per instance.
	 */
	static public NearStaggeredAdapter mNearAllAdapter;
	private StaggeredAdapter mCityAllAdapter,mCountryAllAdapter;
	/**
	 * Starts at 1. When another screen sets it to 0, the next onResume switches to the near tab
	 * with no category, resets it to 1 and reloads.
	 */
	static public int type = 1;
	/**
	 * Clears the location city and the message counts before launching, so a new launch does not
	 * show stale values.
	 */
	public static void interActivity(Activity context) {
		mLocationCity = null;
		message = null;
		Intent intent = new Intent(context, TBEvenCateActivity.class);
		context.startActivity(intent);
	}

	private RadioGroup mGroup;
	private TBRadioButton mNearButton,mCityButton,mCountryButton;
	private TextView mAllCate,mMyStyleCate,mLifeCate,mNewsCate;
	private TextView mTitleName,mMsgCount;
	private ImageView mCenter,mBo;
	private PopupWindow mCateWindow;

	private XListView mNearList,mCityList,mCountryList;
	private ScaleImageView mCityBanner,mCountryBanner;
	private RelativeLayout mNear,mCity,mCountry,mNearLayout,mCityLayout,mCountryLayout;
	/**
	 * Request codes for startActivityForResult, which come back as requestCode in onActivityResult
	 * and are passed to getFilePath.
	 */
	public static final int PHOTO = 0;
	public static final int CAMERA = 1;

	private Dialog dialog;
	private File file;
	
	/**
	 * Path of the camera output file. It is saved in the bundle so onActivityResult can still pass
	 * it on if the activity was rebuilt while the camera was open.
	 */
	public String fileName;
	/**
	 * Set to true by onCreate. A bundle always stores false here, so a restored activity skips the
	 * refresh at the end of onCreate, and its first onResume only sets the flag back to true
	 * without running the badge and type checks.
	 */
	public boolean isResume;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fileName", fileName);
		outState.putString("mLocationCity", mLocationCity);
		outState.putString("sign",sign);
		outState.putBoolean("isNearFrist", isNearFrist);
		outState.putBoolean("isCityFrist", isCityFrist);
		outState.putBoolean("isCountryFrist", isCountryFrist);
		outState.putInt("type", type);
		outState.putSerializable("nearList", mNearAllAdapter.getList());
		outState.putSerializable("cityList", mCityAllAdapter.getList());
		outState.putSerializable("countryList", mCountryAllAdapter.getList());
		outState.putSerializable("cityBanner", TBCityCateAction.banner);
		outState.putSerializable("countryBanner", TBCountryCateAction.banner);
		outState.putInt("nearLayout",mNearLayout.getVisibility());
		outState.putInt("cityLayout",mCityLayout.getVisibility());
		outState.putInt("countryLayout",mCountryLayout.getVisibility());
		outState.putSerializable("user", UserInfo.transToUser());
		outState.putString("sign", sign);
		outState.putBoolean("isResume",false);
		outState.putString("mNearCateId",mNearCateId);
		outState.putString("mCityCateId",mCityCateId);
		outState.putString("mCountryCateId",mCountryCateId);
		outState.putString("mNearTitle",mNearTitle);
		outState.putString("mCountryTitle",mCountryTitle);
		outState.putString("mCityTitle",mCityTitle);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_even_cate);
		TBApplicationContext.getInstance().addActivity(this);
		TBApplicationContext.getInstance().clearFrontActivtiy();
		initHeader();
		initmPopupWindowView();
		initRadioGroup();
		initDialog();
		isNearFrist = true;
		isCityFrist = true;
		isCountryFrist = true;
		// The loading layouts must be looked up before initList, which hands them to the three
		// actions along with the title and badge views from initHeader.
		mNear = (RelativeLayout) findViewById(R.id.even_near);
		mCity = (RelativeLayout) findViewById(R.id.even_city);
		mCountry = (RelativeLayout) findViewById(R.id.even_country);
		mNearLayout = (RelativeLayout) findViewById(R.id.load_layout);
		mCityLayout = (RelativeLayout) findViewById(R.id.load_layout1);
		mCountryLayout = (RelativeLayout) findViewById(R.id.load_layout2);
		// The city panel is shown first to match the initial sign "city_all" set in initList.
		mCity.setVisibility(View.VISIBLE);
		TBSqlite.getInstance().insert(UserInfo.user__id,
				UserInfo.user_session_id, UserInfo.user_nickname,
				UserInfo.user_password);
		umeng_update();
		initList();
		isResume = true;
		// Restore path. Saved values replace the defaults set by initHeader and initList, and the
		// saved item lists are appended to the freshly built adapters.
		if(savedInstanceState != null){
			fileName = savedInstanceState.getString("fileName");
			mLocationCity = savedInstanceState.getString("mLocationCity");
			sign = savedInstanceState.getString("sign");
			isNearFrist = savedInstanceState.getBoolean("isNearFrist");
			isCityFrist = savedInstanceState.getBoolean("isCityFrist");
			isCountryFrist = savedInstanceState.getBoolean("isCountryFrist");
			type = savedInstanceState.getInt("type");
			mNearAllAdapter.addList((ArrayList) savedInstanceState.getSerializable("nearList"));
			mCityAllAdapter.addList((ArrayList) savedInstanceState.getSerializable("cityList"));
			mCountryAllAdapter.addList((ArrayList) savedInstanceState.getSerializable("countryList"));
			TBCityCateAction.banner = (BannerInfo) savedInstanceState.getSerializable("cityBanner");
			if (TBCityCateAction.banner != null) {
				mCityBanner.setVisibility(View.VISIBLE);
				// The banner is scaled to a width of 480, with the height keeping the image's
				// aspect ratio. The casts to double matter: for a 960x640 image the height is
				// 640/960*480 = 320, while integer division would give 0.
				mCityBanner.setImageWidth(480);
				mCityBanner.setImageHeight((int) (((double) TBCityCateAction.banner
						.getImage_height()) / ((double) TBCityCateAction.banner
						.getImage_width()) * 480));
				mCityBanner.setTag(TBCityCateAction.banner);
				TBApplicationContext.mImageFetcher.loadImage(
						TBCityCateAction.banner.getImage(), mCityBanner);
			}
			TBCountryCateAction.banner = (BannerInfo) savedInstanceState.getSerializable("countryBanner");
			if (TBCountryCateAction.banner != null) {
				mCountryBanner.setVisibility(View.VISIBLE);
				mCountryBanner.setImageWidth(480);
				mCountryBanner.setImageHeight((int) (((double) TBCountryCateAction.banner
						.getImage_height()) / ((double) TBCountryCateAction.banner
						.getImage_width()) * 480));
				mCountryBanner.setTag(TBCountryCateAction.banner);
				TBApplicationContext.mImageFetcher.loadImage(
						TBCountryCateAction.banner.getImage(),
						mCountryBanner);
			}
			// Puts back the user snapshot that onSaveInstanceState took with UserInfo.transToUser.
			UserInfo user = (UserInfo)savedInstanceState.getSerializable("user");
			user.initialize();
			sign = savedInstanceState.getString("sign");
			mNearCateId = savedInstanceState.getString("mNearCateId");
			mCityCateId = savedInstanceState.getString("mCityCateId");
			mCountryCateId = savedInstanceState.getString("mCountryCateId");
			mNearTitle = savedInstanceState.getString("mNearTitle");
			mCountryTitle = savedInstanceState.getString("mCountryTitle");
			mCityTitle = savedInstanceState.getString("mCityTitle");
			// The title argument is read before uiCateRefresh rewrites the field, so the restored
			// title is the one displayed.
			if(sign.equals("near_all")){
				uiCateRefresh("near_all", mNearTitle, mNear, mNearCateId);
			}else if(sign.equals("city_all")){
				uiCateRefresh("city_all", mCityTitle, mCity, mCityCateId);
			}else if(sign.equals("country_all")){
				uiCateRefresh("country_all", mCountryTitle, mCountry, mCountryCateId);
			}
			// Always false here, because it was saved that way.
			isResume = savedInstanceState.getBoolean("isResume");
		}
		// On a fresh start this loads page 1 of the city tab, since sign is "city_all".
		if(isResume){
			onRefresh();
		}
	}

	/**
	 * The automatic update popup is turned off, so the dialog appears only when the listener gets
	 * status 0. The listener is registered after update() has been called.
	 */
	private void umeng_update() {
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					com.umeng.update.UmengUpdateAgent.showUpdateDialog(
							TBEvenCateActivity.this, updateInfo);
					break;
				}
			}
		});
	}

	private void initHeader() {
		mTitleName = (TextView) findViewById(R.id.even_name);
		mCenter = (ImageView) findViewById(R.id.even_iv_center);
		mBo = (ImageView) findViewById(R.id.even_iv_bo);
		mMsgCount = (TextView) findViewById(R.id.even_msg_count);
		mTitleName.setOnClickListener(this);
		mCenter.setOnClickListener(this);
		mBo.setOnClickListener(this);
		// The city tab's title starts as the default city string.
		mLocationCity = getString(R.string.even_city);
		mNearTitle = getString(R.string.even_around);
		mCityTitle = mLocationCity;
		mCountryTitle = getString(R.string.even_country);
	}

	private void initRadioGroup() {
		mGroup = (RadioGroup) findViewById(R.id.even_footer_group);
		mNearButton = (TBRadioButton) findViewById(R.id.even_radio_near);
		mCityButton = (TBRadioButton) findViewById(R.id.even_radio_city);
		mCountryButton = (TBRadioButton)findViewById(R.id.even_radio_country);
		mNearButton.setOnClickListener(this);
		mCityButton.setOnClickListener(this);
		mCountryButton.setOnClickListener(this);
		
		mNearButton.setOnDoubleClickListener(this);
		mCityButton.setOnDoubleClickListener(this);
		mCountryButton.setOnDoubleClickListener(this);
	}

	/**
	 * Builds the category popup with four choices. onClick shows it under the title or dismisses
	 * it, and a touch on the activity also dismisses it.
	 */
	public void initmPopupWindowView() {
		// custom view shown in the category popup
		View customView = getLayoutInflater().inflate(R.layout.even_cate_list,
				null, false);
		mAllCate = (TextView) customView.findViewById(R.id.even_cate_all);
		mMyStyleCate = (TextView) customView
				.findViewById(R.id.even_cate_mystyle);
		mLifeCate = (TextView) customView.findViewById(R.id.even_cate_life);
		mNewsCate = (TextView) customView.findViewById(R.id.even_cate_news);
		mAllCate.setOnClickListener(this);
		mMyStyleCate.setOnClickListener(this);
		mNewsCate.setOnClickListener(this);
		mLifeCate.setOnClickListener(this);
		mCateWindow = new PopupWindow(customView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * All three lists share this activity as their listener. onRefresh and onLoadMore therefore
	 * act on the tab named by sign, not on the list that fired. The banners are added as header
	 * views before setAdapter, which older ListView versions require.
	 */
	private void initList() {
		mNearList = (XListView) findViewById(R.id.even_near_list);
		mCityList = (XListView) findViewById(R.id.even_city_list);
		mCountryList = (XListView) findViewById(R.id.even_country_list);
		mNearList.setPullRefreshEnable(true);
		mNearList.setPullLoadEnable(true);
		mNearList.setXListViewListener(this);

		mCityList.setPullRefreshEnable(true);
		mCityList.setPullLoadEnable(true);
		mCityList.setXListViewListener(this);
		
		mCountryList.setPullRefreshEnable(true);
		mCountryList.setPullLoadEnable(true);
		mCountryList.setXListViewListener(this);

		mNearAllAdapter = new NearStaggeredAdapter(this, mNearList);
		mCityAllAdapter = new StaggeredAdapter(this, mCityList);
		mCountryAllAdapter = new StaggeredAdapter(this, mCountryList);

		mCityBanner = (ScaleImageView) LayoutInflater.from(this).inflate(
				R.layout.even_banner, null);
		mCountryBanner = (ScaleImageView) LayoutInflater.from(this).inflate(
				R.layout.even_banner, null);
		mCityList.addHeaderView(mCityBanner);
		mCityBanner.setOnClickListener(this);
		mCountryList.addHeaderView(mCountryBanner);
		mCountryBanner.setOnClickListener(this);

		mNearList.setAdapter(mNearAllAdapter);
		mCityList.setAdapter(mCityAllAdapter);
		mCountryList.setAdapter(mCountryAllAdapter);
		// The action keys must equal the values sign takes, because onRefresh and cateIdUpdate
		// look up the action by sign.
		TBActionManager
				.getInstance()
				.add("near_all",
						new TBNearCateAction(this, mNearAllAdapter, mNearList,
								mNearLayout,mMsgCount,mTitleName));
		TBActionManager
				.getInstance()
				.add("city_all",
						new TBCityCateAction(this, mCityAllAdapter, mCityList,
								mCityBanner,mTitleName,mCityLayout,mMsgCount,mTitleName));
		TBActionManager
				.getInstance()
				.add("country_all",
						new TBCountryCateAction(this,mCountryAllAdapter,mCountryList,mCountryLayout,
								mCountryBanner,mMsgCount,mTitleName));
		TBActionManager.getInstance().add("userinfo",
				new TBUserInfoAction(this));
		TBActionManager.getInstance().add("tui", new TBTuiAction(this));
		TBActionManager.getInstance().add("bdmap",
				new TBBDMapAction(this));
        mNearCateId = null;
        mCityCateId = null;
        // Country starts filtered by the same id as the life choice in the category popup.
        mCountryCateId = "5200b86834b3d0203e994579";
		// Makes city the starting tab, matching the panel shown in onCreate.
		sign = "city_all";
	}

	/**
	 * Dialog with camera, photo and cancel buttons, all handled in onClick. It is shown by the
	 * header button with id even_iv_bo.
	 */
	private void initDialog() {
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.image_option);
		((TextView) dialog.findViewById(R.id.title))
				.setText(R.string.bo_text);
		Button camera = (Button) dialog.findViewById(R.id.image_camera);
		Button photo = (Button) dialog.findViewById(R.id.image_photo);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips one pass after a restore, when isResume was read back as false. Example: counts 3,
		// 2, 4 and 1 sum to 10, so the badge reads "..". A sum of 5 shows "5", and 0 hides the
		// badge.
		if(isResume){
			if(message != null){
				int count = message.getPerson() + message.getSystem() + message.getReply_by() + message.getPushed_by();
				if(count > 0){
					mMsgCount.setVisibility(View.VISIBLE);
					if(count > 9){
						mMsgCount.setText("..");
					} else
					mMsgCount.setText(count+"");
				}else mMsgCount.setVisibility(View.GONE);
			}
			if(type == 0){
			    mNearButton.setChecked(true);
			    mNearCateId = null;
			    uiCateRefresh("near_all", mNearTitle, mNear, mNearCateId);
			    type = 1;
			    onRefresh();
			}
		}
		else isResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		TBSoundPlayer.getInstance().stopPlaying();
	}

	/**
	 * Runs the current tab's action with 1 and true. onLoadMore uses 2 and false, and both pass
	 * that tab's category id.
	 */
	@Override
	public void onRefresh() {
		if (sign.endsWith("city_all")) {
			TBActionManager.getInstance().run(sign, 1,mCityCateId,true);
		} else if (sign.endsWith("near_all")) {
			TBActionManager.getInstance().run(sign, 1,mNearCateId,true);
		} else if (sign.endsWith("country_all")) {
			TBActionManager.getInstance().run(sign, 1,mCountryCateId,true);
		}
	}

	@Override
	public void onLoadMore() {
		if (sign.endsWith("city_all")) {
			TBActionManager.getInstance().run(sign, 2,mCityCateId,false);
		} else if (sign.endsWith("near_all")) {
			TBActionManager.getInstance().run(sign, 2,mNearCateId,false);
		} else if (sign.endsWith("country_all")) {
			TBActionManager.getInstance().run(sign, 2,mCountryCateId,false);
		}
	}
	@Override
	public boolean onDoubleTap(View view, MotionEvent e) {
		switch (view.getId()) {
		case R.id.even_radio_near:
			mNearList.scrollAndShowHeader();
			break;
		case R.id.even_radio_city:
			mCityList.scrollAndShowHeader();
			break;
		case R.id.even_radio_country:
			mCountryList.scrollAndShowHeader();
			break;
		}
		return true;
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			dialog.cancel();
			break;
		// The banner's tag is the BannerInfo attached when the banner was loaded.
		case R.id.even_iv_banner:
			TBBannerActivity.interActivity(this, (BannerInfo) view.getTag());
			break;
		// Each category choice closes the popup and reruns the current tab's action with 1 and the
		// chosen id, where null means all categories.
		case R.id.even_cate_all:
			mCateWindow.dismiss();
			cateIdUpdate(null);
			break;
		case R.id.even_cate_news:
			mCateWindow.dismiss();
			cateIdUpdate("5200b84e34b3d0203e994577");
			break;
		case R.id.even_cate_life:
			mCateWindow.dismiss();
			cateIdUpdate("5200b86834b3d0203e994579");
			break;
		case R.id.even_cate_mystyle:
			mCateWindow.dismiss();
			cateIdUpdate("5200b85c34b3d0203e994578");
			break;
		case R.id.image_camera:
			dialog.cancel();
			// A millisecond timestamp keeps file names from repeating between shots. The same name
			// is read again in onActivityResult.
			fileName = TBFileNameUtil.getImageDocument()
					+ System.currentTimeMillis() + ".jpg";
			file = new File(fileName);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, CAMERA);
			break;
		case R.id.image_photo:
			dialog.cancel();
			Intent i = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, PHOTO);
			break;
		case R.id.even_name:
			if (mCateWindow.isShowing())
				mCateWindow.dismiss();
			else
				mCateWindow.showAsDropDown(mTitleName, 10, 0);
			break;
		case R.id.even_iv_center:
			TBCenterMeActivity.interActivity(this);
			break;
		case R.id.even_iv_bo:
			dialog.show();
			break;
		// Tapping the tab already shown scrolls it to its header instead of switching. The first
		// visit to the near tab also triggers its first load.
		case R.id.even_radio_near:
			if("near_all".equals(sign)){
				mNearList.scrollAndShowHeader();
				return;
			}
			uiCateRefresh("near_all", mNearTitle,
					mNear,mNearCateId);
			if(isNearFrist){
				isNearFrist = false;
				onRefresh();
			}
			break;
		// The city tab has no first-load check because onCreate already loaded it.
		case R.id.even_radio_city:
			if("city_all".equals(sign)){
				mCityList.scrollAndShowHeader();
				return;
			}
			uiCateRefresh("city_all", mCityTitle,
					mCity, mCityCateId);
			break;
		case R.id.even_radio_country:
			if("country_all".equals(sign)){
				mCountryList.scrollAndShowHeader();
				return;
			}
			uiCateRefresh("country_all", mCountryTitle,
					mCountry,mCountryCateId);
			if(isCountryFrist){
				isCountryFrist = false;
				onRefresh();
			}
			break;
		}
	}

	/**
	 * Stores the title currently shown into the outgoing tab's field, then points sign at the new
	 * tab and shows its title. It hides all three panels before showing the chosen one, so exactly
	 * one stays visible. It does not load data; callers do that.
	 */
	private void uiCateRefresh(String sign, String title,
			RelativeLayout layout,String cateId) {
		if(TBEvenCateActivity.sign.endsWith("city_all")){
			mCityTitle = mTitleName.getText().toString();
		}else if(TBEvenCateActivity.sign.endsWith("near_all")){
			mNearTitle = mTitleName.getText().toString();
		}else if (TBEvenCateActivity.sign.endsWith("country_all")){
			mCountryTitle = mTitleName.getText().toString();
		}
		TBEvenCateActivity.sign = sign;
		mTitleName.setText(title);
		mNear.setVisibility(View.GONE);
		mCity.setVisibility(View.GONE);
		mCountry.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Reloads page 1 of the visible tab with the given category through the action registered
	 * under sign.
	 */
	private void cateIdUpdate(String cateId) {
		TBActionManager.getInstance().run(sign, 1,cateId,false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A scroll event clears the stored user info, and any touch that reaches the activity
		// closes an open category popup.
		if(event.getAction() == MotionEvent.ACTION_SCROLL){
			UserInfo.clearInfo();
		}
		if(mCateWindow != null && mCateWindow.isShowing())
			mCateWindow.dismiss();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. getFilePath receives the camera file name, the request
		// code and the returned intent. The path it gives opens TBTopicAddActivity with an empty
		// second text.
		if (resultCode == RESULT_OK) {
			String path = getFilePath(fileName, requestCode, data);
			TBTopicAddActivity.interActivity(this, path,"");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onBackPressed() {
			// Back opens the home screen instead of finishing, so this activity and its lists stay
			// in place.
			Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        startActivity(intent);
	}
}
