/*
 * Fetches one page of events for a user, keeping a paging cursor between calls. Each call sends
 * the stored cursor (empty at first) and parses the JSON body with Gson into NearEventInfo. It
 * then keeps the returned cursor for the next call. A missing or empty cursor marks the last page,
 * after which calls return null without a request. Nothing resets that state, so starting over
 * needs a new instance.
 */
package me.branelia.center.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.NearEventInfo;

public class EvenListModel {
    private String  page_cursor  = "";
    private boolean isLastPage   = false;
    
    public boolean isLastPage() {
        return isLastPage;
    }
    
    public NearEventInfo getPublishedInfo(String view_user_id,String link_type) throws TBException {
        String str = null;
        NearEventInfo even = null;
        if(isLastPage){
            return null;
        }
        // Only the exact string "published" selects MEBOLIST; any other value, null included,
        // selects METUILIST.
        if("published".equals(link_type)){
            str = TBHttpClient.getinfo("get", String.format(TBHttpUrl.MEBOLIST, view_user_id), new String[]{"page_cursor"},
                    new String[]{page_cursor});
        } else {
            str = TBHttpClient.getinfo("get", String.format(TBHttpUrl.METUILIST, view_user_id), new String[]{"page_cursor"},
                    new String[]{page_cursor});
        }
        // A null response leaves the cursor and last-page flag unchanged and returns null.
        if (str != null) {
            Gson gson = new Gson();
            even = gson.fromJson(str, NearEventInfo.class);
            if(even.getRes().getPage_cursor() == null || even.getRes().getPage_cursor().equals("")){
                isLastPage = true;
            } else {
                page_cursor = even.getRes().getPage_cursor();
                isLastPage = false;
            }
        }
        return even;

    }
}
