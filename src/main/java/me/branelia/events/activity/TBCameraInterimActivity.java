/*
 * Empty activity with a static launcher that starts it from a given activity and logs a fixed
 * message when destroyed.
 */
package me.branelia.events.activity;

import android.app.Activity;
import android.content.Intent;

import me.branelia.util.TBLog;

public class TBCameraInterimActivity extends Activity
{

	public static void interActivity(Activity context)
	{
		Intent intent = new Intent(context, TBCameraInterimActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		TBLog.info("htllo");
	}
}
