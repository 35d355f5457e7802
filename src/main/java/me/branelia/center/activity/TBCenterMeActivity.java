/*
 * Shows the signed-in user's own card and five tabs of lists. Published, pushed and friend-wall
 * topics go in a staggered list, and followings and fans go in a user list. onCreate draws the
 * card from the stored login straight away. UserCall then fetches the full user in the background
 * and draws the card again when it returns. Each tab's adapter and action are registered with
 * TBActionManager under the tab key, and sign holds the shown key so onLoadMore and onRefresh run
 * the matching action. Picking a gallery image replaces the card background and hands the image's
 * path to the "background" action.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.action.TBBgAction;
import me.branelia.center.action.TBBgTokenAction;
import me.branelia.center.action.TBFollowAction;
import me.branelia.center.action.TBFollowByListAction;
import me.branelia.center.action.TBFollowListAction;
import me.branelia.center.action.TBFriendWallAction;
import me.branelia.center.action.TBTuiListAction;
import me.branelia.center.action.TBUnFollowAction;
import me.branelia.center.action.TBUserInfoAction;
import me.branelia.center.model.UserInfoModel;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserInfo;
import me.branelia.events.action.TBTuiAction;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.setting.activity.TBSettingActivity;
import me.branelia.util.TBListViewListener;
import me.branelia.util.TBSoundPlayer;
import me.branelia.waterfall.TBListView;
import me.branelia.waterfall.XListView;

// 我的用户中心Activity
public class TBCenterMeActivity extends TBActivity implements View.OnClickListener,
		XListView.IXListViewListener, TBListViewListener {

	/**
	 * Request code of the gallery pick; getFilePath treats every code other than 1 as a gallery
	 * result, so 0 goes through the MediaStore lookup.
	 */
	private static final int PHOTO = 0;

	// 发布、被推、好友墙的瀑布流，关注和粉丝的列表
	private XListView mList;
	/**
	 * Only one of mList and mUserList is visible at a time; showTab switches them.
	 */
	private TBListView mUserList;
	/**
	 * Loading view handed to the follow and fans list actions.
	 */
	private RelativeLayout mLoadLayout;

	private ImageView mAvatar, mBackground;
	private TextView mName, mDescription, mTuiCount;
	private RadioButton mBo, mTui, mFollow, mFans;

	/**
	 * The signed-in user, replaced by the server's copy once it arrives.
	 */
	private UserInfo mMe;

	/**
	 * Action key of the shown tab, also the list type that "published"/"pushed" take.
	 */
	private String sign;

	// The list of each tab, made when the tab is first shown and again on refresh
	private HashMap<String, BaseAdapter> mAdapters = new HashMap<String, BaseAdapter>();

	/**
	 * The actions of this screen's lists and rows. Other screens register the same names, so these
	 * are bound again whenever this screen comes to the front.
	 */
	private HashMap<String, TBAction> mActions = new HashMap<String, TBAction>();

	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBCenterMeActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_me_layout);
		mBackground = (ImageView) findViewById(R.id.center_card_bg);
		mAvatar = (ImageView) findViewById(R.id.center_avatar);
		mName = (TextView) findViewById(R.id.center_nickname);
		mDescription = (TextView) findViewById(R.id.center_user_des);
		mTuiCount = (TextView) findViewById(R.id.center_tui_count);
		mBo = (RadioButton) findViewById(R.id.center_bo);
		mTui = (RadioButton) findViewById(R.id.center_tui);
		mFollow = (RadioButton) findViewById(R.id.center_follow);
		mFans = (RadioButton) findViewById(R.id.center_fans);
		// The wall button has no field of its own; a click listener is all it needs.
		int[] clickable = { R.id.back, R.id.center_setting, R.id.center_avatar, R.id.center_card_bg,
				R.id.center_bo, R.id.center_tui, R.id.center_wall, R.id.center_follow, R.id.center_fans };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}

		mList = (XListView) findViewById(R.id.center_list);
		// Both lists report pull-refresh and load-more to this activity, which picks the action by
		// sign, not by which list fired.
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mUserList = (TBListView) findViewById(R.id.center_user_list);
		mUserList.setPullLoadEnable(true);
		mUserList.setXListViewListener(this);
		mLoadLayout = (RelativeLayout) findViewById(R.id.load_layout);

		// These six actions last for the screen's life; each tab's list action is added later by
		// showTab.
		mActions.put("background", new TBBgTokenAction(this));
		mActions.put("bg_to_server", new TBBgAction(this));
		mActions.put("userinfo", new TBUserInfoAction(this));
		mActions.put("follow", new TBFollowAction(this));
		mActions.put("unfollow", new TBUnFollowAction(this));
		mActions.put("tui", new TBTuiAction(this));
		bindActions();

		// mMe must be non-null before showCard; it starts as the stored login from the base class
		// and draws a first card before the fetch.
		mMe = mUser;
		showCard();
		new TBAsyncTask(new UserCall()).executeOnExecutor(TBApplicationContext.EXECUTOR);
		// Also sets sign for the first time, which onRestart and onLoadMore read.
		showTab("published");
	}

	/**
	 * Registers every entry, including the tab actions that showTab added, so the latest adapter
	 * of each tab is the one bound again.
	 */
	private void bindActions() {
		for (Map.Entry<String, TBAction> entry : mActions.entrySet()) {
			TBActionManager.getInstance().add(entry.getKey(), entry.getValue());
		}
	}

	private void showCard() {
		// The avatar uses large_avatar with "_thumb.jpg" appended when the user has one, otherwise
		// the plain avatar URL.
		if (mMe.getOthers() == null || mMe.getOthers().getLarge_avatar() == null) {
			TBApplicationContext.mRoundFetcher.loadImage(mMe.getAvatar(), mAvatar);
		} else {
			TBApplicationContext.mRoundFetcher.loadImage(mMe.getOthers().getLarge_avatar() + "_thumb.jpg", mAvatar);
		}
		if (mMe.getOthers() != null && mMe.getOthers().getBackground_image() != null) {
			TBApplicationContext.mImageFetcher.loadImage(mMe.getOthers().getBackground_image(), mBackground);
		}
		// Only "m" gets the man icon; a null others or any other gender value gets the women icon.
		if (mMe.getOthers() != null && "m".equals(mMe.getOthers().getGender())) {
			mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_man, 0, 0, 0);
		} else {
			mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_women, 0, 0, 0);
		}
		mName.setText(mMe.getNickname());
		mDescription.setText(mMe.getUser_description());
		mTuiCount.setText(getString(R.string.center_count_tui, mMe.getPushed_by()));
		mBo.setText(getString(R.string.center_me_bo, mMe.getPublished()));
		mTui.setText(getString(R.string.center_me_tui, mMe.getPushed()));
		mFollow.setText(getString(R.string.center_me_follow, mMe.getFollowed()));
		mFans.setText(getString(R.string.center_me_fans, mMe.getFollowed_by()));
	}

	/**
	 * Shows the list of one tab; a tab without a list gets a new one with its action, and its first
	 * page is fetched.
	 */
	private void showTab(String key) {
		sign = key;
		// "followlist" and "followbylist" start with "follow"; "published", "pushed" and
		// "friendwall" use the staggered list.
		boolean users = key.startsWith("follow");
		// Following and fans are read again each time: a follow in one list changes the other
		if (users) {
			// After this removal first is always true for the two user tabs, so every visit builds
			// a new adapter and action and loads page one.
			mAdapters.remove(key);
		}
		boolean first = !mAdapters.containsKey(key);
		if (first) {
			TBAction action;
			if ("followlist".equals(key)) {
				TBFollowAdapter adapter = new TBFollowAdapter(this);
				action = new TBFollowListAction(this, mUserList, adapter, mLoadLayout);
				mAdapters.put(key, adapter);
			} else if ("followbylist".equals(key)) {
				TBFansAdapter adapter = new TBFansAdapter(this);
				action = new TBFollowByListAction(this, mUserList, adapter, mLoadLayout);
				mAdapters.put(key, adapter);
			} else {
				StaggeredAdapter adapter = new StaggeredAdapter(this, mList);
				// Published and pushed share TBTuiListAction, which onLoadMore tells apart by the
				// list type it passes.
				action = "friendwall".equals(key) ? new TBFriendWallAction(this, adapter, mList) : new TBTuiListAction(this, adapter, mList);
				mAdapters.put(key, adapter);
			}
			// Kept in mActions as well, so bindActions registers it again on resume.
			mActions.put(key, action);
			TBActionManager.getInstance().add(key, action);
		}
		if (users) {
			mUserList.setAdapter(mAdapters.get(key));
		} else {
			mList.setAdapter(mAdapters.get(key));
		}
		mUserList.setVisibility(users ? View.VISIBLE : View.GONE);
		mList.setVisibility(users ? View.GONE : View.VISIBLE);
		// Only a new adapter fetches its first page; going back to a cached topic tab shows its
		// earlier rows without a request.
		if (first) {
			onLoadMore();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindActions();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Follows may have changed in another user's center
		if (sign.startsWith("follow")) {
			onRefresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any sound still playing once the screen leaves the front.
		TBSoundPlayer.getInstance().stopPlaying();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.center_setting:
			TBSettingActivity.interActivity(this);
			break;
		case R.id.center_avatar:
			// The full image needs the large avatar; its width and height are passed along with
			// it.
			if (mMe.getOthers() != null && mMe.getOthers().getLarge_avatar() != null) {
				TBImageActivity.interActivity(this, mMe.getOthers().getLarge_avatar(), mMe.getOthers().getImage_width(), mMe.getOthers().getImage_height());
			} else {
				TBPublicToast.makeText(R.string.avatar_large);
			}
			break;
		case R.id.center_card_bg:
			// 更换背景
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO);
			break;
		case R.id.center_bo:
			showTab("published");
			break;
		case R.id.center_tui:
			showTab("pushed");
			break;
		case R.id.center_wall:
			showTab("friendwall");
			break;
		case R.id.center_follow:
			showTab("followlist");
			break;
		case R.id.center_fans:
			showTab("followbylist");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns another result code and is ignored.
		if (resultCode == RESULT_OK) {
			// fileName is null because a request code of 0 never takes the camera branch.
			String path = getFilePath(null, requestCode, data);
			// A null or empty path skips decoding; a path that does not decode also ends at the
			// error toast.
			Bitmap picked = path != null && !"".equals(path) ? TBUpImageUtil.getImageView(path) : null;
			if (picked != null) {
				// Shown at once; "background" uploads it and then saves it as the user's background.
				mBackground.setImageBitmap(picked);
				TBActionManager.getInstance().run("background", path);
			} else {
				TBPublicToast.makeText(R.string.image_error);
			}
		}
	}

	/**
	 * Pull to refresh: the shown tab starts again from its first page, and the card is fetched again.
	 */
	@Override
	public void onRefresh() {
		// The removal makes showTab build a fresh adapter and load page one; for user tabs showTab
		// would remove it anyway.
		mAdapters.remove(sign);
		showTab(sign);
		// Stops the refresh header on both lists, since either one may have fired.
		mList.stopRefresh();
		mUserList.stopRefresh();
		// Every refresh also fetches the card again.
		new TBAsyncTask(new UserCall()).executeOnExecutor(TBApplicationContext.EXECUTOR);
	}

	@Override
	public void onLoadMore() {
		// Only "published"/"pushed" read the arguments: the user id and the list type.
		TBActionManager.getInstance().run(sign, mUser.get_id(), sign);
	}

	@Override
	public void onTBListRefresh() {
		// The TBListView callbacks go to the same two methods as the XListView ones.
		onRefresh();
	}

	@Override
	public void onTBListLoadMore() {
		onLoadMore();
	}

	/**
	 * Fetches the signed-in user for the card; the stored login has no counts or description.
	 */
	class UserCall implements TBCallBack {

		@Override
		public Object onCallBackStart(Object... args) {
			try {
				// Runs off the UI thread, so the error toast is posted through runOnUiThread. The
				// null return leaves the current card as it is.
				return new UserInfoModel().getUserInfo(mUser.get_id());
			} catch (final TBException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@Override
		public void onCallBackPrograss(Object... values) {
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				mMe = (UserInfo) obj;
				// initialize runs before showCard reads the new copy.
				mMe.initialize();
				showCard();
			}
		}
	}
}
