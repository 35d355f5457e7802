/*
 * Loads the topic category list off the UI thread. run ignores its arguments and starts a
 * CategoryAsync, which calls TopicCategoryModel.getCategory and returns null when a TBException is
 * thrown. There is no running flag, so each call sends a new request.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.model.CategoryList;
import me.branelia.eventdetails.model.TopicCategoryModel;

@Deprecated
public class TBCategroyAction extends TBAction{

	private Activity activity;
	private TopicCategoryModel model=new TopicCategoryModel();
	public TBCategroyAction(Activity nav) {
		super(nav);
		activity=nav;
	}

	@Override
	public void run(Object... paramsValues) {
		// executeOnExecutor exists from API 11, so newer devices use the shared
		// TBApplicationContext.EXECUTOR and older ones fall back to execute().
		if (Build.VERSION.SDK_INT >= 11) {
			new CategoryAsync().executeOnExecutor(TBApplicationContext.EXECUTOR);
		}else {
			new CategoryAsync().execute();
		}
	}

	class CategoryAsync extends AsyncTask<String, String, CategoryList> {

		@Override
		protected CategoryList doInBackground(String... params) {
			try {
				return model.getCategory();
			} catch (TBException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(CategoryList result) {
			super.onPostExecute(result);
			
		}
		
	}
}
