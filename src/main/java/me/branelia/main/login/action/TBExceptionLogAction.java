package me.branelia.main.login.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.TBExceptionModel;
import me.branelia.main.login.model.ExceptionLogModel;
import me.branelia.util.TBFileNameUtil;

/**
 * Sends the exception stored in the log file, then overwrites the file after a send completes
 * without TBException.
 */
public class TBExceptionLogAction extends TBAction {

	private ExceptionLogModel model;

	private boolean isRunning;

	private Activity activity;

	private TBExceptionModel mException;

	public TBExceptionLogAction(Activity mContext) {
		super(mContext);
		this.model = new ExceptionLogModel();
		this.isRunning = false;
		this.activity = mContext;
	}

	@Override
	public void run(Object... args) {
		if (isRunning) {
		} else {
			File tempFile = new File(TBFileNameUtil.getLogFile());
			FileInputStream is;
			// Any failure here, such as a missing file or malformed JSON, is swallowed and nothing
			// is sent.
			try {
				is = new FileInputStream(tempFile);
				// Reads byte by byte until read() returns -1 at end of file.
				int ch = is.read();
				String text = "";
				while (ch != -1) {
					text += (char) ch;
					ch = is.read();
				}
				is.close();
				// An empty file, or a log with no message, sends nothing.
				if (!"".equals(text)) {
					Gson gson = new Gson();
					mException = gson.fromJson(text, TBExceptionModel.class);
					if (mException.getMessage() != null
							&& !"".equals(mException.getMessage())) {
						isRunning = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new SendLogAsync().executeOnExecutor(
									TBApplicationContext.EXECUTOR,
									new String[] {});
						} else {
							new SendLogAsync().execute(new String[] {});
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	class SendLogAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			Boolean flag = null;
			try {
				flag = model.sendLog(mException);
			} catch (TBException e) {
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isRunning = false;
			// result is non-null only when sendLog returned without throwing.
			if (result != null) {
				File tempFile = new File(TBFileNameUtil.getLogFile());
				FileOutputStream fos;
				try {
					// Opening without append truncates the file.
					fos = new FileOutputStream(tempFile);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
