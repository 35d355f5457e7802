/*
 * Shows the profile form reached after registering, with nickname, sex, sign and avatar. Tapping
 * the avatar opens a camera-or-gallery dialog, and onActivityResult previews the image rounded and
 * hands its path to the "registerupavatar" action, whose upload ends in "up_avatar_model". The
 * save button checks the fields and sends them to "updateset", which opens the event category
 * screen on success; back opens it directly. Form text, the camera file name and the shared
 * UserInfo are saved across recreation, and a TextWatcher strips newlines from nickname and sign.
 */
package me.branelia.main.register.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.main.login.action.TBAvatarAction;
import me.branelia.main.register.action.RegisterDownAction;
import me.branelia.main.register.action.UpAvatarAction;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.util.TBFileNameUtil;
import me.branelia.util.TBBitmap;

public class TBRegisterDownActivity extends TBActivity implements View.OnClickListener,TextWatcher{
	
	/**
	 * These are request codes for startActivityForResult, and onActivityResult passes them to
	 * getFilePath to tell a camera shot from a gallery pick.
	 */
	private static final int CAMERA = 1;
	public static final int PHOTO = 0;

	private ImageView back,mDown,mAvatar;
	private RelativeLayout mAvatarLayout,layout;
	private EditText mNickName,mSign;
	private TextView mSex;

	private Dialog dialog,sexDialog;
	
	/**
	 * The path the camera writes to is kept in the saved state, because the result may arrive
	 * after the activity has been recreated.
	 */
	private String fileName;
	
	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBRegisterDownActivity.class);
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
		
		initSexDialog();
		initDialog();
		
		// On recreation the saved user is reapplied to the static UserInfo fields and the form
		// text is restored. Only on a fresh start is the nickname prefilled from UserInfo, with
		// the cursor placed at its end.
		if(savedInstanceState != null){
			UserInfo user = (UserInfo) savedInstanceState.getSerializable("user");
			user.initialize();
			mSex.setText(savedInstanceState.getString("sex"));
			mSign.setText(savedInstanceState.getString("sign"));
			fileName = savedInstanceState.getString("fileName");
		}else{
			mNickName.setText(UserInfo.user_nickname);
			mNickName.setSelection(mNickName.getText().length());
		}
		
		mNickName.addTextChangedListener(this);
		mSign.addTextChangedListener(this);
		
		back.setOnClickListener(this);
		mDown.setOnClickListener(this);
		mAvatarLayout.setOnClickListener(this);
		mSex.setOnClickListener(this);
		
		
		// run() is later called with these three keys, here and in UpAvatarAction. Registering
		// them in onCreate is what lets those calls reach an action.
		TBActionManager.getInstance().add("registerupavatar", new UpAvatarAction(this,mAvatar));//上传头像
		
		TBActionManager.getInstance().add("updateset", new RegisterDownAction(this));//更新模型类
		TBActionManager.getInstance().add("up_avatar_model", new TBAvatarAction(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", UserInfo.transToUser());
		String nickname = mNickName.getText().toString();
		String sex = mSex.getText().toString();
		String sign = mSign.getText().toString();
		// sex is a String, so the getString read in onCreate gets it back.
		outState.putSerializable("sex", sex);
		outState.putString("sign", sign);
		outState.putString("nickname", nickname);
		outState.putString("fileName", fileName);
	}
	
	/**
	 * 选择头像对话框
	 */
	private void initDialog(){
		dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(R.layout.image_option);
		
		Button camera = (Button) dialog.findViewById(R.id.image_camera);
		Button photo = (Button) dialog.findViewById(R.id.image_photo);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
	}
	
	
	/**
	 * 性别
	 */
	private void initSexDialog(){
		sexDialog = new Dialog(this,R.style.dialog);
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
		switch(v.getId()){
		case R.id.set_ok:
			String nickname = mNickName.getText().toString();
			String sex = mSex.getText().toString();
			String sign = mSign.getText().toString();
			// Any text other than the male label, including an untouched field, is sent as f.
			if(sex.equals(getString(R.string.sex_man))){
				sex = "m";
			} else {
				sex = "f";
			}
			// An empty nickname stops the save with a toast; an empty sign is still sent.
			if(nickname == null || "".equals(nickname)){
				TBPublicToast.makeText(R.string.register_input_name);
				return;
			}
			if(sign == null){
				sign = "";
			}
			
			TBActionManager.getInstance().run("updateset",nickname,sex,sign);

			break;			
		case R.id.back:
			TBEvenCateActivity.interActivity(TBRegisterDownActivity.this);
			break;
		case R.id.set_person_avatar:
			dialog.show();
			break;
		// Both dialogs use the same cancel id, so either cancel button closes both.
		case R.id.cancel:
			dialog.cancel();
			sexDialog.cancel();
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
		case R.id.image_camera:
			dialog.cancel();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The name is the image directory plus the current time in milliseconds, for example
			// dir + "12345" + ".jpg".
			fileName = TBFileNameUtil.getImageDocument() + System.currentTimeMillis() + ".jpg";
		 	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName))); 
			startActivityForResult(intent, CAMERA);
			break;
		case R.id.image_photo:
			dialog.cancel();
			Intent intent2 =new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent2, PHOTO);
			break;
		case R.id.person_main:
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;	
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, and an unreadable image shows image_error and stops before
		// any upload.
		if(resultCode == RESULT_OK){
			String path = getFilePath(fileName, requestCode, data);
			Bitmap newbitmap = TBUpImageUtil.getImageView(path);
			if(newbitmap == null){
				TBPublicToast.makeText(R.string.image_error);
				return;
			}
			// The preview is set from getRoundBitmap before newbitmap is recycled. The upload is
			// given the file path, not the bitmap.
			mAvatar.setImageBitmap(TBBitmap.getRoundBitmap(newbitmap));
			newbitmap.recycle();
			TBActionManager.getInstance().run("registerupavatar",path);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Walks from the end and removes each newline. Editing s here calls this watcher again,
		// and that nested call can strip earlier newlines first, so the length check skips indexes
		// past the new end. For "ab\n\n": i=4 removes index 3, the nested call removes index 2,
		// and back in the outer loop i=3 exceeds length 2 and is skipped.
		for(int i = s.length(); i > 0; i--){
            if(i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n"))
                 s.replace(i - 1, i, "");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
