/*
 * Uploads a chosen avatar in steps. run() keeps the local file path and fetches an upload Token in
 * the background. onPostExecute then passes the path and the token's jpg auth and filename to
 * TBUpImageUtil with this object as listener. upFile, the listener callback, writes the full URL
 * into UserInfo._avatar and runs the "up_avatar_model" action, so that action must be registered
 * before an upload finishes.
 */
package me.branelia.main.register.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import me.branelia.R;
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

public class UpAvatarAction extends TBAction implements OnUpLoadFileListener{

	private UpdateModel model = new UpdateModel();
	
	private String fileUrl;
	
	private boolean isRunning = false;
	
	private Activity activity;
	
	public UpAvatarAction(Activity context,ImageView iv_avatar) {
		super(context);
		this.activity = context;
	}

	@Override
	public void run(Object... args) {
		// A second call while the token request is pending only shows the up_load toast.
		if(isRunning){
			TBPublicToast.makeText(R.string.up_load);
			return;
		}else{
			isRunning = true;
			fileUrl = (String) args[0];
			if (Build.VERSION.SDK_INT >= 11) {
				new GetTokenAsync().executeOnExecutor(TBActionManager.executor, new String[]{});
			}else{
				new GetTokenAsync().execute(new String[]{});
			}
		}
	}

	
	@Override
	public void upFile(Object... args) {
		// The stored avatar is QINIU_URL with args[0] appended; for a name "a.jpg" it becomes
		// QINIU_URL + "a.jpg".
		UserInfo._avatar = TBHttpUrl.QINIU_URL + args[0];
		TBActionManager.getInstance().run("up_avatar_model");
	}


	class GetTokenAsync extends AsyncTask<String, String, Token>{

		@Override
		protected Token doInBackground(String... arg0) {
			Token token = null;
			try {
				token = model.getToken();
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TBPublicToast.makeText(e.getMsg());
					}
				});
			}
			
			return token;
		}

		@Override
		protected void onPostExecute(Token result) {
			super.onPostExecute(result);
			// The flag clears as soon as the token reply arrives, before the image upload itself
			// runs.
			isRunning = false;
			if(result !=null){
				TBUpImageUtil.upLoadImage(fileUrl,
						result.getJpg().getAuth(),
						result.getJpg().getFilename(),UpAvatarAction.this);
			}else{
				TBPublicToast.makeText(R.string.server_error);
			}
		}
		
	}
	
}
