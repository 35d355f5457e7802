package me.branelia.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.umeng.analytics.MobclickAgent;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import me.branelia.BuildConfig;
import me.branelia.R;
import me.branelia.core.model.MsgCount;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBFileNameUtil;

/**
 * Base of the screens: the stored user, the "user_info.xml" preferences and a load dialog are ready
 * before a subclass's onCreate body runs. Screens are tracked in TBApplicationContext.
 */
public class TBActivity extends Activity {
	protected UserInfo mUser;
	protected SharedPreferences mUserInfoShare;
	protected ProgressDialog mLoadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TBApplicationContext.getInstance().addActivity(this);
		mUser = TBSqlite.getInstance().getUser();
		mUserInfoShare = getSharedPreferences("user_info.xml", MODE_PRIVATE);
		mLoadDialog = new ProgressDialog(this);
		mLoadDialog.setMessage(getString(R.string.load));
		mLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelLoadDialog();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mLoadDialog != null && mLoadDialog.isShowing())
			mLoadDialog.dismiss();
		TBApplicationContext.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Closes the load dialog; also runs when the user cancels it. Subclasses stop their pending
	 * work here.
	 */
	public void cancelLoadDialog() {
		if (mLoadDialog != null && mLoadDialog.isShowing())
			mLoadDialog.dismiss();
	}

	/**
	 * Path of the picked image: the camera (request 1) wrote to fileName; a gallery pick is resolved
	 * through MediaStore, or copied into the image folder when it has no file path. Null if none.
	 */
	public String getFilePath(String fileName, int requestCode, Intent data) {
		if (requestCode == 1)
			return fileName;
		Uri uri = data == null ? null : data.getData();
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		try {
			Cursor c = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					path = c.getString(0);
				c.close();
			}
			if (path == null) {
				path = TBFileNameUtil.getImageDocument() + System.currentTimeMillis() + ".jpg";
				InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(path);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				in.close();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return path;
	}

	/**
	 * Stores the unread counters under "pushed_by", "reply_by", "system" and "person".
	 */
	public void updateMsg(MsgCount msg) {
		if (msg == null)
			return;
		mUserInfoShare.edit().putInt("pushed_by", msg.getPushed_by())
				.putInt("reply_by", msg.getReply_by()).putInt("system", msg.getSystem())
				.putInt("person", msg.getPerson()).commit();
	}

	public void initUmeng() {
		MobclickAgent.setDebugMode(BuildConfig.DEBUG);
		// crashes are logged by TBExceptionHandler
		MobclickAgent.setCatchUncaughtExceptions(false);
	}
}
