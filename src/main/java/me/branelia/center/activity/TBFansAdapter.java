/*
 * Adapts a list of user entries, each with a follow toggle, placed after any fixed views added
 * through addViewItem. Positions below the fixed-view count return those views as they are. Later
 * positions map to list entries, drawn in a reused center_custom_item layout through a Holder.
 * Avatar taps run the "userinfo" action with the user's id. Button taps run "follow", or
 * "unfollow" after a confirmation dialog, passing the button and the drawable it should show
 * afterwards.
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
import android.widget.TextView;

import java.util.ArrayList;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.model.UserInfo;
import me.branelia.core.model.UserList;

public class TBFansAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<UserList.ListRes> list = new ArrayList<UserList.ListRes>();

	private ArrayList<View> viewList;

	private Activity activity;

	public TBFansAdapter(Activity activity) {
		this.activity = activity;
		viewList = new ArrayList<View>();
	}

	public void addViewItem(View view) {
		viewList.add(view);
	}

	/**
	 * Null or empty pages are ignored. Otherwise the entries are appended after those already
	 * shown, in order.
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
		// With one fixed view, position 0 returns the Integer 0 and position 3 returns
		// list.get(2).
		return position < viewList.size() ? position : list.get(position - viewList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (position < viewList.size()) {
			return viewList.get(position);
		}

		Holder holder;
		// A fixed view handed back as the convert view has no Holder, so a row is inflated instead.
		if (view == null || !(view.getTag() instanceof Holder)) {
			holder = new Holder();
			view = LayoutInflater.from(activity).inflate(R.layout.center_custom_item, null);
			holder.avatar = (ImageView) view.findViewById(R.id.item_avatar);
			holder.title = (TextView) view.findViewById(R.id.item_title);
			holder.button = (ImageView) view.findViewById(R.id.item_button);
			view.setTag(holder);
		}

		holder = (Holder) view.getTag();
		// Subtracting the fixed-view count maps the position into list. Each row reads its user
		// through getUser.
		UserInfo u = list.get(position - viewList.size()).getUser();
		// 加载图片
		TBApplicationContext.mRoundFetcher.loadImage(u.getAvatar(), holder.avatar);
		// The user goes into the tag so the listeners can read it at tap time, because views are
		// recycled across rows.
		holder.avatar.setTag(u);
		holder.avatar.setOnClickListener(new ViewListener());
		// 加载标题
		holder.title.setText(u.getNickname());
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
		// The tag set in getView gives this row's user. v is also handed to the action as the
		// image to update.
		final UserInfo u = (UserInfo) v.getTag();
		if (u.isHas_followed()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// At most four nickname characters are shown, followed by ".." when the name is
			// longer.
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
