/*
 * Groups a Branelia and a Weibo, either of which may be null. UserInfo's initialize() and
 * clearInfo() put a new empty instance into user_thirdpart_info rather than null.
 */
package me.branelia.core.model;

import java.io.Serializable;

/**
 * Wraps one Branelia object; UserInfo reaches it through getThirdpart_info().
 */
public class ThirdPartInfo implements Serializable {
    public Branelia getBranelia() {
        return branelia;
    }

    public void setBranelia(Branelia branelia) {
        this.branelia = branelia;
    }

    private Branelia branelia;
    private Weibo weibo;

    public Weibo getWeibo() {
        return weibo;
    }

    public void setWeibo(Weibo weibo) {
        this.weibo = weibo;
    }
}
