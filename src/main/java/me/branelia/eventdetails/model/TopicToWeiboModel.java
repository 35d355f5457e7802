/*
 * Shares a topic to Weibo and returns true when any reply body comes back. It posts the user's
 * Weibo token, the status text, a link built from the uploaded image name, and the last fix held
 * in TBEvenCateActivity.mLocation.
 */
package me.branelia.eventdetails.model;

import com.amap.api.location.AMapLocation;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.events.activity.TBEvenCateActivity;

public class TopicToWeiboModel {

	public boolean addTopic(String status) throws TBException {
		AMapLocation aMapLocation = TBEvenCateActivity.mLocation;
		String[] keys = new String[] { "access_token", "status", "url", "long", "lat" };
		String[] values = new String[] { UserInfo.user_thirdpart_info.getWeibo().getToken(), status,
				"http://branelia.qiniudn.com/"+TBTopicAddActivity.image, aMapLocation.getLongitude() + "",
				aMapLocation.getLatitude() + "" };
		String str = TBHttpClient.postinfo(TBHttpUrl.WEIBO_TOPIC, keys, values);
		// Only a null reply counts as failure; the reply content is not inspected.
		if (str != null)
			return true;
		else
			return false;
	}
}
