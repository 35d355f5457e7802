/*
 * Holds a page of entries three wrappers deep: res is a UserRes, whose res is a UserResList, whose
 * list_res holds ListRes items. Each ListRes links a user and a follow_user as UserInfo objects
 * with their ids, a timestamp and an each_other flag. The outer class also carries page_cursor,
 * read_mark_ts and an integer status, and getList_res() reaches the items in one call.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UserList implements Serializable {
    public UserRes getRes() {
        return res;
    }

    public void setRes(UserRes res) {
        this.res = res;
    }

    private  UserRes res;

    public class UserResList implements Serializable {
        /**
         * list_res has package-private access, so other classes in me.branelia.core.model can read it
         * without the getter. The same holds for res in UserRes.
         */
        ArrayList<ListRes> list_res;

        public ArrayList<ListRes> getList_res() {
            return list_res;
        }

        public void setList_res(ArrayList<ListRes> list_res) {
            this.list_res = list_res;
        }
    }

    public class UserRes implements Serializable {
        UserResList res;

        public UserResList getRes() {
            return res;
        }

        public void setRes(UserResList res) {
            this.res = res;
        }
    }

    private String page_cursor;
    private String read_mark_ts;
    /**
     * status is an int here, while every other class in this package that has a status stores it
     * as a String; read_mark_ts is likewise a String rather than the Double used by PushMsgList
     * and ReplyMsgList.
     */
    private int status;

    public class ListRes implements Serializable {
        /**
         * each_other is a boxed Boolean, so it is null when absent, and unboxing it in a condition
         * then throws NullPointerException.
         */
        private Boolean each_other;
        private String _id;
        private String user_id;

        public UserInfo getFollow_user() {
            return follow_user;
        }

        public void setFollow_user(UserInfo follow_user) {
            this.follow_user = follow_user;
        }

        private UserInfo follow_user;
        private String follow_user_id;
        private String ts;
        private UserInfo user;

        public Boolean getEach_other() {
            return each_other;
        }

        public void setEach_other(Boolean each_other) {
            this.each_other = each_other;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }


        public String getFollow_user_id() {
            return follow_user_id;
        }

        public void setFollow_user_id(String follow_user_id) {
            this.follow_user_id = follow_user_id;
        }

        public String getTs() {
            return ts;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }

        public UserInfo getUser() {
            return user;
        }

        public void setUser(UserInfo user) {
            this.user = user;
        }

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

    }
    /**
     * Reads res.res.list_res through the package-private fields and gives the same result as
     * getRes().getRes().getList_res(). It throws NullPointerException when res or the inner res is
     * null, and returns null when the list itself was never set.
     */
    public ArrayList<ListRes> getList_res() {
        return res.res.list_res;
    }

    public String getPage_cursor() {
        return page_cursor;
    }

    public void setPage_cursor(String page_cursor) {
        this.page_cursor = page_cursor;
    }

    public String getRead_mark_ts() {
        return read_mark_ts;
    }

    public void setRead_mark_ts(String read_mark_ts) {
        this.read_mark_ts = read_mark_ts;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
