/*
 * Holds the body of a reverse geocoding reply: coordinates, the full address line, and the address
 * split into parts in a GeoDetail. Every field has a setter, so a Result can also be filled on the
 * client.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class Result implements Serializable {
	private Location location;
	private String formatted_address;
	private GeoDetail addressComponent;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}

	public GeoDetail getAddressComponent() {
		return addressComponent;
	}

	public void setAddressComponent(GeoDetail addressComponent) {
		this.addressComponent = addressComponent;
	}
}
