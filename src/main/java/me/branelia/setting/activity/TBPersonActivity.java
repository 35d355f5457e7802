/*
 * Edits the user's profile: nickname, sex, signature and avatar. Initial values come from the
 * static UserInfo fields, or from the saved state bundle when the activity is recreated. Two
 * dialogs, one for the image source and one for sex, share the single click handler with the
 * screen's own views. A camera or gallery result is decoded, shown rounded in the avatar view and
 * its path handed to the "upavatar" action, while the done button checks the nickname and runs
 * "updateset" with nickname, sex code and signature. Both text fields strip newlines as they
 * change.
 */
package me.branelia.setting.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import java.io.File;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.UserInfo;
import me.branelia.main.login.action.TBAvatarAction;
import me.branelia.main.register.action.UpAvatarAction;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.setting.action.TBUpdateAction;
import me.branelia.util.TBFileNameUtil;
import me.branelia.util.TBBitmap;

/**
 * 个人资料
 * 
 */
public class TBPersonActivity extends TBActivity implements View.OnClickListener,
		TextWatcher {

	/**
	 * Request codes for startActivityForResult; onActivityResult passes the returned code to
	 * getFilePath so the path is resolved for the right source.
	 */
	public static final int PHOTO = 0;
	private static final int CAMERA = 1;

	private ImageView back;
	private RelativeLayout layout;

	private ImageView mDown;

	private ImageView mAvatar;
	private RelativeLayout mAvatarLayout;

	private Dialog dialog;
	private EditText mNickName;
	private EditText mSign;
	private TextView mSex;

	private Dialog sexDialog;
	/**
	 * Path the camera is told to write to; it is saved and restored with the instance state
	 * because the result can reach a recreated instance.
	 */
	private String fileName;

	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBPersonActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_person_layout);

		TBApplicationContext.getInstance().addActivity(this);

		layout = (RelativeLayout) findViewById(R.id.person_main);
		back = (ImageView) findViewById(R.id.back);
		mDown = (ImageView) findViewById(R.id.set_ok);
		mAvatar = (ImageView) findViewById(R.id.set_avatar);
		mAvatarLayout = (RelativeLayout) findViewById(R.id.set_person_avatar);

		mNickName = (EditText) findViewById(R.id.set_nickname);
		mSex = (TextView) findViewById(R.id.set_sex);

		mSign = (EditText) findViewById(R.id.set_sign);

		// Both dialogs are built once here and then only shown or cancelled from onClick.
		initSexDialog();
		initDialog();

		// When recreated, the user saved in onSaveInstanceState is re-applied through initialize
		// before the avatar is loaded from UserInfo; sex, sign and the pending camera fileName are
		// read back too.
		if (savedInstanceState != null) {
			UserInfo user = (UserInfo) savedInstanceState
					.getSerializable("user");

			user.initialize();
			TBApplicationContext.mRoundFetcher.loadImage(
					UserInfo.user_avatar, mAvatar);

			String sex = savedInstanceState.getString("sex");
			mSex.setText(sex);

			String sign = savedInstanceState.getString("sign");
			mSign.setText(sign);

			fileName = savedInstanceState.getString("fileName");
		} else {
			mNickName.setText(UserInfo.user_nickname);
			// Puts the cursor after the last character of the prefilled nickname.
			mNickName.setSelection(mNickName.getText().length());
			TBApplicationContext.mRoundFetcher.loadImage(
					UserInfo.user_avatar, mAvatar);
			// Any gender other than "m", including a missing user_others or a null gender, is
			// shown as woman.
			if (UserInfo.user_others != null
					&& UserInfo.user_others.getGender() != null
					&& UserInfo.user_others.getGender().equals("m")) {
				mSex.setText(R.string.sex_man);
			} else {
				mSex.setText(R.string.sex_woman);
			}

			mSign.setText(UserInfo.user_user_description);
		}

		mNickName.addTextChangedListener(this);
		mSign.addTextChangedListener(this);

		back.setOnClickListener(this);

		mDown.setOnClickListener(this);
		mAvatarLayout.setOnClickListener(this);
		mSex.setOnClickListener(this);

		// These keys are what onClick and onActivityResult later run by name.
		TBActionManager.getInstance()
				.add("upavatar", new UpAvatarAction(this, mAvatar));
		TBActionManager.getInstance().add("updateset",
				new TBUpdateAction(this));
		// Action : up_avatar_model
		TBActionManager.getInstance().add("up_avatar_model",
				new TBAvatarAction(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serializing the user lets the restore branch in onCreate rebuild the static profile.
		outState.putSerializable("user", UserInfo.transToUser());

		String nickname = mNickName.getText().toString();
		String sex = mSex.getText().toString();
		String sign = mSign.getText().toString();

		outState.putSerializable("sex", sex);
		outState.putString("sign", sign);
		outState.putString("nickname", nickname);

		outState.putString("fileName", fileName);
	}

	private void initDialog() {
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.image_option);

		Button camera = (Button) dialog.findViewById(R.id.image_camera);
		Button photo = (Button) dialog.findViewById(R.id.image_photo);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	private void initSexDialog() {
		sexDialog = new Dialog(this, R.style.dialog);
		sexDialog.setContentView(R.layout.sex_option);

		Button man = (Button) sexDialog.findViewById(R.id.sex_man_btn);
		Button woman = (Button) sexDialog.findViewById(R.id.sex_woman_btn);
		Button cancel = (Button) sexDialog.findViewById(R.id.cancel);

		man.setOnClickListener(this);
		woman.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set_ok:

			String nickname = mNickName.getText().toString();

			// The label text is mapped back to a code: if it equals the sex_man string it becomes
			// "m", any other text becomes "f".
			String sex = mSex.getText().toString();
			if (sex.equals(this.getString(R.string.sex_man)))
				sex = "m";
			else
				sex = "f";

			String sign = mSign.getText().toString();

			// An empty nickname blocks the update and shows a prompt; an empty signature is still
			// sent.
			if (nickname != null && !"".equals(nickname)) {
				if (sign == null) {
					sign = "";
				}

				TBActionManager.getInstance().run("updateset", nickname, sex,
						sign);
			} else {

				TBPublicToast.makeText(R.string.register_input_name);

			}
			break;
		case R.id.person_main:

			InputMethodManager imm = (InputMethodManager) getSystemService(TBPersonActivity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.set_person_avatar:
			dialog.show();
			break;
		case R.id.image_camera:
			dialog.cancel();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The name is the image folder plus the current time in milliseconds plus ".jpg", so
			// each capture gets its own file; it is stored in the field because the camera returns
			// no path.
			fileName = TBFileNameUtil.getImageDocument() + System.currentTimeMillis() + ".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(fileName)));
			startActivityForResult(intent, CAMERA);
			break;
		case R.id.image_photo:
			dialog.cancel();
			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, PHOTO);
			break;

		case R.id.set_sex:
			sexDialog.show();
			break;

		case R.id.sex_man_btn:
			mSex.setText(R.string.sex_man);
			sexDialog.cancel();
			break;

		case R.id.sex_woman_btn:
			mSex.setText(R.string.sex_woman);
			sexDialog.cancel();
			break;

		// Both dialogs use the same cancel id, so both are cancelled; cancelling the one not
		// showing has no effect.
		case R.id.cancel:
			dialog.cancel();
			sexDialog.cancel();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing; if the image can't be decoded a toast is shown and
		// nothing is uploaded.
		if (resultCode == RESULT_OK) {
			String path = getFilePath(fileName, requestCode, data);
			Bitmap newbitmap = TBUpImageUtil.getImageView(path);
			if (newbitmap == null) {
				TBPublicToast.makeText(R.string.image_error);
				return;
			}
			mAvatar.setImageBitmap(TBBitmap.getRoundBitmap(newbitmap));
			newbitmap.recycle();

			TBActionManager.getInstance().run("upavatar", path);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// Walks from the end backwards so removing a character doesn't shift the positions still
		// to check; for "a\nb", i=3 keeps "b", i=2 removes the newline giving "ab", and i=1 keeps
		// "a".
		for (int i = s.length(); i > 0; i--) {

			if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
				s.replace(i - 1, i, "");
			}

		}
	}

}
