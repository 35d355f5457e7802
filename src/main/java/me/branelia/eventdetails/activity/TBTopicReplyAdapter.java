/*
 * Shows a topic's reply comments in a list, with each row giving the commenter's avatar, nickname
 * and comment text, and a formatted time. Callers fill the list with add, remove and clearList.
 * getView reuses rows through a Holder stored as the view tag and puts each row's CommentInfo on
 * the reply button and avatar, so the single onClick can tell which comment was tapped. Tapping
 * reply writes the reply target into TBTopicActivity's static user_id and user_name, then focuses
 * the shared input box and opens the keyboard. onPlay and onStop switch a button's drawable and
 * set the playing flag on the comment tagged to that button.
 */
package me.branelia.eventdetails.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.branelia.R;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.CommentInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.util.DateTimeUtil;
import me.branelia.util.OnPlayBtnListener;
import me.util.view.CircleImage;

public class TBTopicReplyAdapter extends BaseAdapter implements
		View.OnClickListener, OnPlayBtnListener {

	private Activity activity;
	private ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
	private UserInfo mUser;
	/**
	 * The reply input box owned by the hosting screen; onClick changes its hint and gives it
	 * focus.
	 */
	private EditText mText;

	public TBTopicReplyAdapter(Activity activity,EditText text) {
		this.activity = activity;
		this.mText = text;
		// The signed-in user is read once, at construction; avatar taps are compared with this
		// copy.
		mUser = TBSqlite.getInstance().getUser();
	}

	public void add(ArrayList<CommentInfo> list) {
		// A null or empty batch is ignored; otherwise the items are appended after the existing
		// ones.
		if (list == null || list.size() == 0) {
			return;
		}
		this.list.addAll(list);
	}

	public void remove(int itemIndex) {
		// An index at or past the end is ignored, but a negative index still makes
		// ArrayList.remove throw.
		if (itemIndex < list.size()) {
			list.remove(itemIndex);
		}
	}

	public void clearList() {
		list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CommentInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an item's id changes when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated only when none is recycled; the Holder keeps the four child lookups
		// so recycled rows skip findViewById.
		if (convertView == null) {
			Holder holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.topic_reply_item, null);
			holder.avatar = (CircleImage) convertView
					.findViewById(R.id.topic_reply_avatar);
			holder.text = (TextView) convertView
					.findViewById(R.id.topic_reply_name);
			holder.time = (TextView) convertView.findViewById(R.id.topic_reply_time);
			holder.replyBtn = (ImageView) convertView
					.findViewById(R.id.topic_reply_btn);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		CommentInfo comment = list.get(position);
		TBApplicationContext
				.getInstance()
				.getFileFether()
				.loadImage(
						comment.getUser()
								.getAvatar(), holder.avatar);

		// With a non-empty reply_to, the nickname and comment are joined with no separator;
		// otherwise a full-width colon goes between them, so "A" and "hi" give "A：hi".
		if(comment.getReply_to()!=null && !"".equals(comment.getReply_to())){
			holder.text.setText(comment.getUser().getNickname() + comment.getComment());
		}else{
			holder.text.setText(comment.getUser().getNickname() + "："
					+ comment.getComment());
		}
		
		holder.time.setText(DateTimeUtil.dateUtil(comment.getTs()));

		// The same comment is tagged on both clickable views, so onClick can recover it from
		// whichever view was tapped.
		holder.replyBtn.setTag(comment);
		holder.replyBtn.setOnClickListener(this);

		holder.avatar.setTag(comment);
		holder.avatar.setOnClickListener(this);

		return convertView;
	}

	class Holder {
		CircleImage avatar;
		TextView text;
		ImageView replyBtn;
		TextView time;
	}

	@Override
	public void onClick(View v) {
		CommentInfo info = (CommentInfo) v.getTag();
		if (v.getId() == R.id.topic_reply_btn) {
			
			
			// The hint stays empty when the tapped comment is the user's own.
			String str = "";
			
			
			// Replying to one's own comment clears the static reply target; any other comment
			// stores its author's id and nickname and uses the nickname in the hint.
			if(TBSqlite.getInstance().getUserId().equals(info.getUser().get_id())){
				TBTopicActivity.user_id = null;
				TBTopicActivity.user_name = null;
			}else{
				TBTopicActivity.user_id = info.getUser().get_id();
				TBTopicActivity.user_name = info.getUser().getNickname();
				str = activity.getString(R.string.topic_text, info.getUser().getNickname());
			}
			
			mText.setHint(str);
			// Focus is requested before the keyboard is shown, so the input goes to this box.
			mText.requestFocus();
			InputMethodManager imm =  (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mText, 0);//显示键盘
		} else if (v.getId() == R.id.topic_reply_avatar) {
			// A tap on the user's own avatar does nothing.
			if(!info.getUser().get_id().equals(mUser.get_id()))
				TBPersonActivity.interActivity(activity, info.getUser());
		}
	}

	@Override
	public void onPlay(View btn) {
		btn.setBackgroundResource(R.drawable.recoder_stop);
		// The button must carry a CommentInfo tag; the playing flag is kept in step with the play
		// or stop drawable.
		CommentInfo info = (CommentInfo) btn.getTag();
		info.setPlaying(true);
	}

	@Override
	public void onStop(View btn) {
		btn.setBackgroundResource(R.drawable.recoder_play);
		CommentInfo info = (CommentInfo) btn.getTag();
		info.setPlaying(false);
	}

}
