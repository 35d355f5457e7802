/*
 * Shows the registration form and registers a RegisterAction under the key "register" with the
 * shared action manager. The submit image runs that action with the account name and both password
 * fields, but only once the protocol checkbox is ticked; otherwise a toast asks the user to read
 * the protocol. Other taps close the screen, hide the keyboard when the background layout is
 * touched, or open the protocol page.
 */
package me.branelia.main.register.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBActivity;
import me.branelia.core.TBPublicToast;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.main.register.action.RegisterAction;

public class TBRegisterActivity extends TBActivity implements
        View.OnClickListener
{
    /**
     * Static launcher that starts this screen from the given activity without any extras.
     */
    public static void interActivity(Activity context)
    {
        Intent requestIntent = new Intent(context, TBRegisterActivity.class);
        context.startActivity(requestIntent);
    }

    private EditText et_account, et_pas, et_pas_two;
    private RelativeLayout layout;
    private CheckBox cb_protocol;
    private TextView tv_protocol;
    private ImageView iv_back, iv_down;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tb_main_register);

        layout = (RelativeLayout) findViewById(R.id.main_register);

        et_account = (EditText) findViewById(R.id.register_account_name);
        et_pas = (EditText) findViewById(R.id.register_pas);
        et_pas_two = (EditText) findViewById(R.id.register_pas_two);
        cb_protocol = (CheckBox) findViewById(R.id.register_checkbox);
        iv_back = (ImageView) findViewById(R.id.back);
        iv_down = (ImageView) findViewById(R.id.register_down);
        tv_protocol = (TextView) findViewById(R.id.register_protocol);

        tv_protocol.setOnClickListener(this);
        layout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_down.setOnClickListener(this);

        // Each creation adds a new action bound to this activity under the same key that the
        // submit branch of onClick later runs.
        TBActionManager.getInstance().add("register",
                new RegisterAction(this));
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.back:
                finish();
                break;
            case R.id.main_register:
                // Touching the root layout outside the fields hides the soft keyboard using the
                // window token of the tapped view.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.register_protocol:
                // Opens the protocol page with its URL and title string; the last argument is
                // passed as null.
                TBProtocalActivity.interActivity(this, TBHttpUrl.PROTOCOL,
                        R.string.protocal, null);
                break;
            case R.id.register_down:
                // The texts are passed as raw strings in the order account, password, repeated
                // password; this activity does no checking of them itself.
                if (cb_protocol.isChecked())
                    TBActionManager.getInstance().run("register",
                            et_account.getText().toString(),
                            et_pas.getText().toString(),
                            et_pas_two.getText().toString());
                else
                    TBPublicToast.makeText(R.string.register_read_protocol);
                break;
        }
    }
}
