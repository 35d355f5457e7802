/*
 * Opens the inherited web screen on the ABOUTTUIBO page with the about title. Display and back
 * handling come unchanged from TBProtocalActivity.
 */
package me.branelia.setting.activity;

import android.app.Activity;
import android.content.Intent;

import me.branelia.R;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.main.register.activity.TBProtocalActivity;

/**
 * 描述:关于推播，网页显示 ABOUTTUIBO
 */
public class TBAboutBraneliaActivity extends TBProtocalActivity {

	public static void interActivity(Activity context) {
		Intent intent = new Intent(context, TBAboutBraneliaActivity.class);
		intent.putExtra("url", TBHttpUrl.ABOUTTUIBO);
		intent.putExtra("title", context.getString(R.string.about_branelia));
		context.startActivity(intent);
	}
}
