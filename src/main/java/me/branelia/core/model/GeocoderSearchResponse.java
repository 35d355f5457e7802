/*
 * Wraps the single Result of a reverse geocoding reply.
 */
package me.branelia.core.model;

import java.io.Serializable;

/**
 * Reverse geocoder reply (BAIDU_LOC).
 */
public class GeocoderSearchResponse implements Serializable {
	private Result result;

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
