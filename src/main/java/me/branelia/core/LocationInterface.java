/*
 * Callback contract that hands a GeocoderSearchResponse to whoever implements onResult.
 */
package me.branelia.core;

import me.branelia.core.model.GeocoderSearchResponse;

public interface LocationInterface {
	public void onResult(GeocoderSearchResponse response);

}
