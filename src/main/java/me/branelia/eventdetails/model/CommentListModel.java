/*
 * Loads a topic's comments page by page. getCommentOneInfo fetches the topic with its comments
 * included, and getCommentTwoInfo fetches the pages that follow. The paging state lives in static
 * fields shared by every instance: page_cursor holds the next cursor, and isLastPage becomes true
 * once a response has no cursor. When the JSON cannot be parsed, the error is logged and null is
 * returned.
 */
package me.branelia.eventdetails.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.CommentList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListModel {
	/**
	 * An empty cursor asks the server for the first page.
	 */
	public static String page_cursor = "";//当前页的游标值
	public static boolean isLastPage = false;
	
	public boolean isLastPage() {
		return isLastPage;
	}
	
	public CommentList getCommentOneInfo(String topic_id) throws TBException{
		String info = TBHttpClient.getinfo("get", String.format(TBHttpUrl.TOPIC_INFO, topic_id),new String[]{"comments"}, new String[] { "true" });
		if(info != null){
			try {
				JSONObject obj = new JSONObject(info);
				Gson gson = new Gson();
				CommentList comment = gson.fromJson(obj.getString("res"), CommentList.class);
				CommentList.CommentOne comments = comment.getSnapshot().getComments();
				// A null or empty cursor marks the end; the old cursor is left as it was.
				if(comments.getPage_cursor() == null || comments.getPage_cursor().equals("")){
					isLastPage = true;
				}else{
					page_cursor = comments.getPage_cursor();
					isLastPage = false;
				}
				
				return comment;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public CommentList.CommentOne getCommentTwoInfo(String topic_id,int mType) throws TBException{
		// type 1 reloads from the first page
		if(mType == 1){
			isLastPage = false;
			page_cursor = "";
		}
		
		// For example, after a page with an empty cursor, the next call with mType 0 returns null
		// without sending a request.
		if(isLastPage){
			return null;
		}
		
		String info = TBHttpClient.getinfo("get", String.format(TBHttpUrl.COMMENT_LIST, topic_id),new String[]{"page_cursor"}, new String[]{page_cursor});
		if(info != null){
			try {
				JSONObject obj = new JSONObject(info);
				Gson gson = new Gson();
				// Here "res" holds the comment page itself, not a snapshot that wraps it.
				CommentList.CommentOne comments = gson.fromJson(obj.getString("res"), CommentList.CommentOne.class);
				if(comments.getPage_cursor() == null || comments.getPage_cursor().equals("")){
					isLastPage = true;
				}else{
					page_cursor = comments.getPage_cursor();
					isLastPage = false;
				}
				return comments;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		return null;
	}
}
