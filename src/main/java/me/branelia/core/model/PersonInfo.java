/*
 * Holds one response page built from a MsgCount of counters, a single PersonMessageInfo under msg,
 * a page cursor, a status string, and an inner Res that carries a list of PersonMessageLogInfo
 * entries. The list is reached through getRes().getList_res(), and res is null when it was never
 * set.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonInfo implements Serializable {

    private MsgCount message_info;
    private PersonMessageInfo msg;
    private String page_cursor;
    private Res res;
    private String status;

    public Res getRes() {
        return res;
    }

    public void setRes(Res res) {
        this.res = res;
    }

    public String getPage_cursor() {
        return page_cursor;
    }

    public void setPage_cursor(String page_cursor) {
        this.page_cursor = page_cursor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public MsgCount getMessage_info() {
        return message_info;
    }

    public void setMessage_info(MsgCount message_info) {
        this.message_info = message_info;
    }

    public PersonMessageInfo getMsg() {
        return msg;
    }

    public void setMsg(PersonMessageInfo msg) {
        this.msg = msg;
    }

    /**
     * Res is a non-static inner class, so each instance belongs to an enclosing PersonInfo and is
     * serialized with it.
     */
    public class Res implements Serializable {
        private ArrayList<PersonMessageLogInfo> list_res;

        public ArrayList<PersonMessageLogInfo> getList_res() {
            return list_res;
        }

        public void setList_res(ArrayList<PersonMessageLogInfo> list_res) {
            this.list_res = list_res;
        }
    }
}
