package me.branelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.main.register.model.RegisterModel;
import me.branelia.core.model.UserInfo;
import me.branelia.push.JPushReceiver;

/**
 * What the host does around the app in tests and in the start: the backend replacement, fresh
 * process statics, the main looper, and the screens that the app starts.
 */
public final class Screens {
	private Screens() {
	}

	/** Starts the backend replacement with empty state and forgets the statics of an earlier app run. */
	public static void fresh() {
		Backend.start();
		Backend.reset();
		for (String name : new String[] { "me.branelia.core.TBSqlite", "me.branelia.action.TBActionManager",
				"me.branelia.core.model.UserInfo", "cn.jpush.android.api.JPushInterface" }) {
			try {
				for (Field f : Class.forName(name).getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
						f.setAccessible(true);
						Class<?> t = f.getType();
						f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
								: t == double.class ? (Object) 0d : t == float.class ? (Object) 0f
								: t == long.class ? (Object) 0L : (Object) 0);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		UserInfo.clearInfo();
		UserInfo.user_city = "城市";
		JPushReceiver.ehList.clear();
	}

	/** Registers the account through the app's own model and leaves it as the stored login. */
	public static UserInfo signIn(String account) throws Exception {
		UserInfo u = new RegisterModel().registerUser(account, "123456");
		as(u);
		return u;
	}

	/** Leaves the user as the stored login, as a sign-in does. */
	public static void as(UserInfo u) {
		TBSqlite.getInstance().exitLogin();
		TBSqlite.getInstance().insert(u);
	}

	/** Posts a topic in the city as the stored login, with the keys TBBoActivity sends; gives its id. */
	public static String post(String text, String city) throws Exception {
		return post(text, city, "http://images.example/tuimi/mask_big_01.jpg");
	}

	/** The same with the picture at the URL given in place of the preset background. */
	public static String post(String text, String city, String image) throws Exception {
		JSONObject geo = new JSONObject().put("city", city).put("address", "Main Street");
		String r = TBHttpClient.postinfo("post", TBHttpUrl.TOPIC_REPORT_ADD,
				new String[] { "text", "image", "image_width", "image_height", "publish_geo_detail" },
				new Object[] { text, image, 640, 640, geo });
		return new JSONObject(r).getJSONObject("res").getString("_id");
	}

	/** Runs the main looper (and real background threads) until the condition holds; false on time out. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The next intent that the app asked to start, or null. */
	public static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Creates, starts and resumes the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The activity made again from its saved state, as the system does when the user comes back
	 * after it ended the process: the state goes through a parcel and the class's statics are gone.
	 */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A restored(A a) throws Exception {
		Bundle saved = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(a, saved);
		Parcel p = Parcel.obtain();
		saved.writeToParcel(p, 0);
		p.setDataPosition(0);
		saved = Bundle.CREATOR.createFromParcel(p);
		p.recycle();
		for (Field f : a.getClass().getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
				f.setAccessible(true);
				f.set(null, null);
			}
		return (A) Robolectric.buildActivity(a.getClass(), a.getIntent()).setup(saved).get();
	}

	/** The activity's class and the texts that its visible views show. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getName()).append(':');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0) {
				sb.append(" [").append(t).append(']');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
