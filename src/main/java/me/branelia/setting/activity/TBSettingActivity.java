/*
 * Settings screen with three push checkboxes backed by the shared user preferences, plus links to
 * the profile, cache clearing and about screens. It also checks for an app update and handles
 * logout. Each checkbox change is written to preferences at once under its key; when the screen is
 * destroyed with a user still logged in, PushCall sends the praise and reply flags to the server
 * in the background. Logout clears the user, local login data, queued actions and the push alias,
 * then returns to the main screen.
 */
package me.branelia.setting.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.main.login.activity.TBMainActivity;
import me.branelia.main.register.activity.TBSetUserActivity;

public class TBSettingActivity extends TBActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ImageView back;
	private View mPerson, mAbout, mClearCache;
	private CheckBox mPushPraiseBox, mReplyBox, mPraiseBox;
	private Button mExit;
	private TextView mUpdateText;

	/**
	 * Starts this screen from the given activity with a plain intent that carries no extras.
	 */
	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBSettingActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_setting);
		MobclickAgent.onEvent(this, "settings");
		initView();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateCheckConfig(false);
		initUmeng();
		// With the automatic popup off, the update result reaches the user only through
		// mUpdateText, set by the listener below.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.update(this);
		// Status 0 shows the update prompt; any other status blanks the text.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // a new version is available
					mUpdateText.setText("点击更新新版本");
					break;
				default:
					mUpdateText.setText("");
					break;
				}
			}
		});
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		mPerson = findViewById(R.id.set_person_layout);
		mPushPraiseBox = (CheckBox) findViewById(R.id.set_push_praise_box);
		mReplyBox = (CheckBox) findViewById(R.id.set_reply_box);
		mPraiseBox = (CheckBox) findViewById(R.id.set_praise_box);
		mClearCache = findViewById(R.id.set_clear_cache_layout);
		mAbout = findViewById(R.id.set_about_layout);
		mUpdateText = (TextView) findViewById(R.id.set_update_text);
		mExit = (Button) findViewById(R.id.set_exit_btn);
		// Each box starts checked when its key is absent; these keys must match the ones written
		// in onCheckedChanged and read in PushCall.
		mPushPraiseBox.setChecked(mUserInfoShare.getBoolean("push_praise", true));
		mReplyBox.setChecked(mUserInfoShare.getBoolean("push_reply", true));
		mPraiseBox.setChecked(mUserInfoShare.getBoolean("push_voice", true));

		back.setOnClickListener(this);
		mPerson.setOnClickListener(this);
		mClearCache.setOnClickListener(this);
		mAbout.setOnClickListener(this);
		mExit.setOnClickListener(this);
		// Listeners are attached after setChecked, so restoring the saved states does not trigger
		// writes back to preferences.
		mPushPraiseBox.setOnCheckedChangeListener(this);
		mReplyBox.setOnCheckedChangeListener(this);
		mPraiseBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes this activity from the application's tracked list as well as finishing it.
		TBApplicationContext.getInstance().removeActivity(this);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The back arrow only finishes; unlike onBackPressed it does not call removeActivity.
			finish();
			break;
		case R.id.set_person_layout:
			TBSetUserActivity.interActivity(TBSettingActivity.this, 1);
			break;
		case R.id.set_clear_cache_layout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.set_clear_cache_none);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cache clearing runs on a worker thread, and the success toast is posted back
					// to the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							TBApplicationContext.getInstance().getFileFether().getImageCache().clearCaches();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TBPublicToast.makeText(R.string.set_clear_cache_success);
								}
							});
						}
					}).start();
					// The dialog closes right away, without waiting for the clear to finish.
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		case R.id.set_about_layout:
			TBAboutBraneliaActivity.interActivity(this);
			break;
		case R.id.set_exit_btn:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getString(R.string.sure_logout));
			builder1.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Logout runs only after the user confirms.
					logout();
				}
			});
			builder1.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder1.create().show();
			break;
		default:
			break;
		}
	}

	private void logout() {
		MobclickAgent.onEvent(this, "logout");
		// Nulling mUser also stops onDestroy from sending push settings for this user.
		mUser = null;
		TBSqlite.getInstance().exitLogin();
		TBActionManager.getInstance().clear();
		// An empty alias with null tags clears this device's push alias.
		JPushInterface.setAliasAndTags(this, "", null);
		TBMainActivity.interActivity(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each box maps to its own preference key; mPraiseBox uses push_voice.
		switch (buttonView.getId()) {
		case R.id.set_reply_box:
			updateBox("push_reply", isChecked);
			break;
		case R.id.set_push_praise_box:
			updateBox("push_praise", isChecked);
			break;
		case R.id.set_praise_box:
			updateBox("push_voice", isChecked);
			break;
		default:
			break;
		}
	}

	private void updateBox(String switch_name, boolean checkState) {
		// commit() writes synchronously, so the value is stored before PushCall reads it from
		// preferences.
		mUserInfoShare.edit().putBoolean(switch_name, checkState).commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Push settings are sent only while a user is logged in. On API 11 and later the task runs
		// on the app's EXECUTOR; below that, plain execute() is used.
		if (mUser != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				new TBAsyncTask(new PushCall()).executeOnExecutor(TBApplicationContext.EXECUTOR);
			} else {
				new TBAsyncTask(new PushCall()).execute();
			}
		}
	}

	/**
	 * Sends push_praise and push_reply as the server options push_for_push and push_for_reply;
	 * push_voice is not sent.
	 */
	class PushCall implements TBCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			// Returns the raw response string, or null when the request throws a TBException.
			String s = null;
			try {
				s = TBHttpClient.postinfo("put", TBHttpUrl.UPDATE,
						new String[]{ "options.push_for_push", "options.push_for_reply"
						}, new Object[]{ mUserInfoShare.getBoolean("push_praise", true), mUserInfoShare.getBoolean("push_reply", true)
						});
			} catch (TBException e) {
				// The error message is posted to the UI thread because the toast must be shown
				// there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return s;
		}

		@Override
		public void onCallBackPrograss(Object... obj) {
		}

		@Override
		public void onCallBackFinish(Object obj) {

		}

	}
}
