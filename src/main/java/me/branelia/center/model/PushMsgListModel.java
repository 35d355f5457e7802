/*
 * Loads push messages page by page with a stored cursor and no way to restart. The response's
 * "res" field is parsed into PushMsgList. The cursor used for paging is the one nested under
 * getRes(), not the top-level one. Both are logged to compare them. An empty or missing nested
 * cursor ends paging, after which calls return null without a request.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.PushMsgList;
import me.branelia.util.TBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgListModel {
    private String  page_cursor  = "";
    public boolean isLastPage   = false;
    
    public boolean isLastPage() {
        return isLastPage;
    }
    
    public PushMsgList getPushMsgListInfo() throws TBException {
        String httpRsp = null;
        JSONObject rspObj;
        PushMsgList pushMsgList = null;
        if(isLastPage){
            return null;
        }
        httpRsp = TBHttpClient.getinfo("get", TBHttpUrl.PUSH_MSG, new String[]{"page_cursor"},
                new String[]{page_cursor});
        if (httpRsp != null) {
            try {
                rspObj = new JSONObject(httpRsp);
                Gson gson = new Gson();
                pushMsgList = gson.fromJson(rspObj.getString("res"), PushMsgList.class);
                // Logs both cursor values. The nested one must be non-null in structure, since
                // getRes() is dereferenced here before the last-page check.
                TBLog.info("page_cursor : "+ pushMsgList.getRes().getPage_cursor() + "    " + pushMsgList.getPage_cursor());
                if(pushMsgList.getRes().getPage_cursor() == null || pushMsgList.getRes().getPage_cursor().equals("")){
                    isLastPage = true;
                } else {
                    page_cursor = pushMsgList.getRes().getPage_cursor();
                    isLastPage = false;
                }
            } 
            catch (JSONException e) {
                // Only JSON errors are caught; they leave the cursor unchanged and return null.
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return pushMsgList;
    }
}
