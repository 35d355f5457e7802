// Stand-in for the JPush Android SDK: keeps the alias/tags here; pushes arrive as broadcasts with JPush's actions.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static String sAlias;

	public static void init(Context context) {
		// No push service to start: the stand-in's messages come as broadcasts sent to the app.
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		setAliasAndTags(context, alias, tags, null);
	}

	/** A null alias leaves the stored one unchanged, "" clears it; the app sets no tags. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		if (alias != null)
			sAlias = alias.length() == 0 ? null : alias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.gotResult(0, alias, tags);
				}
			});
		}
	}

	/** The alias set last, or null when none is set. */
	public static String getAlias(Context context) {
		return sAlias;
	}
}
