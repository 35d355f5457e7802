/*
 * Holds a place as province, city, district and street address. Only city and district have
 * setters, so province and address come only from parsed data.
 */
package me.branelia.core.model;

import java.io.Serializable;

/**
 * A place: the geocoder's addressComponent, and a topic's publish_geo_detail.
 */
public class GeoDetail implements Serializable {
	private String province;
	private String city;
	private String district;
	private String address;

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}
}
