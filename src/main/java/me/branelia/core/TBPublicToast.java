/*
 * Shows short centered toasts on the application context. Each call replaces the static toast
 * reference, and a null string shows nothing.
 */
package me.branelia.core;

import android.view.Gravity;
import android.widget.Toast;

public class TBPublicToast {
	private static Toast toast=null;
	public static void makeText(String msg){
		if (msg != null){
			toast = Toast.makeText(TBApplicationContext.getInstance(), msg,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	}
	}
	public static void makeText(int resId){
		toast =  Toast.makeText(TBApplicationContext.getInstance(), resId,
		Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
