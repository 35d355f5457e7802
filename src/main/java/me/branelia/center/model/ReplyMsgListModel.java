/*
 * Loads reply messages page by page, sending the stored cursor with each GET. It parses the
 * response's "res" field into ReplyMsgList and reads the next cursor from its nested getRes()
 * object. A missing or empty cursor marks the last page, after which calls return null. A null
 * response or a JSON error also returns null and leaves the paging state untouched.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.ReplyMsgList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyMsgListModel {
    private String  page_cursor  = "";
    public boolean isLastPage   = false;
    
    public boolean isLastPage() {
        return isLastPage;
    }
    
    public ReplyMsgList getReplyMsgListInfo() throws TBException {
        String httpRsp = null;
        JSONObject rspObj;
        ReplyMsgList replyMsgList = null;
        if(isLastPage){
            return null;
        }
        httpRsp = TBHttpClient.getinfo("get", TBHttpUrl.REPLY_MSG, new String[]{"page_cursor"},
                new String[]{page_cursor});
        if (httpRsp != null) {
            try {
                rspObj = new JSONObject(httpRsp);
                Gson gson = new Gson();
                replyMsgList = gson.fromJson(rspObj.getString("res"), ReplyMsgList.class);
                // The nested cursor, not a top-level one, decides paging here, as in the push and
                // system lists.
                if(replyMsgList.getRes().getPage_cursor() == null || replyMsgList.getRes().getPage_cursor().equals("")){
                    isLastPage = true;
                } else {
                    page_cursor = replyMsgList.getRes().getPage_cursor();
                    isLastPage = false;
                }
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return replyMsgList;
    }
}
