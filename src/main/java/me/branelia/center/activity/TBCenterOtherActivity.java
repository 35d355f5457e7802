/*
 * Shows another user's center: a card with avatar, background, name, description and push count,
 * set as the header of a waterfall list that has two tabs of events. The user arrives through the
 * static user field that interActivity sets. onCreate builds the card, the list and two adapters,
 * registers the list and follow actions with the shared action manager, and loads the "published"
 * tab. The static sign names the tab whose action onLoadMore runs. Taps on the card and header
 * open other screens or run the follow and unfollow actions.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.center.action.TBEvenListAction;
import me.branelia.center.action.TBFollowAction;
import me.branelia.center.action.TBUnFollowAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.StaggeredAdapter;
import me.branelia.util.TBSoundPlayer;
import me.branelia.waterfall.XListView;

// 其他用户中心Activity
public class TBCenterOtherActivity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener {

	private LayoutInflater inflater;

	/**
	 * The user to show is handed over through this static field, not the Intent. Each instance
	 * copies it on create (a restored one from its saved state) and puts it back on resume.
	 */
	private static UserInfo user;

	private XListView mList;

	/**
	 * Holds the current tab, "published" or "pushed", which onLoadMore uses both as the action key
	 * and as the second argument of that action.
	 */
	private static String sign;

	/**
	 * The user, tab and list actions of this screen, put back in user, sign and the action
	 * manager when it resumes, as another center opened meanwhile replaces them.
	 */
	private UserInfo mShownUser;
	private String mShownSign;
	private TBEvenListAction mBoAction, mTuiAction;

	/**
	 * True while a tab has not yet been loaded, so that the first tap on it triggers onLoadMore
	 * once.
	 */
	private boolean isBoFrist, isTuiFrist;

	private StaggeredAdapter mBoAdapter, mTuiAdapter;

	private View mCardView;

	private Button back;

	// 用户的头像
	private ImageView mAvatar;

	// 用户的背景图片
	private ImageView mBackground;

	// 跟随按钮
	private ImageView mFollowBtn;

	// 他人的用户名
	private TextView mName;

	// 用户的签名
	private TextView mDescription;

	// 显示用户被推多少次
	private TextView mTuiCount;

	// 切换发布列表和被推列表
	private RadioButton mBo, mTui;

	// 私信按钮
	private ImageView mMsg;

	/**
	 * Stores u in the static field before starting the activity, so it is in place by the time
	 * onCreate reads it. The Intent carries no extras.
	 */
	public static void interActivity(Activity context, UserInfo u) {
		user = u;
		Intent intent = new Intent(context, TBCenterOtherActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_center_other);
		TBApplicationContext.getInstance().addActivity(this);
		inflater = LayoutInflater.from(this);
		// When the activity is recreated, the user saved by onSaveInstanceState replaces the
		// static field, which may hold another screen's user.
		if (savedInstanceState != null)
			user = (UserInfo) savedInstanceState.getSerializable("user");
		mShownUser = user;

		// initOtherCard must run before initList, which adds mCardView as the list header.
		// initList must run before the actions are built, because they take the adapters it
		// creates.
		initHeader();
		initOtherCard();
		initList();
		TBActionManager.getInstance().add("published",
				mBoAction = new TBEvenListAction(this, mBoAdapter, mList));
		TBActionManager.getInstance().add("pushed",
				mTuiAction = new TBEvenListAction(this, mTuiAdapter, mList));
		TBActionManager.getInstance().add("follow", new TBFollowAction(this));
		TBActionManager.getInstance().add("unfollow",
				new TBUnFollowAction(this));
		// The published tab is loaded right here, so its flag is cleared and a later tap on it
		// only swaps adapters.
		isBoFrist = false;
		sign = "published";
		TBActionManager.getInstance().run("published", user.get_id(), "published");

	}

	// 初始化顶部按钮
	private void initHeader() {
		back = (Button) findViewById(R.id.back);
		mFollowBtn = (ImageView) findViewById(R.id.center_follow_btn);

		back.setOnClickListener(this);
		mFollowBtn.setOnClickListener(this);
		mFollowBtn.setVisibility(View.VISIBLE);

		if (user.isHas_followed()) {
			mFollowBtn.setImageResource(R.drawable.attend_no_btn);
		} else {
			mFollowBtn.setImageResource(R.drawable.attend_btn);
		}
	}

	private void initList() {
		mList = (XListView) findViewById(R.id.center_list);
		mList.setPullRefreshEnable(false);
		mList.clearAnimation();
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.addHeaderView(mCardView);
		mBoAdapter = new StaggeredAdapter(this, mList);
		mTuiAdapter = new StaggeredAdapter(this, mList);
		mList.setAdapter(mBoAdapter);
		isBoFrist = true;
		isTuiFrist = true;
	}

	private void initOtherCard() {
		// 取出对象
		mCardView = inflater.inflate(R.layout.center_card_others_update, null);
		mBackground = (ImageView) mCardView.findViewById(R.id.center_card_bg);
		mAvatar = (ImageView) mCardView.findViewById(R.id.center_avatar);
		mName = (TextView) mCardView.findViewById(R.id.center_nickname);
		mDescription = (TextView) mCardView.findViewById(R.id.center_user_des);
		mTuiCount = (TextView) mCardView.findViewById(R.id.center_tui_count);
		mMsg = (ImageView) mCardView.findViewById(R.id.center_msg);
		mBo = (RadioButton) mCardView.findViewById(R.id.center_bo);
		mTui = (RadioButton) mCardView.findViewById(R.id.center_tui);

		// Without a large avatar, the plain avatar URL is loaded. Otherwise the large avatar path
		// with "_thumb.jpg" appended is loaded.
		if (user.getOthers() == null || user.getOthers().getLarge_avatar() == null) {
			TBApplicationContext.mRoundFetcher.loadImage(user.getAvatar(), mAvatar);
		} else {
			TBApplicationContext.mRoundFetcher.loadImage(user.getOthers().getLarge_avatar() + "_thumb.jpg", mAvatar);
		}

		if (user.getOthers() != null && user.getOthers().getBackground_image() != null) {
			TBApplicationContext.mImageFetcher.loadImage(user.getOthers().getBackground_image(), mBackground);
		}

		// Only a gender of "m" gets the man icon. A missing others object or gender falls back to
		// the women icon.
		if (user.getOthers() != null && user.getOthers().getGender() != null && user.getOthers().getGender().equals("m")) {
			mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_man, 0, 0, 0);
		} else {
			mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_women, 0, 0, 0);
		}
		mName.setText(user.getNickname());
		if (user.getUser_description() != null && !"".equals(user.getUser_description()))
			mDescription.setText(user.getUser_description());
		mTuiCount.setText(getString(R.string.center_count_tui, user.getPushed_by()));
		mAvatar.setOnClickListener(this);
		mMsg.setOnClickListener(this);
		mBo.setOnClickListener(this);
		mTui.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// mShownSign stays null until the first onPause, so on the first resume the sign set in
		// onCreate is kept.
		user = mShownUser;
		if (mShownSign != null)
			sign = mShownSign;
		TBActionManager.getInstance().add("published", mBoAction);
		TBActionManager.getInstance().add("pushed", mTuiAction);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the tab so that onResume can put it back if another center changes sign in the
		// meantime.
		mShownSign = sign;
		MobclickAgent.onPause(this);
		TBSoundPlayer.getInstance().stopPlaying();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", mShownUser);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.center_avatar:
			if (user != null) {
				if (user.getOthers() != null && user.getOthers().getLarge_avatar() != null) {
					TBImageActivity.interActivity(this, user.getOthers().getLarge_avatar(), user.getOthers().getImage_width(), user.getOthers().getImage_height());
				} else {
					TBPublicToast.makeText(R.string.avatar_large);
				}
			}
			break;
		case R.id.center_msg:
			// 启动私信
			if (user != null) {
				TBPersonActivity.interActivity(this, user);
			}
			break;
		// Switching tabs swaps the adapter on the shared list. sign changes first, so onLoadMore
		// runs the action for the new tab.
		case R.id.center_bo:
			sign = "published";
			mList.setAdapter(mBoAdapter);
			if (isBoFrist) {
				onLoadMore();
				isBoFrist = false;
			}
			break;
		case R.id.center_tui:
			sign = "pushed";
			mList.setAdapter(mTuiAdapter);
			if (isTuiFrist) {
				onLoadMore();
				isTuiFrist = false;
			}
			break;
		case R.id.center_follow_btn:
			// 先判断是不是有关注该用户
			if (user.isHas_followed()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.att_cancel) + (user.getNickname().length() > 4 ? user.getNickname().substring(0, 4) + ".." : user.getNickname()));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TBActionManager.getInstance().run("unfollow", user, mFollowBtn, R.drawable.attend_btn);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				// Following runs without a dialog and passes attend_no_btn as the button's new
				// image.
				TBActionManager.getInstance().run("follow", user, mFollowBtn, R.drawable.attend_no_btn);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Runs the current tab's action with the user id and the tab name as its two arguments.
		TBActionManager.getInstance().run(sign, user.get_id(), sign);
	}
}
