package me.branelia.waterfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.branelia.R;
import me.branelia.core.TBPublicToast;

/**
 * Loads images from URLs into ImageViews: downloads over HTTP on background threads into the
 * ImageCache's disk folder (a local file path is read in place), decodes them down to about
 * imageSize pixels, keeps them in memory and sets them on the main thread.
 */
public class TBFileFetcher {
	private final Context mContext;
	private final int mImageSize;
	private ImageCache mImageCache;
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TBFileFetcher");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// request number last shown per view, so a slower older request never replaces a newer image
	private final Map<ImageView, Integer> mShown = new WeakHashMap<ImageView, Integer>();
	private int mRequest;

	public TBFileFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	/** Call on the main thread. */
	public void loadImage(final String url, final ImageView view) {
		if (url == null || view == null)
			return;
		final int request = ++mRequest;
		Bitmap cached = mImageCache.getBitmap(url);
		if (cached != null) {
			show(view, cached, request);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							show(view, bitmap, request);
						}
					});
				}
			}
		});
	}

	private void show(ImageView view, Bitmap bitmap, int request) {
		Integer shown = mShown.get(view);
		if (shown == null || shown < request) {
			mShown.put(view, request);
			view.setImageBitmap(bitmap);
		}
	}

	private Bitmap fetch(String url) {
		try {
			File file = download(url);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), o);
			o.inSampleSize = 1;
			while (o.outWidth / (o.inSampleSize * 2) >= mImageSize && o.outHeight / (o.inSampleSize * 2) >= mImageSize)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), o);
			if (bitmap == null) {
				// not an image: drop a download so a later request downloads again
				if (!url.startsWith("/"))
					file.delete();
			} else {
				mImageCache.putBitmap(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The cached file for url, downloaded first when it is not on disk yet; a local path is read in place. */
	private File download(String url) throws IOException {
		if (url.startsWith("/"))
			return new File(url);
		File file = mImageCache.getDiskFile(url);
		if (file.exists())
			return file;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
			copy(conn.getInputStream(), new FileOutputStream(tmp));
			if (!tmp.renameTo(file) && !file.exists()) {
				tmp.delete();
				throw new IOException("cannot write " + file);
			}
			tmp.delete();
		} finally {
			conn.disconnect();
		}
		return file;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/** Saves the image at url into Pictures/branelia and toasts where it went. */
	public void saveFile(final String url) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String msg;
				try {
					File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "branelia");
					dir.mkdirs();
					File out = new File(dir, System.currentTimeMillis() + ".jpg");
					copy(new FileInputStream(download(url)), new FileOutputStream(out));
					msg = mContext.getString(R.string.tbfilefetcher_saved, out.getPath());
				} catch (Exception e) {
					e.printStackTrace();
					msg = mContext.getString(R.string.tbfilefetcher_save_failed);
				}
				final String text = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						TBPublicToast.makeText(text);
					}
				});
			}
		});
	}
}
