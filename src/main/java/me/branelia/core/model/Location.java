/*
 * Holds a latitude and longitude pair, kept as strings rather than parsed into numbers.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class Location implements Serializable {
	private String lat;
	private String lng;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
