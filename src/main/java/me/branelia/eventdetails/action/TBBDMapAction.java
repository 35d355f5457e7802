/*
 * Runs a Baidu reverse-geocoding lookup off the UI thread. run takes a LocationInterface callback
 * plus longitude and latitude strings and starts BDMapAsync. Its doInBackground asks
 * LocationForBDModel for the address, and its onPostExecute passes the response to the callback on
 * the UI thread. A TBException is printed and then delivered as null, so the callback must accept
 * null.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;

import me.branelia.action.TBAction;
import me.branelia.core.LocationInterface;
import me.branelia.core.TBException;
import me.branelia.core.model.GeocoderSearchResponse;
import me.branelia.eventdetails.model.LocationForBDModel;

/**
 * 百度地图逆地理编码
 *
 */
public class TBBDMapAction extends TBAction{

	public Activity activity;
	public LocationForBDModel model;
	public LocationInterface loc;
	public TBBDMapAction(Activity nav) {
		super(nav);
		activity=nav;
		model=new LocationForBDModel();
	}

	@Override
	public void run(Object... paramsValues) {
		// Arguments must come in this order: callback, longitude, latitude. loc is overwritten on
		// each call, so a task still pending reports to the newest callback.
		loc=(LocationInterface) paramsValues[0];
		String longitude=(String) paramsValues[1];
		String latitude=(String) paramsValues[2];
		
		new BDMapAsync().execute(longitude,latitude);
	}

	class BDMapAsync extends AsyncTask<String, String, GeocoderSearchResponse> {

		@Override
		protected GeocoderSearchResponse doInBackground(String... params) {
			try {
				return model.getAddress(params[0],params[1]);
			} catch (TBException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(GeocoderSearchResponse result) {
			super.onPostExecute(result);
			loc.onResult(result);
		}
	}
}
