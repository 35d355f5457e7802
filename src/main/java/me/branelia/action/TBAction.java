/*
 * Abstract action that TBActionManager runs by name with loose arguments; handleMsg gives every
 * subclass one shared error response.
 */
package me.branelia.action;

import android.app.Activity;

import cn.jpush.android.api.JPushInterface;

import java.io.Serializable;

import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.TBSqlite;
import me.branelia.main.login.activity.TBMainActivity;

public abstract class TBAction implements Serializable {

    public TBAction(Activity mActivity) {
    }

    public abstract void run(Object... obj);

    public void handleMsg(Activity mActivity, TBException e, boolean isToast) {
        // Code 4 logs the user out: it clears stored login and all registered actions, resets the
        // push alias, then reopens the main screen; other codes toast only if isToast is set.
        if (4 == e.getCode()) {
            TBSqlite.getInstance().exitLogin();
            TBActionManager.getInstance().clear();
            JPushInterface.setAliasAndTags(mActivity, "", null);
            TBMainActivity.interActivity(mActivity);
        } else if (isToast) {
            TBPublicToast.makeText(e.getMsg());
        }
    }
}
