/*
 * Holds one page of PushInfo items inside an inner Res, together with a MsgCount of counters, a
 * read-mark timestamp and a status string. Callers reach the items through getRes().getList_res().
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PushMsgList implements Serializable {

    private MsgCount message_info;
    /**
     * read_mark_ts is a boxed Double, so it is null when absent, and unboxing it to a double then
     * throws NullPointerException.
     */
    private Double read_mark_ts;
    private String page_cursor;
    private String status;

    public Res getRes() {
        return res;
    }

    public void setRes(Res res) {
        this.res = res;
    }

    private Res res;
    public MsgCount getMessage_info() {
        return message_info;
    }

    public void setMessage_info(MsgCount message_info) {
        this.message_info = message_info;
    }

    public Double getRead_mark_ts() {
        return read_mark_ts;
    }

    public void setRead_mark_ts(Double read_mark_ts) {
        this.read_mark_ts = read_mark_ts;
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

    public class Res implements Serializable {
        private ArrayList<PushInfo> list_res;
        /**
         * This page_cursor is separate from the one on PushMsgList; the two getters read different
         * fields, so callers must use the one the data actually fills.
         */
        private String page_cursor;

        public String getPage_cursor() {
            return page_cursor;
        }

        public void setPage_cursor(String page_cursor) {
            this.page_cursor = page_cursor;
        }

        public ArrayList<PushInfo> getList_res() {
            return list_res;
        }

        public void setList_res(ArrayList<PushInfo> list_res) {
            this.list_res = list_res;
        }
    }
}
