package me.branelia.waterfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Bitmap cache keyed by URL: decoded bitmaps in memory (LruCache, an eighth of the heap at most
 * 32 MB) and the downloaded files in the app's cache dir, under uniqueName.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemory;
	private final File mDiskDir;

	public ImageCache(Context context, String uniqueName) {
		int size = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 * 1024 * 1024);
		mMemory = new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		mDiskDir = new File(context.getCacheDir(), uniqueName);
	}

	public Bitmap getBitmap(String url) {
		return mMemory.get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		mMemory.put(url, bitmap);
	}

	/** The disk file for url; it exists once the image has been downloaded. */
	public File getDiskFile(String url) {
		mDiskDir.mkdirs();
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(mDiskDir, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			return new File(mDiskDir, Integer.toHexString(url.hashCode()));
		}
	}

	/** Empties the memory cache and deletes the downloaded files. */
	public void clearCaches() {
		mMemory.evictAll();
		File[] files = mDiskDir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
