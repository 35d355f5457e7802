/*
 * Looks up an address for a coordinate through the Baidu location endpoint, sending the key, json
 * output and location. The JSON reply is parsed into GeocoderSearchResponse, or null is returned
 * when there is no response.
 */
package me.branelia.eventdetails.model;

import com.google.gson.Gson;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.GeocoderSearchResponse;

public class LocationForBDModel {
	public GeocoderSearchResponse getAddress(String long_c,String lat_c) throws TBException{
		StringBuilder sb = new StringBuilder();
		// Latitude comes first even though longitude is the first parameter, so long 116.4 and lat
		// 39.9 give "39.9,116.4".
		sb.append(lat_c).append(",").append(long_c);
		String info = TBHttpClient.getinfo("get", TBHttpUrl.BAIDU_LOC,new String[]{"ak", "output", "location"}, new String[]{"YOUR_BAIDU_AK","json",sb.toString()});
		if(info != null){
			Gson gson = new Gson();
			return gson.fromJson(info, GeocoderSearchResponse.class);
		}
		return null;
	}
}
