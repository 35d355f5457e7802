// Stand-in helper shared by the Baidu and AMap location stand-ins: Baidu's reverse geocoder web API over HTTP.
package com.baidu.location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ReverseGeocoder {
	/** {province, city, district, formatted_address} for a point, or null when the lookup fails or finds no city. Blocking. */
	public static String[] lookup(double lat, double lng) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://api.map.baidu.com/geocoder/v2/?location="
					+ lat + "," + lng + "&output=json").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			JSONObject result = json.getJSONObject("result");
			JSONObject comp = result.getJSONObject("addressComponent");
			if (json.optInt("status", -1) != 0 || comp.optString("city").length() == 0)
				return null;
			return new String[] { comp.optString("province", null), comp.optString("city", null),
					comp.optString("district", null), result.optString("formatted_address", null) };
		} catch (Exception e) {
			return null;
		}
	}
}
