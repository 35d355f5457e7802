/*
 * Lets the user set a nickname and an avatar. Choosing a picture from the camera or gallery runs
 * ImageCall in the background to produce a rotated local file, whose path goes into mAvatarUrl. On
 * confirm, an empty or remote avatar goes straight to UpdateUserCall; a local path first has
 * AvatarTokenModel fetch an upload token, then upLoadAvatar sends the file, and its success
 * callback runs UpdateUserCall with the new remote URL. After the update the screen opens
 * TBEvenNewActivity when the static mSign is 0 and finishes otherwise.
 */
package me.branelia.main.register.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import me.branelia.R;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.Token;
import me.branelia.core.model.Others;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.qiniu.auth.JSONObjectRet;
import me.branelia.qiniu.io.IO;
import me.branelia.qiniu.io.PutExtra;
import me.branelia.qiniu.utils.InputStreamAt;
import me.branelia.util.TBFileNameUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人信息
 * 
 */
public class TBSetUserActivity extends TBActivity implements OnClickListener
{

	/**
	 * mSign is static so it can be set before the activity exists; back, onBackPressed and the end
	 * of the update all read it.
	 */
	public static void interActivity(Activity context, int sign)
	{
		mSign = sign;
		Intent requestIntent = new Intent(context, TBSetUserActivity.class);
		context.startActivity(requestIntent);
	}

	private ImageView back, mAvatar, mDown;
	private EditText mNickName;
	private RelativeLayout mAvatarLayout;
	private Dialog dialog;
	/**
	 * Request codes for startActivityForResult, passed on to getFilePath together with the result.
	 */
	private final static int CAMERA = 1; // 相机
	public final static int PHOTO = 0; // 相册

	/**
	 * The key returned by an upload is appended to this base to form the public avatar URL.
	 */
	private static String requestdomain = "http://avatars.example/";

	/**
	 * Kept in onSaveInstanceState so the path survives if the activity is recreated while the
	 * camera app is open.
	 */
	private String fileName; // 照相保存图片时的文件名

	/**
	 * Holds either a remote URL containing "http" or a local file path; the confirm branch chooses
	 * between a direct update and an upload by this.
	 */
	private String mAvatarUrl; // 头像地址或本地图片路径
	/**
	 * Static, so it guards against overlapping uploads across instances; it is reset on both
	 * upload success and failure.
	 */
	private static boolean uploading = false;
	private AvatarTokenModel mAvatarToken;
	private UpdateUserCall mUpdateUser;
	private static int mSign;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_person_layout);

		back = (ImageView) findViewById(R.id.back);
		mDown = (ImageView) findViewById(R.id.set_ok);
		mAvatar = (ImageView) findViewById(R.id.set_avatar);
		mAvatarLayout = (RelativeLayout) findViewById(R.id.set_person_avatar);
		mNickName = (EditText) findViewById(R.id.set_nickname);

		initDialog();

		if (savedInstanceState != null)
		{
			mUser = (UserInfo) savedInstanceState.getSerializable("user");
			fileName = savedInstanceState.getString("fileName");
		}

		// Requires mUser and mUser.getOthers() to be non-null at this point.
		mNickName.setText(mUser.getNickname());
		mNickName.setSelection(mNickName.getText().length());
		mAvatarUrl = mUser.getOthers().getLarge_avatar();
		if (!TextUtils.isEmpty(mAvatarUrl))
		{
			// For a stored URL u the image is loaded from u + AVATAR_FORMAT, the same form that is
			// sent as the avatar.
			TBApplicationContext
					.getInstance()
					.getFileFether()
					.loadImage(
							mAvatarUrl + TBHttpUrl.AVATAR_FORMAT,
							mAvatar);
		}
		else
			mAvatar.setImageResource(R.drawable.bg_avatar);

		back.setOnClickListener(this);
		mDown.setOnClickListener(this);
		mAvatarLayout.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", mUser);
		String nickName = mNickName.getText().toString();
		outState.putString("nickname", nickName);
		outState.putString("fileName", fileName);
		return;
	}

	private void initDialog()
	{
		// Built once and reused; its camera and photo buttons route back into this activity's
		// onClick.
		dialog = new Dialog(TBSetUserActivity.this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.image_option);
		Button camera = (Button) dialog.findViewById(R.id.image_camera);
		Button photo = (Button) dialog.findViewById(R.id.image_photo);
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
	}

	/**
	 * 关闭Dialog
	 */
	@Override
	public void cancelLoadDialog()
	{
		// Clearing the flags suppresses toasts, the upload step and the database write of tasks
		// already started; UpdateUserCall still navigates away when it finishes.
		super.cancelLoadDialog();
		if (mUpdateUser != null)
			mUpdateUser.setExecute(false);
		if (mAvatarToken != null)
			mAvatarToken.setExecute(false);
	}

	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.back:
			if (mSign == 0)
				TBEvenNewActivity.interActivity(this);
			else
				finish();
			break;
		case R.id.set_person_avatar:
			dialog.show();
			break;
		case R.id.person_main:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.set_ok:
			String name = mNickName.getText().toString();
			// A whitespace-only nickname passes this check.
			if (name == null || "".equals(name))
			{
				TBPublicToast.makeText(R.string.register_input_name);
				return;
			}
			if (!mLoadDialog.isShowing())
				mLoadDialog.show();
			// A remote avatar needs no upload, so the profile is updated directly. The avatar is
			// the URL plus AVATAR_FORMAT and the large avatar is the bare URL. Without any avatar
			// only the nickname is sent (empty values are left out of the request).
			if (TextUtils.isEmpty(mAvatarUrl) || mAvatarUrl.contains("http"))
			{
				String avatar = TextUtils.isEmpty(mAvatarUrl) ? "" : mAvatarUrl + TBHttpUrl.AVATAR_FORMAT;
				mUpdateUser = new UpdateUserCall();
				// From API 11 the task runs on the shared executor; older versions use the default
				// execute.
				if (Build.VERSION.SDK_INT >= 11)
					new TBAsyncTask(mUpdateUser).executeOnExecutor(
							TBApplicationContext.EXECUTOR, name, avatar, mAvatarUrl);
				else
					new TBAsyncTask(mUpdateUser).execute(name, avatar, mAvatarUrl);
				break;
			}
			// mUpdateUser is created now so that the upload's success callback can run it after
			// the token fetch and the upload finish.
			mAvatarToken = new AvatarTokenModel();
			mUpdateUser = new UpdateUserCall();
			if (Build.VERSION.SDK_INT >= 11)
				new TBAsyncTask(mAvatarToken)
						.executeOnExecutor(TBApplicationContext.EXECUTOR);
			else
				new TBAsyncTask(mAvatarToken).execute();
			break;

		case R.id.image_camera:
			dialog.cancel();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The current time in milliseconds gives each capture its own file name, such as the
			// image directory followed by the millisecond count and ".jpg".
			fileName = TBFileNameUtil.getImageDocument() + System.currentTimeMillis() + ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
			startActivityForResult(intent, CAMERA);
			break;

		case R.id.image_photo:
			dialog.cancel();
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PHOTO);
			break;
		}
	}

	protected void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		// Cancelled picks and captures are ignored and leave the current avatar unchanged.
		if (resultCode == Activity.RESULT_OK) // 判断是否选择照片成功!
		{
			String fileurl = getFilePath(fileName, requestCode, data);
			if (fileurl == null || "".equals(fileurl))
			{
				TBPublicToast.makeText(R.string.image_error);
				return;
			}

			// The image is processed with the default execute, not the shared executor used by the
			// other tasks.
			new TBAsyncTask(new ImageCall()).execute(fileurl);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (mSign == 0)
			TBEvenNewActivity.interActivity(this);
		else
			finish();
	}

	/**
	 * Returns at once while another upload is running; filename is the storage key taken from the
	 * token response.
	 */
	public void upLoadAvatar(String uptoken, final String filename)
	{
		if (uploading)
			return;
		uploading = true;
		PutExtra extra = new PutExtra();
		extra.checkCrc = 1;
		extra.params.put("x:arg", "value");
		File file = new File(mAvatarUrl);
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		InputStreamAt isa = InputStreamAt.fromInputStream(this, fis);
		IO.put(uptoken, filename, isa, extra, new JSONObjectRet()
		{
			@Override
			public void onSuccess(JSONObject resp)
			{
				uploading = false;
				// Example: with key "a.jpg" the avatar URL becomes requestdomain + "a.jpg", and
				// the update then sends that plus AVATAR_FORMAT as the avatar and the bare URL as
				// the large avatar.
				mAvatarUrl = requestdomain + filename;
				if (Build.VERSION.SDK_INT >= 11)
					new TBAsyncTask(mUpdateUser).executeOnExecutor(
							TBApplicationContext.EXECUTOR, mNickName.getText()
									.toString(), mAvatarUrl
									+ TBHttpUrl.AVATAR_FORMAT, mAvatarUrl);
				else
					new TBAsyncTask(mUpdateUser).execute(mNickName.getText()
							.toString(), mAvatarUrl + TBHttpUrl.AVATAR_FORMAT,
							mAvatarUrl);
			}

			@Override
			public void onFailure(Exception ex)
			{
				uploading = false;
				// A failed upload only closes the loading dialog and shows no message.
				if (mLoadDialog.isShowing())
					mLoadDialog.cancel();
			}
		});
	}

	/**
	 * Fetches the upload token with a POST to GETTOKEN and, when the fetch has not been cancelled,
	 * starts the upload from the UI-thread finish callback.
	 */
	class AvatarTokenModel implements TBCallBack
	{

		private boolean isExecute = true;

		public void setExecute(boolean isExecute)
		{
			this.isExecute = isExecute;
		}

		@Override
		public void onCallBackPrograss(Object... obj)
		{
		}

		@Override
		public Object onCallBackStart(Object... obj)
		{
			Token model = null;
			try
			{
				String info = TBHttpClient.postinfo("post", TBHttpUrl.GETTOKEN);
				Gson gson = new Gson();
				JSONObject js = new JSONObject(info);
				// The response JSON carries the token as a string under "res", which Gson maps to
				// Token.
				model = gson.fromJson(js.getString("res"), Token.class);
			} catch (final TBException e)
			{
				// A TBException shows its message and closes the dialog on the UI thread; a
				// JSONException leaves model null, so the finish callback shows the fixed failure
				// toast.
				if (isExecute)
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							TBPublicToast.makeText(e.getMsg());
							if (mLoadDialog.isShowing())
								mLoadDialog.cancel();
						}
					});
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return model;
		}

		public void onCallBackFinish(Object obj)
		{
			if (isExecute)
			{
				if (obj != null)
				{
					Token mToken = (Token) obj;
					// The jpg entry supplies both the upload auth and the key the file is stored
					// under.
					upLoadAvatar(mToken.getJpg().getAuth(), mToken.getJpg()
							.getFilename());
					return;
				}
				TBPublicToast.makeText("七牛TOKEN失败");
			}
		}
	}

	/**
	 * Rotates the chosen image in the background and, on the UI thread, shows the resulting file
	 * and stores its path as the avatar.
	 */
	class ImageCall implements TBCallBack
	{
		public void onCallBackPrograss(Object... obj)
		{
		}

		@Override
		public Object onCallBackStart(Object... obj)
		{
			return IO.rotaingImageView((String) obj[0],
					getApplicationContext(), 0);
		}

		@SuppressWarnings("unchecked")
		public void onCallBackFinish(Object obj)
		{
			if (obj != null)
			{
				// The result is read as a map whose "file" entry is the processed image; if that
				// file is missing, mAvatarUrl is cleared so confirm sends only the nickname.
				File file = (File) ((HashMap<String, Object>) obj).get("file");
				if (file.exists())
				{
					mAvatarUrl = file.getPath();
					mAvatar.setImageURI(Uri.fromFile(file));
				}
				else
					mAvatarUrl = null;
			}
			else
			{
				TBPublicToast.makeText(R.string.image_size_error);
			}
		}
	}

	/**
	 * Sends the profile update with arguments in the order nickname, avatar, large avatar, and
	 * mirrors them into mUser when the request returns data.
	 */
	class UpdateUserCall implements TBCallBack
	{
		private boolean isExecute = true;

		public void setExecute(boolean isExecute)
		{
			this.isExecute = isExecute;
		}

		@Override
		public void onCallBackPrograss(Object... obj)
		{
		}

		@Override
		public Object onCallBackStart(Object... obj)
		{
			String info = null;
			try
			{
				info = TBHttpClient.postinfo("put", TBHttpUrl.UPDATE,
						new String[] { "nickname", "avatar",
								"others.large_avatar" }, new Object[] { obj[0],
								obj[1], obj[2] });
				if (info != null)
				{
					// Others is created when missing so the large avatar can be stored on it.
					if (mUser.getOthers() == null)
					{
						Others other = new Others();
						mUser.setOthers(other);
					}
					mUser.setNickname((String) obj[0]);
					mUser.setAvatar((String) obj[1]);
					mUser.getOthers().setLarge_avatar((String) obj[2]);
				}
			} catch (final TBException e)
			{
				if (isExecute)
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							TBPublicToast.makeText(e.getMsg());
						}
					});
				// A failed request returns null so the finish callback skips the database write.
				info = null;
			}
			return info;
		}

		@Override
		public void onCallBackFinish(Object obj)
		{
			if (isExecute && obj != null)
			{
				// The local copy is written only when the request succeeded and was not cancelled.
				TBSqlite.getInstance().updateUser(mUser, 1);
			}

			// Navigation happens whether or not the update succeeded or was cancelled.
			if (mSign == 0)
			{
				TBEvenNewActivity.interActivity(TBSetUserActivity.this);
			} else
				finish();
		}
	}
}
