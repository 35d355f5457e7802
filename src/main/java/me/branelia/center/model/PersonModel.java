/*
 * Loads one page of a person's data, carrying a paging cursor between calls. The response's "res"
 * field is parsed into PersonInfo. Its message id is written into a static field of
 * TBPersonActivity, and its cursor decides whether later calls fetch again. A JSONException is
 * thrown before personInfo is assigned, so it is printed and the method returns null.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.PersonInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonModel {
    private String  page_cursor  = "";
    /**
     * Public, so callers can set it directly; setting it back to false re-enables fetching, but
     * the cursor stays at its last value.
     */
    public boolean isLastPage   = false;
    
    public boolean isLastPage() {
        return isLastPage;
    }
    
    /**
     * Returns null without a request once the last page is reached, and null when the response is
     * null.
     */
    public PersonInfo getPsersonInfo(String from_user_id) throws TBException {
        if(isLastPage){
            return null;
        }
        String httpRsp = TBHttpClient.getinfo("get", String.format(TBHttpUrl.PERSON, from_user_id),
                new String[] { "page_cursor" }, new String[] { page_cursor });
        PersonInfo personInfo = null;
        if (httpRsp != null) {
            JSONObject rspObj;
            try {
                rspObj = new JSONObject(httpRsp);
                Gson gson = new Gson();
                personInfo = gson.fromJson(rspObj.getString("res"), PersonInfo.class);
                // Writes a shared static on every successful page, so the activity sees the id
                // from the most recent page.
                TBPersonActivity.mMsgId = personInfo.getMsg().get_id();
                // An empty or missing cursor stops further calls. Otherwise the cursor is kept and
                // sent with the next call.
                if(personInfo.getPage_cursor() == null || personInfo.getPage_cursor().equals("")){
                    isLastPage = true;
                } else {
                    page_cursor = personInfo.getPage_cursor();
                    isLastPage = false;
                }
            } 
            
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return personInfo;
    }
}
