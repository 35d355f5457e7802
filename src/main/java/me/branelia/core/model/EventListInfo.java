/*
 * Holds one page of TopicInfo items, together with its page_cursor string and a MsgCount of
 * message counters delivered with the same page.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class EventListInfo implements Serializable {
    public String getPage_cursor() {
        return page_cursor;
    }

    public void setPage_cursor(String page_cursor) {
        this.page_cursor = page_cursor;
    }

    private String page_cursor;
    /**
     * list_res stays null, not empty, when it is never set.
     */
    private ArrayList<TopicInfo> list_res;
    private MsgCount message_info;

    public ArrayList<TopicInfo> getList_res() {
        return list_res;
    }

    public void setList_res(ArrayList<TopicInfo> list_res) {
        this.list_res = list_res;
    }

    public MsgCount getMessage_info() {
        return message_info;
    }

    public void setMessage_info(MsgCount message_info) {
        this.message_info = message_info;
    }
}
