/*
 * Holds one page of PersonMessageInfo items with a page cursor and a status. Unlike the push,
 * reply and system lists, its list sits directly on this class rather than inside a Res wrapper,
 * and message_info is a NewMessageInfo, not a MsgCount.
 */
package me.branelia.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonMsgList implements Serializable {
    private NewMessageInfo message_info;
    private String page_cursor;
    private String status;

    public NewMessageInfo getMessage_info() {
        return message_info;
    }

    public void setMessage_info(NewMessageInfo message_info) {
        this.message_info = message_info;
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

    /**
     * null, not empty, when it is never set.
     */
    private ArrayList<PersonMessageInfo> list_res;

    public ArrayList<PersonMessageInfo> getList_res() {
        return list_res;
    }

    public void setList_res(ArrayList<PersonMessageInfo> list_res) {
        this.list_res = list_res;
    }


}
