/*
 * Uploads a picture for the topic being composed in TBTopicAddActivity: run stores the file path
 * and starts GetTokenAsync, which fetches an upload token through UpdateModel off the UI thread.
 * onPostExecute then uploads the file on a new thread with the token's jpg auth and filename,
 * passing this action as the listener. When the upload reports back through upFile, the value is
 * put in TBTopicAddActivity.image and loadImage is sent to its handler. A missing token ends in an
 * addError message.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.Token;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.setting.model.UpdateModel;
import me.branelia.util.OnUpLoadFileListener;

public class TBTokenImageAction extends TBAction implements OnUpLoadFileListener {

	private String filePath;
	private boolean isRunning = false;
	private UpdateModel model = new UpdateModel();
	private Activity activity;

	public TBTokenImageAction(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void run(Object... vals) {

		// While isRunning is set, a second run only shows the up_load toast and starts nothing.
		if (isRunning) {
			TBPublicToast.makeText(R.string.up_load);
		} else {
			filePath = (String) vals[0];
			// executeOnExecutor exists from API 11 on; older devices fall back to execute.
			if (Build.VERSION.SDK_INT >= 11) {
				new GetTokenAsync().executeOnExecutor(TBActionManager.executor);
			} else {
				new GetTokenAsync().execute();
			}
		}

	}

	/**
	 * 获取上传token后上传图片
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
				// doInBackground runs off the UI thread, so the addError message is sent through
				// runOnUiThread.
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
		protected void onPostExecute(final Token result) {
			super.onPostExecute(result);
			isRunning = false;
			if (result != null) {
				// If TBTopicAddActivity.isAdd is false when the token arrives, no upload starts
				// and no message is sent.
				if (TBTopicAddActivity.isAdd) {
					new Thread() {
						public void run() {
							TBUpImageUtil.upLoadImage(filePath, result.getJpg().getAuth(), result
									.getJpg().getFilename(), TBTokenImageAction.this);
						};
					}.start();
				}
			} else {
				TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.addError);
			}
		}
	}

	@Override
	public void upFile(Object... vals) {
		// The image value is stored before loadImage is sent, so the handler reads it.
		TBTopicAddActivity.image = (String) vals[0];
		TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.loadImage);
	}
}
