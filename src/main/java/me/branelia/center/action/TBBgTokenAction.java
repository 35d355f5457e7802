/*
 * Sets the user's background image in two stages. First a background task fetches an upload Token
 * from UpdateModel. Then onPostExecute passes the file, the token's jpg auth and its filename to
 * TBUpImageUtil, with this object as the listener. When the upload reports back through upFile,
 * the returned name is appended to TBHttpUrl.QINIU_URL and stored in UserInfo.background, and the
 * "bg_to_server" action is run. isRunning covers only the token fetch, not the upload.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.Token;
import me.branelia.core.model.UserInfo;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.setting.model.UpdateModel;
import me.branelia.util.OnUpLoadFileListener;

public class TBBgTokenAction extends TBAction implements OnUpLoadFileListener{
	private UpdateModel model;
	private boolean isRunning;
	private Activity activity;
	/**
	 * Path taken from obj[0] in run and read in onPostExecute once the token arrives. A run during
	 * a pending fetch is ignored, so that run cannot replace it.
	 */
	private String file;

	public TBBgTokenAction(Activity act) {
		super(act);
		model = new UpdateModel();
		isRunning = false;
		activity = act;
	}

	@Override
	public void run(final Object... obj) {
		if(!isRunning){
			isRunning = true;
			
		 // obj[0] must be a String holding the local file path.
		 file = (String) obj[0];
		if (Build.VERSION.SDK_INT >= 11) {
			new GetTokenAsync().executeOnExecutor(TBActionManager.executor,
					new String[] {});
		} else {
			new GetTokenAsync().execute(new String[] {});
		}
		}
	}

	class GetTokenAsync extends AsyncTask<String, String, Token> {

		@Override
		protected Token doInBackground(String... params) {
			Token result = null;
			try {
				result = model.getToken();
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(Token result) {

			super.onPostExecute(result);
			// Reset before the upload starts, so a new token fetch can begin while the upload is
			// still running.
			isRunning=false;
			// A null token means getToken threw and the error was already toasted, so no upload is
			// attempted.
			if(result!=null){
				TBUpImageUtil.upLoadImage(file,result.getJpg().getAuth(),result.getJpg().getFilename(),TBBgTokenAction.this);
			}
			
		}
	}

	@Override
	public void upFile(Object... obj) {
		// obj[0] is the name reported by the upload; for example, "abc.jpg" gives QINIU_URL
		// followed directly by "abc.jpg".
		UserInfo.background=TBHttpUrl.QINIU_URL+obj[0];
		TBActionManager.getInstance().run("bg_to_server");
	}

}
