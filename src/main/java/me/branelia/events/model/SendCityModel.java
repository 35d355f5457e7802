package me.branelia.events.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class SendCityModel {

	/**
	 * Returns true for any non-null response; the body is not checked.
	 */
	public boolean sendCity(String city) throws TBException {
		String str = TBHttpClient.postinfo("put", TBHttpUrl.SENDCITY,
				new String[] { "city" }, new String[] { city });
		if (str == null) {
			return false;
		}
		return true;
	}

}
