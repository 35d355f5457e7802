/*
 * Posts a new topic to the server, assembling its fields from static values left on
 * TBTopicAddActivity: text, image, sound, category, image size and the geocode result res. The
 * address parts of that result are folded into one URL-encoded string, which is sent as
 * geo_detail. The JSON reply is parsed into a TopicInfo.
 */
package me.branelia.eventdetails.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.Result;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBTopicAddActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class TopicAddModel {

	

	public TopicInfo addTopic() throws TBException {
		// TBTopicAddActivity.res must hold a geocode result before this call, because its address
		// component and location are read directly.
		Result result = TBTopicAddActivity.res.getResult();

		// Any missing address part is sent as the localized add_fail text rather than as null.
		String addFail = TBApplicationContext.getInstance().getString(R.string.add_fail);
		String city = result.getAddressComponent().getCity() == null ? addFail : result.getAddressComponent().getCity();
		String dis = result.getAddressComponent().getDistrict() == null ? addFail : result.getAddressComponent()
				.getDistrict();
		String pro = result.getAddressComponent().getProvince() == null ? addFail : result.getAddressComponent()
				.getProvince();


		BasicNameValuePair cityname = new BasicNameValuePair("city", city);
		BasicNameValuePair disname = new BasicNameValuePair("district", dis);
		BasicNameValuePair proname = new BasicNameValuePair("provice", pro);
		BasicNameValuePair addname = new BasicNameValuePair("address", result.getFormatted_address() == null ? addFail
				: result.getFormatted_address());

		// The order of adds sets the order in the encoded string, for example
		// address=A&provice=P&district=D&city=C.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(addname);
		qparams.add(proname);
		qparams.add(disname);
		qparams.add(cityname);

		String geo_address = URLEncodedUtils.format(qparams, "UTF-8");

		// keys and values are matched by index, so both arrays must keep the same length and
		// order.
		String[] keys = new String[] { "text", "image", "geo_lng", "geo_lat", "sound", "sound_duration",
				"category_id", "image_width", "image_height", "geo_detail"};
		String[] values = new String[] { TBTopicAddActivity.text, TBTopicAddActivity.image, result.getLocation().getLng(), result.getLocation().getLat(),
				TBTopicAddActivity.sound, TBTopicAddActivity.sound_duration, TBTopicAddActivity.category_id, TBTopicAddActivity.imageWidth + "",
				TBTopicAddActivity.imageHeight + "", geo_address };
		String str = TBHttpClient.postinfo(TBHttpUrl.TOPIC_REPORT_ADD, keys, values);

		// A null reply yields a null TopicInfo, which callers must handle.
		TopicInfo topicInfo = null;
		if (str != null) {
			Gson gson = new Gson();
			topicInfo = gson.fromJson(str, TopicInfo.class);
		}
		return topicInfo;
	}
}
