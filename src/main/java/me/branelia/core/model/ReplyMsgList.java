/*
 * Holds one page of ReplyMessageInfo items inside an inner Res with its page cursor, plus a
 * MsgCount, a read-mark timestamp and a status string. The shape matches PushMsgList except that
 * the page cursor lives only inside Res.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ReplyMsgList implements Serializable {

    private MsgCount message_info;

    /**
     * Res is a non-static inner class, so each instance belongs to an enclosing ReplyMsgList and
     * is serialized with it.
     */
    public class Res implements Serializable {
        private ArrayList<ReplyMessageInfo> list_res;
        private String page_cursor;

        public String getPage_cursor() {
            return page_cursor;
        }

        public void setPage_cursor(String page_cursor) {
            this.page_cursor = page_cursor;
        }

        public ArrayList<ReplyMessageInfo> getList_res() {
            return list_res;
        }

        public void setList_res(ArrayList<ReplyMessageInfo> list_res) {
            this.list_res = list_res;
        }
    }
    public MsgCount getMessage_info() {
        return message_info;
    }

    public void setMessage_info(MsgCount message_info) {
        this.message_info = message_info;
    }

    public Res getRes() {
        return res;
    }

    public void setRes(Res res) {
        this.res = res;
    }

    public Double getRead_mark_ts() {
        return read_mark_ts;
    }

    public void setRead_mark_ts(Double read_mark_ts) {
        this.read_mark_ts = read_mark_ts;
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    private Res res;
    /**
     * A boxed Double: it is null when absent, and unboxing null throws NullPointerException.
     */
    private Double read_mark_ts;


    private String status;


}
