/*
 * Message center with one TBListView that swaps between three adapters: conversations, pushes and
 * replies. Each adapter is paired with a list action registered in TBActionManager under its key.
 * sign records the shown key, so load-more runs the matching action. mLoaded records which lists
 * have fetched their first page, so going back to a list reuses its rows. Opening the push or
 * reply list sets that counter to zero in the user_info preferences and hides its badge.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.center.action.ActionKey;
import me.branelia.center.action.TBPersonMsgAction;
import me.branelia.center.action.TBPushMsgAction;
import me.branelia.center.action.TBReplyMsgAction;
import me.branelia.core.TBActivity;
import me.branelia.core.model.PersonMessageInfo;
import me.branelia.core.model.PushInfo;
import me.branelia.core.model.ReplyMessageInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.util.TBListViewListener;
import me.branelia.waterfall.TBListView;

/**
 * Message center: private conversations, and the push and reply lists, in one list; system
 * messages open their own screen. The badges show the unread push, reply and system counts.
 */
public class TBMsgActivity extends TBActivity implements View.OnClickListener, TBListViewListener,
		AdapterView.OnItemClickListener {

	/**
	 * Key of the conversation action; the push and reply keys come from ActionKey.
	 */
	private static final String LIST_PERSON_MSG = "list_person_msg";

	private TBListView mList;
	private TBPersonMsgAdapter mPersonAdapter;
	private TBPushMsgAdapter mPushAdapter;
	private TBReplyMsgAdapter mReplyAdapter;
	private TextView mPushCount, mReplyCount;

	// 当前列表的Action名
	private String sign;
	// 已加载过第一页的列表
	private HashSet<String> mLoaded = new HashSet<String>();

	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBMsgActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center_layout);
		mList = (TBListView) findViewById(R.id.msg_list);
		// Pull-refresh is turned off, which is why onTBListRefresh does nothing.
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);
		mPushCount = (TextView) findViewById(R.id.msg_push_count);
		mReplyCount = (TextView) findViewById(R.id.msg_reply_count);
		// The system count and loading view go only to the conversation action, which also fills
		// the badges.
		TextView sysCount = (TextView) findViewById(R.id.msg_sys_count);
		RelativeLayout loadLayout = (RelativeLayout) findViewById(R.id.load_layout);
		int[] clickable = { R.id.back, R.id.msg_person, R.id.msg_push, R.id.msg_reply, R.id.msg_sys };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}

		mPersonAdapter = new TBPersonMsgAdapter(this);
		mPushAdapter = new TBPushMsgAdapter(this);
		mReplyAdapter = new TBReplyMsgAdapter(this);
		TBActionManager.getInstance().add(LIST_PERSON_MSG, new TBPersonMsgAction(this, mList,
				mPersonAdapter, mPushCount, mReplyCount, sysCount, loadLayout));
		TBActionManager.getInstance().add(ActionKey.LIST_PUSH_MSG,
				new TBPushMsgAction(this, mList, mPushAdapter, loadLayout));
		TBActionManager.getInstance().add(ActionKey.LIST_REPLY_MSG,
				new TBReplyMsgAction(this, mList, mReplyAdapter, loadLayout));
		// Sets the stored unread conversation count, one of the counters updateMsg writes, to zero
		// on entering.
		mUserInfoShare.edit().putInt("person", 0).commit();
		// The conversations are loaded by the reload in onResume.
		mLoaded.add(LIST_PERSON_MSG);
		showList(LIST_PERSON_MSG, mPersonAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 1 reloads the conversations from the first page, with the counters
		TBActionManager.getInstance().run(LIST_PERSON_MSG, 1);
	}

	private void showList(String key, BaseAdapter adapter) {
		sign = key;
		mList.setAdapter(adapter);
		// HashSet.add returns true only the first time, so each list requests its first page once
		// per activity.
		if (mLoaded.add(key)) {
			onTBListLoadMore();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.msg_person:
			showList(LIST_PERSON_MSG, mPersonAdapter);
			break;
		case R.id.msg_push:
			// The stored count goes to zero before the list is shown, and the badge is hidden.
			mUserInfoShare.edit().putInt("pushed_by", 0).commit();
			mPushCount.setVisibility(View.GONE);
			showList(ActionKey.LIST_PUSH_MSG, mPushAdapter);
			break;
		case R.id.msg_reply:
			mUserInfoShare.edit().putInt("reply_by", 0).commit();
			mReplyCount.setVisibility(View.GONE);
			showList(ActionKey.LIST_REPLY_MSG, mReplyAdapter);
			break;
		case R.id.msg_sys:
			TBSysListActivity.interActivity(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition skips the list's own header rows.
		Object item = parent.getItemAtPosition(position);
		// The row's type picks the screen: a conversation opens its sender's screen, and a push or
		// reply opens its topic. Any other row does nothing.
		if (item instanceof PersonMessageInfo) {
			TBPersonActivity.interActivity(this, ((PersonMessageInfo) item).getFrom_user());
		} else if (item instanceof PushInfo) {
			TBTopicActivity.interActivity(this, ((PushInfo) item).getTopic());
		} else if (item instanceof ReplyMessageInfo) {
			TBTopicActivity.interActivity(this, ((ReplyMessageInfo) item).getTopic());
		}
	}

	@Override
	public void onTBListRefresh() {

	}

	@Override
	public void onTBListLoadMore() {
		// 2 asks the conversations for their next page; the push and reply lists take no argument.
		TBActionManager.getInstance().run(sign, 2);
	}
}
