/*
 * Shows four push-notification switches (follow, push, reply, system) set from
 * UserInfo.user_others and saves them when the screen is left. A stored value of 1 unchecks a box,
 * and any other value leaves the layout's initial state. Leaving by the back icon or the system
 * back key runs "update_push" with each box encoded as "0" for checked and "1" for unchecked, then
 * finishes.
 */
package me.branelia.setting.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.model.Others;
import me.branelia.core.model.UserInfo;
import me.branelia.setting.action.TBPushManagerAction;

/**
 * 推送管理
 *
 */
public class TBPushManagerActivity extends Activity implements View.OnClickListener {

    private CheckBox follow;
    private CheckBox push;
    private CheckBox reply;
    private CheckBox system;

    private ImageView back;

    public static void interActivity(Activity context) {
        Intent intent = new Intent(context, TBPushManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_push_layout);

        TBApplicationContext.getInstance().addActivity(this);

        back = (ImageView) findViewById(R.id.back);
        follow = (CheckBox) findViewById(R.id.set_follow_box);
        push = (CheckBox) findViewById(R.id.set_push_box);
        reply = (CheckBox) findViewById(R.id.set_reply_box);
        system = (CheckBox) findViewById(R.id.set_system_box);

        // With no user_others, all boxes keep their layout state.
        Others other = UserInfo.user_others;
        if (other != null) {
            if (other.getFollow_for_push() == 1) {
                follow.setChecked(false);
            }
            if (other.getPush_for_push() == 1) {
                push.setChecked(false);
            }
            if (other.getReply_for_push() == 1) {
                reply.setChecked(false);
            }
            if (other.getSystem_for_push() == 1) {
                system.setChecked(false);
            }
        }

        TBActionManager.getInstance().add("update_push",
                new TBPushManagerAction(this));

        back.setOnClickListener(this);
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
    public void onBackPressed() {
        // Sending the system back key through onClick saves the settings on both exits, instead of
        // finishing without running the action.
        onClick(back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // Arguments go in the order follow, push, reply, system; for example only reply
            // unchecked gives "0", "0", "1", "0".
            TBActionManager.getInstance().run("update_push",
                    follow.isChecked() ? "0" : "1",
                    push.isChecked() ? "0" : "1", reply.isChecked() ? "0"
                            : "1", system.isChecked() ? "0" : "1");
            finish();
            break;

        }
    }

}
