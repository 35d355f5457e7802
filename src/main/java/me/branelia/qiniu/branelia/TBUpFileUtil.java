/*
 * Uploads an image file or an audio stream to the storage service with automatic CRC32 checking,
 * using the given file name as the key. Both methods share the static uploading flag, so only one
 * upload runs at a time; a call made while it is set is dropped without notice, and both callbacks
 * clear it. On success, the image path reports the key to the listener. The audio path instead
 * hands a URL built from requestdomain and the key to the send_msg action, along with
 * TBTokenMsgAction.soundTime.
 */
package me.branelia.qiniu.branelia;

import java.io.InputStream;

import me.branelia.action.TBActionManager;
import me.branelia.center.action.TBTokenMsgAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.qiniu.auth.JSONObjectRet;
import me.branelia.qiniu.io.IO;
import me.branelia.qiniu.io.PutExtra;
import me.branelia.qiniu.utils.InputStreamAt;
import me.branelia.util.OnUpLoadFileListener;

import org.json.JSONObject;

public class TBUpFileUtil {

	public String UP_TOKEN = "";
	private static String bucketName = "corax";
	private static String domain = bucketName + ".qiniudn.com";
	private static String requestdomain = "files.example";

	/**
	 * Set before each upload starts and cleared in both the success and failure callbacks.
	 */
	private static boolean uploading = false;
	
	public static void upLoadImage(String fileUrl, String uptoken, String filename,
			final OnUpLoadFileListener listener) {
		if (!uploading) {
			uploading = true;
			String key = filename;

			PutExtra extra = new PutExtra();
			extra.checkCrc = PutExtra.AUTO_CRC32;
			extra.params.put("x:arg", "value");

			IO.putFile(TBApplicationContext.getInstance(), uptoken, key, fileUrl, extra, new JSONObjectRet() {
				public void onSuccess(JSONObject resp) {
					uploading = false;
					listener.upFile(key);
				}

				public void onFailure(Exception ex) {
					uploading = false;
				}
			});
		}
	}
	
	public static void doMsgSound(String uptoken, InputStream is, String filename) {
		
		if (!uploading) {
			uploading = true;
			String key = filename;

			PutExtra extra = new PutExtra();
			extra.checkCrc = PutExtra.AUTO_CRC32;
			extra.params.put("x:arg", "value");

			InputStreamAt isa = InputStreamAt.fromInputStream(TBApplicationContext.getInstance(), is);
			IO.put(uptoken, key, isa, extra, new JSONObjectRet() {
				public void onSuccess(JSONObject resp) {
					uploading = false;
					TBActionManager.getInstance().run("send_msg", null,"http://" + requestdomain + "/" + key,TBTokenMsgAction.soundTime);
				}

				public void onFailure(Exception ex) {
					uploading = false;
				}
			});
		}
	}
}
