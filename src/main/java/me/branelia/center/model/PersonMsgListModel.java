/*
 * Loads the user's own message list one page at a time with a stored cursor. Passing type 1 clears
 * the cursor and the last-page flag before the request, so the list restarts from the first page.
 * Any other type continues from where the last call stopped. The "res" field of the response is
 * parsed into PersonMsgList, and its top-level cursor drives the paging. A JSON error is printed
 * and null is returned.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.PersonMsgList;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonMsgListModel {
    private String  page_cursor  = "";
    /**
     * Public as well as readable through isLastPage(); a direct write skips the cursor reset that
     * type 1 does.
     */
    public boolean isLastPage   = false;
    
    public boolean isLastPage() {
        return isLastPage;
    }
    
    public PersonMsgList getPsersonMsgListInfo(int type) throws TBException {
        String httpRsp = null;
        JSONObject rspObj;
        PersonMsgList personMsgList = null;
        // type 1 restarts paging from the first page
        if(type == 1){
            isLastPage = false;
            page_cursor = "";
        }
        // The last-page check comes after the type 1 reset, so a restart can fetch even after
        // paging had ended.
        if(isLastPage){
            return null;
        }
        httpRsp = TBHttpClient.getinfo("get", TBHttpUrl.PERSON_MSG, new String[]{"page_cursor"},
                new String[]{page_cursor});
        if (httpRsp != null) {
            try {
                rspObj = new JSONObject(httpRsp);
                Gson gson = new Gson();
                // Parsing fails with JSONException if "res" is absent; personInfo-style results
                // stay null in that case.
                personMsgList = gson.fromJson(rspObj.getString("res"), PersonMsgList.class);
                if(personMsgList.getPage_cursor() == null || personMsgList.getPage_cursor().equals("")){
                    isLastPage = true;
                } else {
                    page_cursor = personMsgList.getPage_cursor();
                    isLastPage = false;
                }
            } 
            
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return personMsgList;
    }
}
