/*
 * Represents one message item: its _id, the sending user as a UserInfo, the message text, an
 * update timestamp kept as a string, and an integer unread count. PersonMsgList holds a list of
 * these, and PersonInfo holds one under msg.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class PersonMessageInfo implements Serializable {
    private String _id;
    private UserInfo from_user;
    private String update_ts;
    private String message;
    /**
     * unread reads 0 when it is never set.
     */
    private int unread;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public UserInfo getFrom_user() {
        return from_user;
    }

    public void setFrom_user(UserInfo from_user) {
        this.from_user = from_user;
    }

    public String getUpdate_ts() {
        return update_ts;
    }

    public void setUpdate_ts(String update_ts) {
        this.update_ts = update_ts;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
