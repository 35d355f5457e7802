/*
 * Groups integer message counters that other model classes, including UserInfo, carry next to
 * their main data. Three counters, pushed_by, reply_by and system, each have a paired string
 * timestamp; followed_by, global_old and person have none. Unset counters read as 0 and unset
 * timestamps as null.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class MsgCount implements Serializable {
    public int getFollowed_by() {
        return followed_by;
    }

    public void setFollowed_by(int followed_by) {
        this.followed_by = followed_by;
    }

    /**
     * Counters are primitive ints, so a missing value cannot be told apart from a real 0.
     */
    private int followed_by;
    private int global_old;
    private int person;
    private int pushed_by;
    /**
     * Timestamps are stored as strings and nothing here parses them, so comparing or ordering them
     * is left to callers.
     */
    private String pushed_by_ts;
    private int reply_by;
    private String reply_by_ts;
    private int system;
    private String system_ts;

    public int getGlobal_old() {
        return global_old;
    }

    public void setGlobal_old(int global_old) {
        this.global_old = global_old;
    }

    public int getPerson() {
        return person;
    }

    public void setPerson(int person) {
        this.person = person;
    }

    public int getPushed_by() {
        return pushed_by;
    }

    public void setPushed_by(int pushed_by) {
        this.pushed_by = pushed_by;
    }

    public String getPushed_by_ts() {
        return pushed_by_ts;
    }

    public void setPushed_by_ts(String pushed_by_ts) {
        this.pushed_by_ts = pushed_by_ts;
    }

    public int getReply_by() {
        return reply_by;
    }

    public void setReply_by(int reply_by) {
        this.reply_by = reply_by;
    }

    public String getReply_by_ts() {
        return reply_by_ts;
    }

    public void setReply_by_ts(String reply_by_ts) {
        this.reply_by_ts = reply_by_ts;
    }

    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public String getSystem_ts() {
        return system_ts;
    }

    public void setSystem_ts(String system_ts) {
        this.system_ts = system_ts;
    }
}
