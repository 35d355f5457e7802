package me.branelia.core.model;

import java.io.Serializable;

/**
 * Holds a single account string, reached through ThirdPartInfo.getBranelia().
 */
public class Branelia implements Serializable {
    public String getUser_account() {
        return user_account;
    }

    public void setUser_account(String user_account) {
        this.user_account = user_account;
    }

    private String user_account;
}
