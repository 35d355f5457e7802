/*
 * Adapts the followed-users list. Each row of center_custom_item shows the user from
 * getFollow_user with an avatar, a nickname and a follow toggle. Positions are offset by the size
 * of viewList before list is indexed. Avatar and nickname taps run the "userinfo" action for that
 * user. Button taps run "follow", or "unfollow" once confirmed in a dialog, passing the button and
 * the drawable to show after the change.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.model.UserInfo;
import me.branelia.core.model.UserList;

// 本页面是关注页面的Adapter
public class TBFollowAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList<UserList.ListRes> list = new ArrayList<UserList.ListRes>();

	private ArrayList<View> viewList;

	private Activity activity;

	public TBFollowAdapter(Activity activity) {
		this.activity = activity;
		viewList = new ArrayList<View>();
	}

	/**
	 * Pages with no entries are skipped. Others are appended in order.
	 */
	public void add(ArrayList<UserList.ListRes> list) {
		if (list == null || list.size() == 0)
			return;
		this.list.addAll(list);
	}

	@Override
	public int getCount() {
		return list.size() + viewList.size();
	}

	@Override
	public Object getItem(int position) {
		return position < viewList.size() ? position : list.get(position - viewList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		Holder holder;
		// A convert view from an earlier row already carries its Holder, so only a null view is
		// inflated.
		if (view == null) {
			holder = new Holder();
			view = LayoutInflater.from(activity).inflate(R.layout.center_custom_item, null);
			holder.avatar = (ImageView) view.findViewById(R.id.item_avatar);
			holder.title = (TextView) view.findViewById(R.id.item_title);
			holder.button = (ImageView) view.findViewById(R.id.item_button);
			view.setTag(holder);
		}

		holder = (Holder) view.getTag();

		// Rows read their user through getFollow_user, not getUser.
		UserInfo u = list.get(position - viewList.size()).getFollow_user();
		// 加载图片
		TBApplicationContext.mRoundFetcher.loadImage(u.getAvatar(), holder.avatar);
		holder.avatar.setTag(u);
		holder.avatar.setOnClickListener(new ViewListener());
		// 加载标题
		holder.title.setText(u.getNickname());
		// Both avatar and title carry the user and a ViewListener, so a tap on either runs
		// "userinfo" with that user's id.
		holder.title.setTag(u);
		holder.title.setOnClickListener(new ViewListener());
		// The gray button follows isHas_followed. A later unfollow switches it to
		// btn_no_attened_gray only if the request succeeds.
		if (u.isHas_followed()) {
			holder.button.setImageResource(R.drawable.btn_attened_gray);
		} else {
			holder.button.setImageResource(R.drawable.btn_no_attened_gray);
		}
		holder.button.setTag(u);
		holder.button.setOnClickListener(this);
		return view;
	}

	static class Holder {
		ImageView avatar, button;
		TextView title;
		RelativeLayout layout;
	}

	class ViewListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			UserInfo u = (UserInfo) v.getTag();
			TBActionManager.getInstance().run("userinfo", u.get_id());
		}
	}

	@Override
	public void onClick(final View v) {
		final UserInfo u = (UserInfo) v.getTag();
		// A followed user needs confirmation before unfollowing. The message shows up to four
		// nickname characters plus ".." when the name is longer, so "Benjamin" becomes "Benj..".
		// Following starts at once.
		if (u.isHas_followed()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.att_cancel) + (u.getNickname().length() > 4 ? u.getNickname().substring(0, 4) + ".." : u.getNickname()));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					TBActionManager.getInstance().run("unfollow", u, v, R.drawable.btn_no_attened_gray);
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
			TBActionManager.getInstance().run("follow", u, v, R.drawable.btn_attened_gray);
		}
	}
}
