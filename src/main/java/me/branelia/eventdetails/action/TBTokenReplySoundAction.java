/*
 * Uploads the recorded reply audio: run saves soundTime and replyTo from vals[0] and vals[1] into
 * static fields, then, only while TBTopicAddActivity.isAdd is set, fetches an upload token off the
 * UI thread. With a token, the fixed amr file under /sdcard/branelia/audio is opened and handed to
 * TBUpImageUtil.doTopicReplySound with the token's amr auth and filename.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.Token;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.setting.model.UpdateModel;

public class TBTokenReplySoundAction extends TBAction {

	private boolean isRunning = false;
	private UpdateModel model = new UpdateModel();
	private Activity activity;

	/**
	 * Static so other classes read them; TBTopicReplyAction clears both once its send finishes.
	 */
	public static String soundTime;
	public static String replyTo;

	public TBTokenReplySoundAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... vals) {
		if (isRunning) {
			TBPublicToast.makeText(R.string.up_load);
		} else {
			// Both values are stored before the isAdd check, so they stay set even when no fetch
			// starts.
			soundTime = (String) vals[0];
			replyTo = (String) vals[1];
			if (TBTopicAddActivity.isAdd) {
				if (Build.VERSION.SDK_INT >= 11) {
					new GetTokenAsync().executeOnExecutor(TBActionManager.executor);
				} else {
					new GetTokenAsync().execute();
				}
			}
		}

	}

	/**
	 * 获取上传token后上传回复语音
	 * 
	 *
	 */
	class GetTokenAsync extends AsyncTask<String, String, Token> {

		@Override
		protected Token doInBackground(String... params) {
			Token token = null;
			try {
				token = model.getToken();
			} catch (final TBException exception) {
				// On failure the server message is toasted and both static values are cleared on
				// the UI thread; onPostExecute then gets null and does nothing more.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBPublicToast.makeText(exception.getMsg());
						soundTime = "";
						replyTo = "";
					}
				});
			}
			return token;
		}

		@Override
		protected void onPostExecute(Token result) {
			super.onPostExecute(result);
			isRunning = false;
			if (result != null) {
				final File file = new File("/sdcard/branelia/audio/branelia.amr");
				// If the file is missing, the stack trace is printed and fis is passed on as null.
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				TBUpImageUtil.doTopicReplySound(result.getAmr().getAuth(), fis, result.getAmr()
						.getFilename());
			}
		}
	}

}
