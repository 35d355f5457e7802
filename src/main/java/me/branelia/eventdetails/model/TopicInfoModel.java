/*
 * Fetches a topic with a GET through getBeta, takes its "res" field and maps it to a TopicInfo
 * with Gson. It returns null when there is no response or the JSON is invalid.
 */
package me.branelia.eventdetails.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.TopicInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicInfoModel {
	public TopicInfo getTopicInfo(String topic_id) throws TBException {
		String info = TBHttpClient.getBeta("get", String.format(TBHttpUrl.TOPIC_INFO, topic_id));
		if (info == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(info);
			Gson gson = new Gson();
			// getString throws JSONException when "res" is missing, so that case also ends in the
			// null return.
			return gson.fromJson(obj.getString("res"), TopicInfo.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
