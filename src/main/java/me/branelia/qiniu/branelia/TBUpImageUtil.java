/*
 * Uploads files and audio streams to Qiniu storage, and loads picked photos upright by rotating
 * them from their EXIF orientation. All four upload methods share the static uploading flag, so
 * only one transfer runs at a time. Both the success and failure callbacks clear the flag. Each
 * upload reports success in its own way: a listener, the topic-add screen's handler, or a reply or
 * message action given a URL built from requestdomain and the key. getImageView decodes a photo at
 * half size and passes it to rotaingImageView, which gets the angle from readPictureDegree.
 */
package me.branelia.qiniu.branelia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import me.branelia.action.TBActionManager;
import me.branelia.center.action.TBTokenMsgAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.eventdetails.action.ActionKey;
import me.branelia.eventdetails.action.TBTokenReplySoundAction;
import me.branelia.eventdetails.activity.TBTopicAddActivity;
import me.branelia.qiniu.auth.JSONObjectRet;
import me.branelia.qiniu.io.IO;
import me.branelia.qiniu.io.PutExtra;
import me.branelia.qiniu.utils.InputStreamAt;
import me.branelia.util.OnUpLoadFileListener;

import org.json.JSONObject;

public class TBUpImageUtil {
	public String UP_TOKEN = "";

	private static String bucketName = "corax";
	private static String requestdomain = "branelia.qiniudn.com";

	private static String domain = bucketName + ".qiniudn.com";

	// Only one upload may run at a time; later calls are ignored until it finishes
	private static boolean uploading = false;

	/**
	 * Uploads the local file at fileUrl under key filename. The listener is called with the key
	 * only on success; a failure just clears the flag.
	 */
	public static void upLoadImage(final String fileUrl,
			final String uptoken, final String filename, final OnUpLoadFileListener listener) {

		// The flag covers the file upload and all three sound uploads, so a running file upload
		// also blocks any sound upload.
		if (uploading) {
			return;
		} else {
			uploading = true;
		}

		final String key = filename;

		final PutExtra extra = new PutExtra();
		extra.checkCrc = PutExtra.AUTO_CRC32;
		extra.params.put("x:arg", "value");

		IO.putFile(TBApplicationContext.getInstance(), uptoken, key, fileUrl,
				extra, new JSONObjectRet() {
					@Override
					public void onSuccess(JSONObject resp) {
						// The flag is cleared before the listener runs, so the listener may start
						// another upload straight away.
						uploading = false;
						listener.upFile(key);
					}

					@Override
					public void onFailure(Exception ex) {
						uploading = false;
					}
				});

	}

	/**
	 * Uploads audio for the topic-add screen and reports the result through TBTopicAddActivity's
	 * static sound field and handler, so that handler must exist by the time the upload ends.
	 */
	public static void doBoSound(String uptoken, InputStream is,
			final String filename) {
		if (uploading) {
			return;
		} else {
			uploading = true;
		}

		final String key = filename;

		final PutExtra extra = new PutExtra();
		extra.checkCrc = PutExtra.AUTO_CRC32;
		extra.params.put("x:arg", "value");

		// IO.put takes an InputStreamAt rather than a raw stream, so the stream is wrapped with
		// the application context.
		InputStreamAt isa = InputStreamAt.fromInputStream(
				TBApplicationContext.getInstance(), is);
		IO.put(uptoken, key, isa, extra, new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				uploading = false;
				// sound is set before loadSound is sent, so the handler reads the new key when it
				// handles the message.
				TBTopicAddActivity.sound = key;
				TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.loadSound);
			}

			@Override
			public void onFailure(Exception ex) {
				uploading = false;

				TBTopicAddActivity.handler.sendEmptyMessage(TBTopicAddActivity.addError);
			}
		});
	}

	/**
	 * Uploads a reply's audio and on success runs TOPIC_REPLY with the public URL. The duration
	 * and reply target are read from TBTokenReplySoundAction's static fields at callback time, so
	 * they must already be set.
	 */
	public static void doTopicReplySound(String uptoken, InputStream is,
			final String filename) {

		if (uploading) {
			return;
		} else {
			uploading = true;
		}

		final String key = filename;

		final PutExtra extra = new PutExtra();
		extra.checkCrc = PutExtra.AUTO_CRC32;
		extra.params.put("x:arg", "value");

		InputStreamAt isa = InputStreamAt.fromInputStream(
				TBApplicationContext.getInstance(), is);
		IO.put(uptoken, key, isa, extra, new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				uploading = false;

				TBActionManager.getInstance().run(ActionKey.TOPIC_REPLY, null,
						"http://" + requestdomain + "/" + key,
						TBTokenReplySoundAction.soundTime,
						TBTokenReplySoundAction.replyTo);
			}

			@Override
			public void onFailure(Exception ex) {
				uploading = false;

			}
		});
	}

	/**
	 * Works like doTopicReplySound, but success runs send_msg with the sound URL and
	 * TBTokenMsgAction.soundTime and passes no reply target.
	 */
	public static void doMsgSound(String uptoken, InputStream is,
			final String filename) {

		if (uploading) {
			return;
		} else {
			uploading = true;
		}

		final String key = filename;

		final PutExtra extra = new PutExtra();
		extra.checkCrc = PutExtra.AUTO_CRC32;
		extra.params.put("x:arg", "value");

		InputStreamAt isa = InputStreamAt.fromInputStream(
				TBApplicationContext.getInstance(), is);
		IO.put(uptoken, key, isa, extra, new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				uploading = false;

				TBActionManager.getInstance().run(
						"send_msg",
						null,
						"http://" + requestdomain + "/" + key,
						TBTokenMsgAction.soundTime);
			}

			@Override
			public void onFailure(Exception ex) {
				uploading = false;
			}
		});
	}

	/**
	 * 读图片属性:旋转的角度
	 * 
	 * @param path图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		// A pick that gave no file has no rotation (and no picture).
		if (path == null)
			return degree;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			// A file without an orientation tag reads as ORIENTATION_NORMAL. That value, like the
			// flipped or transposed values, falls through the switch and leaves degree at 0.
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			// An unreadable file gives 0 rather than an exception, so callers always get 0, 90,
			// 180 or 270.
			e.printStackTrace();
		}
		return degree;
	}

	public static Bitmap getImageView(String path) {

		// inSampleSize 2 decodes at half width and half height, so a 4000x3000 photo loads as
		// 2000x1500, a quarter of the pixels, before rotation.
		Options opts = new Options();
		// 设置图片的属性
		opts.inSampleSize = 2;

		// 旋转图片
		return rotaingImageView(path, opts);
	}

	/**
	 * 旋转图片
	 * 
	 * @param fileName
	 * @param opts
	 * @return Bitmap, or null when the file can't be read as a picture
	 */
	public static Bitmap rotaingImageView(String fileName, Options opts) {
		// 旋转图片 动作
		int degree = readPictureDegree(fileName);
		// opts goes to decodeFile, so the caller's inSampleSize sets the decoded size.
		Bitmap bitmap = BitmapFactory.decodeFile(fileName, opts);
		if (bitmap == null)
			return null;

		Matrix matrix = new Matrix();
		// createBitmap with this matrix builds a rotated copy sized to fit, so a 2000x1500 bitmap
		// at 90 degrees becomes 1500x2000.
		matrix.postRotate(degree);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return resizedBitmap;
	}
}
