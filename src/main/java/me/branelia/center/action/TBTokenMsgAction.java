/*
 * Uploads a recorded sound file for a message in two steps. First run stores the sound time, reply
 * target and file path, and GetTokenAsync fetches an upload token from the model. When the token
 * arrives, onPostExecute opens the file and passes the stream, the token's amr auth and its file
 * name to TBUpFileUtil.doMsgSound. A run made while a token request is pending only shows a toast.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.Token;
import me.branelia.qiniu.branelia.TBUpFileUtil;
import me.branelia.setting.model.UpdateModel;

public class TBTokenMsgAction extends TBAction {

	private boolean isRunning=false;
	public static String soundTime;
	public static String replyTo;
	private UpdateModel model;
	private Activity activity;
	private String fileName;//获取语音文件的路径
	
	public TBTokenMsgAction(Activity activity) {
		super(activity);
		model=new UpdateModel();
		this.activity=activity;
	}

	@Override
	public void run(Object... args) {
		if(isRunning){
			TBPublicToast.makeText(R.string.up_load);
		}else{
            isRunning=true;
            // args must hold three Strings in this order: time, reply target, file path. The
            // public static fields are overwritten on each accepted run.
            soundTime = (String) args[0];
            replyTo = (String) args[1];
			fileName=(String) args[2];
			if (Build.VERSION.SDK_INT >= 11) {
	            new GetTokenAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
	        } else {
	            new GetTokenAsync().execute();
	        }
		}
	}
	
	class GetTokenAsync extends AsyncTask<String, String, Token> {
		@Override
		protected Token doInBackground(String... params) {
			Token token=null;
			try {
				token=model.getToken();
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleMsg(activity, e,true);
                        // When the token request fails, soundTime is reset to the empty string,
                        // while replyTo and fileName keep their values.
                        soundTime="";
					}
				});
			}
			return token;
		}
		
		@Override
		protected void onPostExecute(Token result) {
			super.onPostExecute(result);

            isRunning=false;
	
		if(result!=null){
            // fileName is read only when the token arrives. A run call made before then is
            // refused above, so it cannot change which file gets uploaded.
            File file = new File(fileName);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            TBUpFileUtil.doMsgSound(result.getAmr().getAuth(), fis, result.getAmr().getFilename());
			}
		}
	}
}
