package me.branelia.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;

/**
 * Display forms of the server's timestamps (epoch seconds, possibly with a fraction).
 */
public class DateTimeUtil {
	/** Milliseconds of ts, or -1 when it is missing or not a number. */
	private static long millis(String ts) {
		try {
			return (long) (Double.parseDouble(ts) * 1000);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Age of a timestamp: "just now", minutes or hours ago within a day, else its date.
	 */
	public static String dateUtil(String ts) {
		long time = millis(ts);
		if (time < 0)
			return ts == null ? "" : ts;
		long seconds = (System.currentTimeMillis() - time) / 1000;
		Context context = TBApplicationContext.getInstance();
		if (seconds < 60)
			return context.getString(R.string.core_time_now);
		if (seconds < 3600)
			return context.getString(R.string.core_time_minutes, (int) (seconds / 60));
		if (seconds < 24 * 3600)
			return context.getString(R.string.core_time_hours, (int) (seconds / 3600));
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Date and time of a timestamp, e.g. "2014-05-20 18:30".
	 */
	public static String dateFormatUtil(String ts) {
		long time = millis(ts);
		if (time < 0)
			return ts == null ? "" : ts;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
