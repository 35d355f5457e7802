/*
 * Loads system messages page by page with a stored cursor and no reset. The response's "res" field
 * is parsed into SysMsgList. The nested getRes() cursor is kept for the next call, and both cursor
 * values are logged. A missing or empty nested cursor ends paging, after which calls return null
 * without a request. JSON errors are printed, and null is returned.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.SysMsgList;
import me.branelia.util.TBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgListModel {
    private String  page_cursor  = "";
    /**
     * Public, so callers can clear it to fetch again; the cursor itself is not reset by doing so.
     */
    public boolean isLastPage   = false;
    
    public boolean isLastPage() {
        return isLastPage;
    }
    
    public SysMsgList getSysMsgListInfo() throws TBException {
        String httpRsp = null;
        JSONObject rspObj;
        SysMsgList sysMsgList = null;
        if(isLastPage){
            return null;
        }
        httpRsp = TBHttpClient.getinfo("get", TBHttpUrl.SYS_MSG, new String[]{"page_cursor"},
                new String[]{page_cursor});
        if (httpRsp != null) {
            try {
                rspObj = new JSONObject(httpRsp);
                Gson gson = new Gson();
                sysMsgList = gson.fromJson(rspObj.getString("res"), SysMsgList.class);
                TBLog.info("page_cursor : "+ sysMsgList.getRes().getPage_cursor() + "    " + sysMsgList.getPage_cursor());
                // Example: a nested cursor of "abc" is stored and sent next time, while "" sets
                // the last-page flag.
                if(sysMsgList.getRes().getPage_cursor() == null || sysMsgList.getRes().getPage_cursor().equals("")){
                    isLastPage = true;
                } else {
                    page_cursor = sysMsgList.getRes().getPage_cursor();
                    isLastPage = false;
                }
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return sysMsgList;
    }
}
