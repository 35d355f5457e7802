// Stand-in for the Baidu location SDK: fixes come from Android's LocationManager, the address from Baidu's reverse geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean busy;
	private final Runnable scan = new Runnable() {
		public void run() {
			locate();
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	/** Locates at once, then every scan span until stop. */
	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	/**
	 * Takes the device's last known fix (GPS first when allowed) and delivers it on the main thread; the address is
	 * looked up on another thread. A fix with an address is a network fix. Without a fix nothing is delivered.
	 */
	private void locate() {
		if (busy)
			return;
		final Location fix;
		final boolean gps;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location g = option.openGps && option.mode != LocationClientOption.LocationMode.Battery_Saving
					? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			gps = g != null;
			fix = gps || option.mode == LocationClientOption.LocationMode.Device_Sensors ? g
					: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return;
		}
		if (fix == null)
			return;
		busy = true;
		new Thread(new Runnable() {
			public void run() {
				final BDLocation loc = new BDLocation();
				loc.latitude = fix.getLatitude();
				loc.longitude = fix.getLongitude();
				loc.radius = fix.getAccuracy();
				loc.time = fix.getTime() > 0 ? fix.getTime() : System.currentTimeMillis();
				String[] addr = option.needAddress ? ReverseGeocoder.lookup(loc.latitude, loc.longitude) : null;
				if (addr != null) {
					loc.locType = BDLocation.TypeNetWorkLocation;
					loc.province = addr[0];
					loc.city = addr[1];
					loc.district = addr[2];
					loc.addrStr = addr[3];
				} else {
					loc.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkException;
				}
				handler.post(new Runnable() {
					public void run() {
						busy = false;
						if (!started)
							return;
						for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
							l.onReceiveLocation(loc);
					}
				});
			}
		}).start();
	}
}
