package me.branelia.main.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.branelia.R;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.main.register.activity.TBRegisterActivity;

/**
 * 描述:未登录时的首页，进入登录或注册
 */
public class TBMainActivity extends TBActivity implements View.OnClickListener {

	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBMainActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_main_main);
		// Reached on logout or an expired session: every other tracked screen, the caller included,
		// is closed once this one is the front one.
		TBApplicationContext.getInstance().clearFrontActivtiy();
		findViewById(R.id.main_login_btn).setOnClickListener(this);
		findViewById(R.id.main_register_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_login_btn:
			TBLoginActivity.interActivity(this);
			break;
		case R.id.main_register_btn:
			TBRegisterActivity.interActivity(this);
			break;
		default:
			break;
		}
	}
}
