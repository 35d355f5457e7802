/*
 * Sends info and error text to logcat under one shared tag.
 */
package me.branelia.util;

import android.util.Log;

import me.branelia.BuildConfig;

/**
 * App log; written only in debug builds.
 */
public class TBLog {
	private static final String TAG = "Branelia";

	/**
	 * Concatenating with "" prints a null msg as "null".
	 */
	public static void info(String msg) {
		if (BuildConfig.DEBUG)
			Log.i(TAG, "" + msg);
	}

	public static void error(String msg) {
		if (BuildConfig.DEBUG)
			Log.e(TAG, "" + msg);
	}
}
