/*
 * Shows an account-and-password form for binding an account, and hands the two entered strings to
 * an action registered with the shared action manager under "bindaccount". onCreate registers the
 * action before any click can run it, and the done button runs it with the current field texts.
 * Tapping the background hides the soft keyboard, and back closes the screen.
 */
package me.branelia.setting.activity;

import android.app.Activity;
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
import me.branelia.core.TBApplicationContext;
import me.branelia.setting.action.TBBindAccountAction;

/**
 * 绑定帐号
 *
 */
public class TBBindAccountActivity extends Activity implements View.OnClickListener {
    private RelativeLayout layout;// 主界面

    private EditText et_account;// 帐号
    private EditText et_pas;// 密码

    private ImageView iv_back;
    private ImageView iv_down;

    /**
     * Starts this screen from the given activity with no extras, so nothing is prefilled from the
     * caller.
     */
    public static void interActivity(Activity context) {
        Intent intent = new Intent(context, TBBindAccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_bind_account);
        TBApplicationContext.getInstance().addActivity(this);
        layout = (RelativeLayout) findViewById(R.id.main_bind_account);
        et_account = (EditText) findViewById(R.id.account);
        et_pas = (EditText) findViewById(R.id.pas);

        iv_back = (ImageView) findViewById(R.id.back);
        iv_down = (ImageView) findViewById(R.id.down);

        layout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_down.setOnClickListener(this);

        // The key must match the one run in onClick, and registration happens in onCreate so the
        // action exists before the done button can be tapped.
        TBActionManager.getInstance().add("bindaccount",
                new TBBindAccountAction(this));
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_bind_account:
            // The root layout gets taps that land outside the fields; hiding the keyboard by
            // window token dismisses input without changing the field texts.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            break;
        case R.id.back:
            finish();
            break;
        case R.id.down:
            // Texts are passed raw, with no empty check here, in the order account then password.
            TBActionManager.getInstance().run("bindaccount",
                    et_account.getText().toString(),
                    et_pas.getText().toString());
            break;
        }
    }

}
