/*
 * Posts to the topic category endpoint and parses the whole response body as a CategoryList; the
 * class is marked deprecated.
 */
package me.branelia.eventdetails.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.CategoryList;

@Deprecated
public class TopicCategoryModel {
	public CategoryList getCategory() throws TBException{
		String info = TBHttpClient.postinfo("post", TBHttpUrl.TOPIC_CATEGORY);
		
			// The response is not checked for null; Gson returns null for a null JSON string.
			Gson gson = new Gson();
			return gson.fromJson(info, CategoryList.class);
	}
}
