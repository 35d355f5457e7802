/*
 * Shows a one-to-one message thread with another user, where the current user can send typed text
 * or voice clips recorded while a button is held. onCreate registers three named actions with the
 * shared action manager, bound to the partner's id, and then fetches the thread through MsgCall on
 * a background task. Pull-to-refresh repeats that fetch using a cursor taken from the first item
 * shown. While the activity is resumed, each push notification passes through timeHandler to
 * GetRefreshMsgList, which appends only the partner's new messages. The static mToUser and mMsgId
 * are shared by interActivity, both fetch callbacks and the delete dialog, and each outgoing
 * message is added to the list before its action runs.
 */
package me.branelia.center.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.center.action.TBMsgDeleteAction;
import me.branelia.center.action.TBSendMsgAction;
import me.branelia.center.action.TBTokenMsgAction;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.PersonInfo;
import me.branelia.core.model.PersonMessageLogInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBSoundUtil;
import me.branelia.push.JPushReceiver;
import me.branelia.util.OnPlayBtnListener;
import me.branelia.util.TBListViewListener;
import me.branelia.util.TBLog;
import me.branelia.waterfall.TBListView;

import org.json.JSONException;
import org.json.JSONObject;

public class TBPersonActivity extends TBActivity implements View.OnClickListener, TBListViewListener,
		TextWatcher, View.OnTouchListener, OnPlayBtnListener, JPushReceiver.EventHandler {

	/**
	 * Recording limit in seconds. The timer ticks once a second, so tick 91 makes the handler stop
	 * the recording and send the clip with a fixed duration of "90".
	 */
	private static final int RECORDTIME = 90;
	/**
	 * Static so that interActivity can hand the partner to the new instance without intent extras.
	 * onSaveInstanceState also stores it, and onCreate restores it from there.
	 */
	public static UserInfo mToUser;
	/**
	 * Conversation id from the latest fetch. Both fetch callbacks write it, and the delete dialog
	 * reads it. It is null until a fetch completes, which keeps delete disabled.
	 */
	public static String mMsgId;

	private ImageView back, mDelete, mSend;
	private TextView mTime;
	private Button mTypeBtn, mSoundBtn;
	private EditText mText;
	private TBListView mList;

	private TBPersonAdapter mAdapter;

	private PopupWindow mSoundWindow;
	private TimerTask mTask;
	private Timer mTimer;
	private TBSoundUtil mSoundUtil;

	/**
	 * Seconds elapsed in the current recording. The Timer thread increments it, and it is reset to
	 * 0 on release or when the limit is reached.
	 */
	private int mCount;

	/**
	 * Path of the clip being recorded, built at press time from the current millis so that each
	 * clip gets its own file.
	 */
	private String fileUrl;

	private long startTime = 0;
	private long endTime = 0;

	/**
	 * True after the handler has stopped and sent a clip at the limit, so the later release does
	 * not stop or send it again.
	 */
	private boolean isEndTime;
	/**
	 * True while GetRefreshMsgList is fetching. Push messages that arrive in that window are
	 * dropped rather than starting a second fetch.
	 */
	private boolean isRunnable;

	private MsgCall mMsgCall;

	/**
	 * Clears the previous conversation's id before starting, so delete cannot act on it. The new
	 * instance reads mToUser in onCreate.
	 */
	public static void interActivity(Context context, UserInfo to_user) {
		mMsgId = null;
		mToUser = to_user;
		Intent intent = new Intent(context, TBPersonActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_msg_list);
		MobclickAgent.onEvent(this, "message_personal");

		back = (ImageView) findViewById(R.id.back);
		mDelete = (ImageView) findViewById(R.id.person_msg_delete);
		mList = (TBListView) findViewById(R.id.list);
		// Only pull-to-refresh is enabled, and onTBListLoadMore does nothing.
		mList.setPullLoadEnable(false);
		mList.setPullRefreshEnable(true);

		mAdapter = new TBPersonAdapter(this, mList);

		mSend = (ImageView) findViewById(R.id.person_send_button);
		mTypeBtn = (Button) findViewById(R.id.person_send_type);
		mSoundBtn = (Button) findViewById(R.id.person_recoder_btn);

		mText = (EditText) findViewById(R.id.person_et_text);

		mSoundUtil = new TBSoundUtil();

		mTimer = new Timer();

		mDelete.setOnClickListener(this);
		mTypeBtn.setOnClickListener(this);
		mSoundBtn.setOnTouchListener(this);
		mText.addTextChangedListener(this);
		mList.setXListViewListener(this);
		mList.setAdapter(mAdapter);
		mSend.setOnClickListener(this);

		back.setOnClickListener(this);

		// The popup is built once and reused for every recording. Its mTime label is updated by
		// timeHandler.
		initmPopupWindowView();

		// These names are the keys that run() uses later. The send action is bound to mToUser as
		// it is at creation, or as saved when the activity is restored.
		if (savedInstanceState != null)
			mToUser = (UserInfo) savedInstanceState.getSerializable("user");
		TBActionManager.getInstance().add("send_msg",
				new TBSendMsgAction(this, mList, mAdapter, mToUser.get_id()));
		TBActionManager.getInstance().add("send_msg_sound_token", new TBTokenMsgAction(this));
		TBActionManager.getInstance().add("list_delete_msg",
				new TBMsgDeleteAction(this, mAdapter));
		// A single MsgCall is kept so that its first-load flag and page cursor persist across
		// pull-to-refresh calls.
		mMsgCall = new MsgCall();
		onTBListRefresh();
	}

	public void initmPopupWindowView() {
		View customView = getLayoutInflater().inflate(R.layout.bo_sound_dialog, null, false);
		mTime = (TextView) customView.findViewById(R.id.bo_sound_time);
		mSoundWindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.person_msg_delete:
			// Deletion is offered only after a fetch has supplied a conversation id.
			if (mMsgId != null && !"".equals(mMsgId)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.person_msg_delete);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TBActionManager.getInstance().run("list_delete_msg", mMsgId);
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
			}
			break;
		case R.id.person_send_button:
			String msg = mText.getText().toString();
			// Empty input is ignored. The field is cleared before the message is shown and sent.
			if(msg != null && !"".equals(msg)) {
				mText.setText("");
				
				PersonMessageLogInfo info = new PersonMessageLogInfo();
				info.setMessage(msg);
				UserInfo user = new UserInfo();
				user.setAvatar(mUser.getAvatar());
				user.set_id(mUser.get_id());
				// Timestamp in seconds with a fraction. For example, 1234567 ms becomes 1234.567.
				double time = System.currentTimeMillis() / 1000.00000000;
				info.setTs(time);
				info.setFrom_user(user);
				
				mAdapter.addMsg(info);
				mAdapter.notifyDataSetChanged();
				// Scrolls to the end so that the message just added is visible.
				mList.setSelection(mAdapter.getCount());
				
				// The text goes to the send action bound in onCreate. The two other arguments are
				// null.
				TBActionManager.getInstance().run("send_msg", msg, null, null);
			}
			break;
		case R.id.person_send_type:
			// The keyboard is hidden first. The button then toggles between the text field with
			// send and the hold-to-record button, and its icon shows the other mode.
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (mText.getVisibility() == View.GONE) {
				mText.setVisibility(View.VISIBLE);
				mSend.setVisibility(View.VISIBLE);
				mSoundBtn.setVisibility(View.GONE);
				mTypeBtn.setBackgroundResource(R.drawable.person_sound_btn);
			} else {
				mText.setVisibility(View.GONE);
				mSend.setVisibility(View.GONE);
				mSoundBtn.setVisibility(View.VISIBLE);
				mTypeBtn.setBackgroundResource(R.drawable.person_input_btn);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in the foreground, so onMessage fires only then.
		JPushReceiver.ehList.add(this); // 监听推送
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushReceiver.ehList.remove(this); // 去除监听
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", mToUser);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread when the activity ends. A cancelled Timer cannot be scheduled
		// again.
		mTimer.cancel();
	}

	@Override
	public void onTBListRefresh() {
		// On API 11 and later the task runs on the app's shared executor. Older versions use plain
		// execute.
		if (Build.VERSION.SDK_INT >= 11) {
			new TBAsyncTask(mMsgCall).executeOnExecutor(TBApplicationContext.EXECUTOR);
		} else {
			new TBAsyncTask(mMsgCall).execute();
		}
	}

	@Override
	public void onTBListLoadMore() {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// strip line breaks from the input
		for (int i = s.length(); i > 0; i--) {
			// The loop runs from the end so that a removal does not shift positions still to be
			// checked. replace re-enters afterTextChanged, which can shorten s below i, so the
			// guard yields "" then. For example, "a\nb" is checked at i=3 ('b'), then at i=2 ('\n'
			// is removed, leaving "ab").
			String ch = i <= s.length() ? s.subSequence(i - 1, i).toString() : "";
			if (ch.equals("\n")) {
				s.replace(i - 1, i, "");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each press gets a new file named by the current millis, and the directory is created
			// if it is missing.
			fileUrl = "/sdcard/branelia/audio/" + System.currentTimeMillis() + ".amr";
			File file = new File("/sdcard/branelia/audio");
			if (!file.exists()) {
				file.mkdirs();
			}
			mSoundBtn.setText(R.string.topic_sound_down);
			mSoundBtn.setTextColor(getResources().getColor(R.color.white));
			mSoundBtn.setBackgroundResource(R.drawable.person_sound_down);
			mSoundUtil.startRecording(fileUrl, null);
			startTime = System.currentTimeMillis();
			mSoundWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			mTask = new TimerTask() {
				@Override
				public void run() {
					mCount++;
					Message msg = timeHandler.obtainMessage();
					msg.what = 1;
					TBLog.info("msg.arg1 = " + mCount);
					msg.arg1 = mCount;
					timeHandler.sendMessage(msg);
				}
			};
			// The first tick comes after one second, then one every second. Each tick posts what=1
			// with the count to the main-thread handler.
			mTimer.schedule(mTask, 1000, 1000);

		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// isEndTime is set when the handler already stopped and sent a clip at the time limit.
			// In that case the release only clears the flag. A cancelled gesture stops the
			// recording like a release but sends nothing.
			if (!isEndTime) {
				mCount = 0;
				mTask.cancel();
				mTime.setText(getString(R.string.recoder_dura, 0));
				mSoundBtn.setText(R.string.topic_sound_up);
				mSoundBtn.setTextColor(getResources().getColor(R.color.topic_name_color));
				mSoundBtn.setBackgroundResource(R.drawable.person_et_bg);
				mSoundWindow.dismiss();
				mSoundUtil.stopRecording();
				endTime = System.currentTimeMillis();
				// Integer division happens before widening, so only whole seconds count. For
				// example, 1999 ms gives 1.0 and fails the > 1 test, so at least 2000 ms is
				// needed. 2500 ms gives 2.0, which is sent as "2.0".
				double soundTime = (endTime - startTime) / 1000;
				// A cancelled gesture neither sends nor shows a toast. A release that is too short
				// shows the toast.
				if (soundTime > 1 && event.getAction() == MotionEvent.ACTION_UP) {
					PersonMessageLogInfo info = new PersonMessageLogInfo();
					UserInfo user = new UserInfo();
					user.setAvatar(mUser.getAvatar());
					user.set_id(mUser.get_id());
					double time = System.currentTimeMillis() / 1000.00000000;
					info.setTs(time);
					info.setFrom_user(user);
					info.setSound(fileUrl);
					info.setSound_duration(String.valueOf(soundTime));
					mAdapter.addMsg(info);	
					mAdapter.notifyDataSetChanged();
					mList.setSelection(mAdapter.getCount());
					// Arguments are the duration string, the partner's id and the local file path.
					TBActionManager.getInstance().run("send_msg_sound_token",
							String.valueOf(soundTime),  mToUser.get_id(), fileUrl);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					TBPublicToast.makeText(R.string.bo_sound_time);
				}
				startTime = 0;
				endTime = 0;
			}
			// Cleared in every case so that the next gesture behaves normally.
			isEndTime = false;
		}
		return true;
	}

	/**
	 * Runs on the main thread. what=1 carries timer ticks from onTouch, and any other value is a
	 * push notification posted by onMessage.
	 */
	public Handler timeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// Ticks 1 to 90 only update the label. Tick 91 runs the same stop and send steps
				// as a release.
				if (msg.arg1 <= RECORDTIME) {
					mTime.setText(getString(R.string.recoder_dura, msg.arg1));
				} else {
					mCount = 0;
					mTask.cancel();
					mTime.setText(getString(R.string.recoder_dura, 0));
					mSoundBtn.setText(R.string.topic_sound_up);
					mSoundBtn.setTextColor(getResources().getColor(R.color.topic_name_color));
					mSoundBtn.setBackgroundResource(R.drawable.person_et_bg);
					mSoundWindow.dismiss();
					mSoundUtil.stopRecording();
					endTime = System.currentTimeMillis();
					
					
					PersonMessageLogInfo info = new PersonMessageLogInfo();
					UserInfo user = new UserInfo();
					user.setAvatar(mUser.getAvatar());
					user.set_id(mUser.get_id());
					double time = System.currentTimeMillis() / 1000.00000000;
					info.setTs(time);
					info.setFrom_user(user);
					info.setSound(fileUrl);
					// Fixed to match RECORDTIME, because the elapsed time is not measured here.
					info.setSound_duration("90");
					mAdapter.addMsg(info);
					mAdapter.notifyDataSetChanged();
					mList.setSelection(mAdapter.getCount());
					
					TBActionManager.getInstance().run("send_msg_sound_token",
							"90", mToUser.get_id(), fileUrl);
					
					startTime = 0;
					endTime = 0;
					isEndTime = true;
				}
			} else {
				// Skips a new fetch while one is already running. The push text in msg.obj is not
				// used.
				if(!isRunnable) {
					new TBAsyncTask(new GetRefreshMsgList()).execute();
				}
			}
		}
	};

	/**
	 * Loads the thread for the initial load and for pull-to-refresh. The first call always fetches
	 * with a null cursor. Later calls fetch only if a cursor was set from a non-empty list.
	 */
	class MsgCall implements TBCallBack {
		private boolean isFrist = true;
		private String page_cursor;

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				// If the first load left the list empty, later refreshes return null, and
				// onCallBackFinish just stops the refresh.
				if (isFrist || page_cursor != null) {
					String str = TBHttpClient.getinfo("get",
							String.format(TBHttpUrl.PERSON, mToUser.get_id()),
							new String[] { "page_cursor" }, new String[] { page_cursor });

					JSONObject json = new JSONObject(str);
					Gson gson = new Gson();
					// The "res" field of the response is parsed by Gson, and its message id
					// becomes the one the delete dialog uses.
					PersonInfo info = gson.fromJson(json.getString("res"), PersonInfo.class);
					mMsgId = info.getMsg().get_id();
					return info;
				}
			} catch (final TBException e) {
				// runOnUiThread posts the view updates to the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						mList.stopRefresh();
						TBPublicToast.makeText(e.getMsg());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackPrograss(Object... obj) {

		}

		@Override
		public void onCallBackFinish(Object obj) {
			mList.stopRefresh();
			if (obj != null) {
				PersonInfo result = (PersonInfo) obj;
				mAdapter.add(result.getRes().getList_res());
				
				if (mAdapter.getCount() > 0) {
					// The next cursor is the timestamp of the first item in the adapter, converted
					// to a string.
					page_cursor = mAdapter.getItem(0).getTs() + "";
				}
				mAdapter.notifyDataSetChanged();
				
				// Only the first load scrolls to the bottom, so paging through a refresh keeps the
				// position.
				if (isFrist) {
					mList.setSelection(mAdapter.getCount());
				}
			}
			isFrist = false;
		}
	}
	

	
	class GetRefreshMsgList implements TBCallBack {
		@Override
		public Object onCallBackStart(Object... obj) {
			isRunnable = true;
			try {
				String page_cursor = null;
				if(mAdapter.getCount() > 0) {
					// The cursor is the last item's timestamp plus 315360000 seconds (3650 days ×
					// 86400). For example, 1000.5 becomes "315361000.5".
					page_cursor = (mAdapter.getItem(mAdapter.getCount()-1).getTs() + 315360000)+"";
				}
				TBLog.error("page_cursor : " + page_cursor);
				String str = TBHttpClient.getinfo("get",
						String.format(TBHttpUrl.PERSON, mToUser.get_id()),
						new String[] { "page_cursor" }, new String[] { page_cursor });
				JSONObject json = new JSONObject(str);
				Gson gson = new Gson();
				PersonInfo info = gson.fromJson(json.getString("res"), PersonInfo.class);
				mMsgId = info.getMsg().get_id();
				return info;
			} catch (final TBException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						mList.stopRefresh();
						TBPublicToast.makeText(e.getMsg());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		public void onCallBackPrograss(Object... obj) {

		}
		@Override
		public void onCallBackFinish(Object obj) {
			isRunnable = false;

			if (obj != null) {
				PersonInfo result = (PersonInfo) obj;
				ArrayList<PersonMessageLogInfo> array = result.getRes().getList_res();
				ArrayList<PersonMessageLogInfo> incoming = new ArrayList<PersonMessageLogInfo>();
				if(array != null && array.size() > 0) {
					for(int i=0;i<array.size();i++) {
						// Keeps only messages from the partner, because the user's own messages
						// were already added locally when sent.
						if(!array.get(i).getFrom_user().get_id().equals(mUser.get_id())) {
							incoming.add(array.get(i));
						}
					}
				}
				
				// Finds the newest partner message already shown by scanning from the end.
				int index = -1;
				if(mAdapter.getCount() > 0) {
					for(int i=mAdapter.getCount()-1;i>=0;i--) {
						PersonMessageLogInfo info = mAdapter.getItem(i);
						if(!info.getFrom_user().get_id().equals(mUser.get_id())) {
							index = i;
							break;
						}
					}
				}
				TBLog.info("    index : " + index);
				// With no partner message shown yet, every incoming item is appended.
				if(index == -1) {
					mAdapter.addLast(incoming);
				} else if(incoming.size() > 0){
					// Items before the first one whose id matches the newest known incoming
					// message are added. That match and everything after it are skipped. With no
					// match, all of them are added. The batch is newest first, so addLast turns it.
					ArrayList<PersonMessageLogInfo> news = new ArrayList<PersonMessageLogInfo>();
					for(int i=0;i<incoming.size();i++) {
						if(incoming.get(i).get_id().equals(mAdapter.getItem(index).get_id())){
							break;
						}else {
							news.add(incoming.get(i));
						}
					}
					mAdapter.addLast(news);
				}
				
				mAdapter.notifyDataSetChanged();
			}
			// Scrolls to the end even when the fetch returned nothing.
			mList.setSelection(mAdapter.getCount());
		}
	}

	@Override
	public void onMessage(String message) {
		
		// Forwards the notification to timeHandler with what=2, so the refresh is started from the
		// main thread.
		Message msg = timeHandler.obtainMessage();
		msg.what = 2;
		msg.obj = message;
		timeHandler.sendMessage(msg);
		
	}

	@Override
	public void onPlay(View v) {
		
	}

	@Override
	public void onStop(View v) {
		
	}

}
