// Stand-in for the Umeng update SDK: compares the app's versionCode with the one the app's backend publishes.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UmengUpdateAgent {
	private static final String VERSION_URL = "https://api.service.example:8892/app/version";
	private static UmengUpdateListener sListener;
	private static boolean sAutoPopup = true;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		// The stand-in checks on any network.
	}

	public static void setUpdateCheckConfig(boolean check) {
		// The stand-in has no manifest keys to check.
	}

	/** Checks off the main thread; the listener set by then gets the result on the main thread. */
	public static void update(final Context context) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// Any failure, and any non-zero backend status, stays 3, which Umeng's
				// UpdateStatus names Timeout; this stub never reports 2, the no-Wi-Fi status.
				int status = 3;
				UpdateResponse info = null;
				try {
					int own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					InputStream in = conn.getInputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
					in.close();
					JSONObject json = new JSONObject(out.toString("UTF-8"));
					if (json.getInt("status") == 0) {
						JSONObject res = json.getJSONObject("res");
						info = new UpdateResponse();
						info.versionCode = res.getInt("version_code");
						info.version = res.optString("version");
						info.updateLog = res.optString("update_log");
						status = info.versionCode > own ? 0 : 1;
					}
				} catch (Exception e) {
					info = null;
				}
				handler.post(new Result(context, status, status == 0 ? info : null));
			}
		}).start();
	}

	private static class Result implements Runnable {
		private final Context context;
		private final int status;
		private final UpdateResponse info;

		Result(Context context, int status, UpdateResponse info) {
			this.context = context;
			this.status = status;
			this.info = info;
		}

		public void run() {
			if (sListener != null)
				sListener.onUpdateReturned(status, info);
			if (status == 0 && sAutoPopup)
				showUpdateDialog(context, info);
		}
	}

	/** Offers the new version; updating opens the app's store page. */
	public static void showUpdateDialog(final Context context, UpdateResponse info) {
		// Umeng's own dialog downloads and installs the new package; this stub only opens the
		// store page and ignores any download link in the response.
		new AlertDialog.Builder(context).setTitle("发现新版本 " + info.version).setMessage(info.updateLog)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (android.content.ActivityNotFoundException e) {
							// No store on the device.
						}
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
