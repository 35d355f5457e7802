/*
 * Sends a city string to the server through SendCityModel off the UI thread. run stores params[0]
 * in the city field, then starts a SendCityAsync task on the shared application executor, or on
 * the default executor before Honeycomb. The task reads that field and passes it to sendCity, and
 * nothing is done with the result.
 */
package me.branelia.events.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.events.model.SendCityModel;

public class TBSendCityAction extends TBAction {
	
	private SendCityModel model = new SendCityModel();
	private boolean isRunning = false;
	String city;

	public TBSendCityAction(Activity activity) {
		super(activity);
	}
	
	@Override
	public void run(Object... params) {
		if (!isRunning ) {
			city=(String) params[0];
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SendCityAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
			} else {
				new SendCityAsync().execute();
			}
		}
		
	}
	
	class SendCityAsync extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = null;
			try {
				// A TBException is swallowed, so the task then yields null instead of a Boolean.
				b=model.sendCity(city);
			} catch (TBException e) {
				
			}
			return b;
		}
		

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

}
