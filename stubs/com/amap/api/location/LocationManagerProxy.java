// Stand-in for the AMap location SDK: fixes come from Android's LocationManager, the address from Baidu's reverse geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.ReverseGeocoder;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> requests = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
	}

	/** A proxy of its own for each caller, bound to the current application. */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Delivers the device's last known fix at once and then every minTime ms, skipping fixes within minDistance of
	 * the last one delivered. "lbs" takes the network fix, else the GPS one; "gps" only the GPS one. City, district and
	 * address are looked up off the main thread and stay null when the lookup fails.
	 */
	public void requestLocationUpdates(final String provider, final long minTime, final float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable poll = new Runnable() {
			Location last;

			public void run() {
				final Location fix = lastFix(provider);
				if (fix != null && (last == null || last.distanceTo(fix) >= minDistance)) {
					last = fix;
					final Runnable self = this;
					new Thread(new Runnable() {
						public void run() {
							final AMapLocation loc = new AMapLocation(fix);
							String[] addr = ReverseGeocoder.lookup(fix.getLatitude(), fix.getLongitude());
							if (addr != null) {
								loc.city = addr[1];
								loc.district = addr[2];
								Bundle extras = new Bundle();
								extras.putString("desc", addr[3]);
								loc.setExtras(extras);
							}
							handler.post(new Runnable() {
								public void run() {
									if (requests.get(listener) == self)
										listener.onLocationChanged(loc);
								}
							});
						}
					}).start();
				}
				handler.postDelayed(this, Math.max(minTime, 1000));
			}
		};
		requests.put(listener, poll);
		handler.post(poll);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable poll = requests.remove(listener);
		if (poll != null)
			handler.removeCallbacks(poll);
	}

	private Location lastFix(String provider) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location fix = "gps".equals(provider) ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return fix != null ? fix : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}
}
