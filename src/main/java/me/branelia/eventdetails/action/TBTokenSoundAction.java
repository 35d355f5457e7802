/*
 * Uploads the recorded topic audio: when not running and TBTopicAddActivity.isAdd is set, run
 * starts GetTokenAsync to fetch an upload token through UpdateModel off the UI thread. With a
 * token, onPostExecute opens the fixed amr file under /sdcard/branelia/audio and passes it to
 * TBUpImageUtil.doBoSound with the token's amr auth and filename. Without one, addError goes to
 * the TBTopicAddActivity handler.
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

public class TBTokenSoundAction extends TBAction {

	private boolean isRunning = false;
	private UpdateModel model = new UpdateModel();
	private Activity activity;

	public TBTokenSoundAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... vals) {
		// A call while isRunning is set only shows the up_load toast.
		if (isRunning) {
			TBPublicToast.makeText(R.string.up_load);
		} else {
			// run reads no arguments; the audio always comes from the same path.
			if(TBTopicAddActivity.isAdd){
				if (Build.VERSION.SDK_INT >= 11) {
					new GetTokenAsync().executeOnExecutor(TBActionManager.executor);
				} else {
					new GetTokenAsync().execute();
				}
			}
		}

	}

	/**
	 * 获取上传token后上传语音
	 * 
	 */
	class GetTokenAsync extends AsyncTask<String, String, Token> {

		@Override
		protected Token doInBackground(String... params) {
			Token token = null;
			try {
				token = model.getToken();
			} catch (final TBException exception) {
				// The addError message is sent through runOnUiThread because this runs off the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.addError);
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
				// A missing file prints its stack trace and leaves fis null for doBoSound.
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				TBUpImageUtil.doBoSound(result.getAmr().getAuth(), fis, result.getAmr().getFilename());
			} else {
				TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.addError);
			}
		}
	}

}
