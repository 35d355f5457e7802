/*
 * Holds one page of SysMessageInfo items inside an inner Res, with a MsgCount and a status string.
 * Unlike the push and reply lists, it has no read-mark timestamp.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SysMsgList implements Serializable {
    public MsgCount getMessage_info() {
        return message_info;
    }

    public void setMessage_info(MsgCount message_info) {
        this.message_info = message_info;
    }

    private MsgCount message_info;

    public Res getRes() {
        return res;
    }

    public void setRes(Res res) {
        this.res = res;
    }

    private Res res;

    /**
     * Res is a non-static inner class tied to an enclosing SysMsgList.
     */
    public class Res implements Serializable {
        private ArrayList<SysMessageInfo> list_res;
        private String page_cursor;

        public String getPage_cursor() {
            return page_cursor;
        }

        public void setPage_cursor(String page_cursor) {
            this.page_cursor = page_cursor;
        }

        public ArrayList<SysMessageInfo> getList_res() {
            return list_res;
        }

        public void setList_res(ArrayList<SysMessageInfo> list_res) {
            this.list_res = list_res;
        }
    }

    /**
     * page_cursor exists both here and in Res as independent fields; setting one does not change
     * the other, so a reader must use whichever the data fills.
     */
    public String getPage_cursor() {
        return page_cursor;
    }

    public void setPage_cursor(String page_cursor) {
        this.page_cursor = page_cursor;
    }

    private String page_cursor;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private String status;

}
