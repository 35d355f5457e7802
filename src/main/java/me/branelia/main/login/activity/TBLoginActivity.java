/*
 * Login screen that fills the account and password fields from the user_info preferences. It
 * registers a LoginAction under the key login and gives it a progress dialog. The login button
 * hides the keyboard, saves the typed account, removes any saved password and runs the action with
 * both fields. Tapping the background hides the keyboard, and the back button closes the screen.
 */
package me.branelia.main.login.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBActivity;
import me.branelia.main.login.action.LoginAction;

public class TBLoginActivity extends TBActivity implements View.OnClickListener
{

	private RelativeLayout layout;
	private EditText et_account;
	private EditText et_pas;
	private ImageView bt_login;
	private ImageView back;
	private ProgressDialog mLoadDialog;
	
	/**
	 * Starts this screen from any Context, with no extras.
	 */
	public static void interActivity(Context context) {
		Intent intent = new Intent(context, TBLoginActivity.class);
		context.startActivity(intent);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tb_main_login);
	    MobclickAgent.onEvent(this, "login");
	    layout = (RelativeLayout) findViewById(R.id.main_login);
	    et_account = (EditText) findViewById(R.id.login_account_name);
	    et_pas = (EditText) findViewById(R.id.login_pas);
	    bt_login = (ImageView) findViewById(R.id.login_btn);
	    back = (ImageView) findViewById(R.id.back);
	    mLoadDialog = new ProgressDialog(this);
	    mLoadDialog.setMessage(getString(R.string.load));
	    // A non-cancelable dialog is not dismissed by the back button.
	    mLoadDialog.setCancelable(false);
	    
	    et_account.setText(mUserInfoShare.getString("account", ""));
	    // Falls back to an empty string when the key is missing, as it is after a login tap
	    // removes it.
	    et_pas.setText(mUserInfoShare.getString("password", ""));
	    
	    layout.setOnClickListener(this);
	    back.setOnClickListener(this);
	    bt_login.setOnClickListener(this);
	    // Must be registered before a click calls run with the same key.
	    TBActionManager.getInstance().add("login", new LoginAction(this, mLoadDialog));
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.main_login:
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				break;
			case R.id.login_btn:
				// imm was declared in the main_login case; all cases share one scope, so here it
				// is only reassigned.
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mUserInfoShare.edit().putString("account", et_account.getText().toString()).commit();
				// Only the account is kept for the next visit; the password entry is removed
				// before the login runs.
				mUserInfoShare.edit().remove("password").commit();
				TBActionManager.getInstance().run("login", et_account.getText().toString(), et_pas.getText().toString());
				break;
		}
	}
}
