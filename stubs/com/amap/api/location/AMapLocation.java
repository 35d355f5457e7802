// Stand-in for the AMap location SDK: a device fix with the city, district and (extras "desc") address when found.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	String city, district;

	AMapLocation(Location fix) {
		super(fix);
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
