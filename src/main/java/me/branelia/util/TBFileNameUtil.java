package me.branelia.util;

import android.content.Context;

import java.io.File;

import me.branelia.core.TBApplicationContext;

/**
 * Files of the app: on external storage when mounted, else in the app's files dir.
 */
public class TBFileNameUtil {
	private static File dir(String name) {
		Context context = TBApplicationContext.getInstance();
		File base = context.getExternalFilesDir(null);
		File dir = new File(base == null ? context.getFilesDir() : base, name);
		dir.mkdirs();
		return dir;
	}

	/** The crash log written by TBExceptionHandler. */
	public static String getLogFile() {
		return new File(dir("log"), "exception.log").getPath();
	}

	/** Folder for taken and picked images, ending in a separator. */
	public static String getImageDocument() {
		return dir("image").getPath() + File.separator;
	}
}
