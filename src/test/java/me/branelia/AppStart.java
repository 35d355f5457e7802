/*
 * A Robolectric run of the app's launch. It resets the backend replacement and statics, gives the
 * device a location fix, and can store a login first. It then starts TBLaunchActivity and, for
 * about ten seconds of main-looper time, opens each activity the app asks to start, printing the
 * texts each screen shows.
 */
package me.branelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.branelia.core.TBSqlite;
import me.branelia.main.login.activity.TBLaunchActivity;
import me.branelia.main.register.model.RegisterModel;

/**
 * The start (README): the host's part around the app. Run alone with -Dtest=AppStart; -Dlogin=ACCOUNT
 * leaves a stored login first, -Dlat/-Dlng set the device's location fix.
 */
@RunWith(TBRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Screens.fresh();
		// Without -Dlat or -Dlng the fix defaults to latitude 39.91 and longitude 116.40.
		device(Double.parseDouble(System.getProperty("lat", "39.91")), Double.parseDouble(System.getProperty("lng", "116.40")));
		String account = System.getProperty("login");
		if (account != null) {
			// The stored login is registered with the fixed password "123456".
			TBSqlite.getInstance().insert(new RegisterModel().registerUser(account, "123456"));
		}
		Activity screen = Robolectric.buildActivity(TBLaunchActivity.class).setup().get();
		System.out.println("screen: " + Screens.describe(screen));
		// 40 rounds of 250 ms idling give 10 s of looper time. The 50 ms real sleep in each round
		// lets real background threads progress. At most one started intent is opened per round.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
			Intent next = Screens.nextIntent();
			if (next != null) {
				screen = Screens.open(next);
				System.out.println("screen: " + Screens.describe(screen));
			}
		}
		System.out.println("now shows: " + Screens.describe(screen));
	}

	/** Gives the device a location fix, as its GPS and network would. */
	public static void device(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled and get the same fix, so the app gets a last known location
		// from whichever provider it asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
	}
}
