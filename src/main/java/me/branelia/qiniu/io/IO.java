/*
 * Builds a multipart body from an InputStreamAt and a PutExtra and posts it on a new thread. The
 * reply bytes or the error then reach a CallRet through a main-looper Handler. putFile opens the
 * file and goes through put; a failure to open it is reported through the same main-thread
 * callback. rotaingImageView works on its own: it writes an upright, reduced JPEG copy of a
 * picture to the cache folder.
 */
package me.branelia.qiniu.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.branelia.qiniu.auth.CallRet;
import me.branelia.qiniu.auth.JSONObjectRet;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.qiniu.conf.Conf;
import me.branelia.qiniu.utils.InputStreamAt;
import me.branelia.qiniu.utils.MultipartEntity;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a file to the store at Conf.UP_HOST under a key, with the token from GETTOKEN. The
 * request runs on its own thread; ret is called back on the main thread.
 */
public class IO {
	/** Width limit of an uploaded picture */
	private static final int MAX_WIDTH = 640;
	/**
	 * Bound to the main looper, so callBack runs ret on the UI thread whichever thread calls it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void put(final String uptoken, final String key, final InputStreamAt isa,
			final PutExtra extra, final JSONObjectRet ret) {
		new Thread() {
			public void run() {
				byte[] body = null;
				Exception error = null;
				try {
					body = upload(uptoken, key, isa, extra);
				} catch (Exception e) {
					error = e;
				} finally {
					// The input is closed whether upload succeeds or throws, and always before the
					// callback, so isa is already closed when ret runs.
					isa.close();
				}
				callBack(ret, body, error);
			}
		}.start();
	}

	/**
	 * Same as put, for the file at localPath.
	 */
	public static void putFile(Context context, String uptoken, String key, String localPath,
			PutExtra extra, JSONObjectRet ret) {
		InputStreamAt isa;
		try {
			isa = new InputStreamAt(new File(localPath));
		} catch (IOException e) {
			// An open failure takes the same main-thread path as an upload failure, so
			// ret.onFailure is never called on the caller's thread.
			callBack(ret, null, e);
			return;
		}
		put(uptoken, key, isa, extra, ret);
	}

	private static byte[] upload(String uptoken, String key, InputStreamAt isa, PutExtra extra)
			throws Exception {
		MultipartEntity entity = new MultipartEntity();
		if (key != null) {
			entity.addField("key", key);
		}
		// AUTO_CRC32 reads the whole input once before the upload itself. This works because
		// InputStreamAt rereads from the start on every writeTo.
		if (extra.checkCrc == PutExtra.AUTO_CRC32) {
			entity.addField("crc32", String.valueOf(isa.crc32()));
		} else if (extra.checkCrc == PutExtra.SPECIFY_CRC32) {
			entity.addField("crc32", String.valueOf(extra.crc32));
		}
		for (Map.Entry<String, String> param : extra.params.entrySet()) {
			entity.addField(param.getKey(), param.getValue());
		}
		// Part order is key, crc32, extra params, token, and the file part comes last.
		entity.addField("token", uptoken);
		// With no key, the file part's filename is "?". A null mimeType becomes
		// application/octet-stream in MultipartEntity.
		entity.addFile("file", extra.mimeType, key == null ? "?" : key, isa);

		DefaultHttpClient client = new DefaultHttpClient();
		// Connecting times out after 10 s, and each socket read after 60 s.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
		try {
			HttpPost post = new HttpPost(Conf.UP_HOST);
			post.setHeader("User-Agent", Conf.USER_AGENT);
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int code = response.getStatusLine().getStatusCode();
			byte[] body = response.getEntity() == null ? new byte[0]
					: EntityUtils.toByteArray(response.getEntity());
			// Any status outside 200–299 becomes an exception. Its message is the X-Log header
			// when present, otherwise the status line; the body read above is then dropped.
			if (code / 100 != 2) {
				Header log = response.getFirstHeader("X-Log");
				throw new Exception(log != null ? log.getValue() : response.getStatusLine().toString());
			}
			return body;
		} finally {
			// The client is created per call, and its connections are shut down on success and
			// failure alike.
			client.getConnectionManager().shutdown();
		}
	}

	private static void callBack(final CallRet ret, final byte[] body, final Exception error) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (error != null) {
					ret.onFailure(error);
				} else {
					ret.onSuccess(body);
				}
			}
		});
	}

	/**
	 * Loads the picture at path, turns it upright per its EXIF orientation, scales it to at most
	 * MAX_WIDTH wide and saves it as a JPEG in the cache folder. Returns {"file", "width",
	 * "height"}, or null when the picture cannot be read or its shorter side is below minSize.
	 */
	public static HashMap<String, Object> rotaingImageView(String path, Context context, int minSize) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Only the bounds are decoded here. For example, a 300x400 picture with minSize 320 gives
		// null, because its shorter side of 300 is below 320.
		if (opts.outWidth <= 0 || opts.outHeight <= 0
				|| Math.min(opts.outWidth, opts.outHeight) < minSize) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Doubles the sample size while half the scaled shorter side still reaches MAX_WIDTH. For
		// a 3000x4000 picture, 1500 and 750 pass but 375 does not, so inSampleSize is 4 and the
		// decode is about 750x1000.
		while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= MAX_WIDTH) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int degree = TBUpImageUtil.readPictureDegree(path);
		// At 90 or 270 degrees the upright width is the bitmap's height, so the width limit
		// applies to the picture as it will be shown.
		int width = degree % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		if (width > MAX_WIDTH) {
			// Continuing the example with no rotation, a width of 750 is scaled by 640/750, giving
			// about 640x853.
			matrix.postScale((float) MAX_WIDTH / width, (float) MAX_WIDTH / width);
		}
		Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.JPEG, 85, fos);
		} catch (IOException e) {
			file.delete();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("file", file);
		map.put("width", out.getWidth());
		map.put("height", out.getHeight());
		// createBitmap can return the source itself when nothing changes, so the source is
		// recycled only when it is a different object.
		if (out != bitmap) {
			bitmap.recycle();
		}
		out.recycle();
		return map;
	}
}
