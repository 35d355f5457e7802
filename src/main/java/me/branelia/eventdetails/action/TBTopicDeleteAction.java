/*
 * Deletes a topic in the background through TopicDeleteModel. When the model returns true, it
 * shows a success toast and finishes the hosting activity. run takes the topic id as its first
 * argument and passes it to DeleteAsync. A TBException is reported through handleMsg on the UI
 * thread and yields null, so nothing further happens.
 */
package me.branelia.eventdetails.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import me.branelia.R;
import me.branelia.action.TBAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.eventdetails.model.TopicDeleteModel;

/**
 * 微博转播删除接口
 *
 */
public class TBTopicDeleteAction extends TBAction{

	private Activity activity;
	private TopicDeleteModel model;
	private String topic_id;
	private boolean isRunning;
	public TBTopicDeleteAction(Activity nav) {
		super(nav);
		model=new TopicDeleteModel();
		isRunning=false;
		activity=nav;
	}

	@Override
	public void run(Object... paramsValues) {
		if(!isRunning){
			topic_id=(String) paramsValues[0];
			if (Build.VERSION.SDK_INT >= 11) {
				new DeleteAsync().executeOnExecutor(TBApplicationContext.EXECUTOR,topic_id);
			}else {
				new DeleteAsync().execute(topic_id);
			}
		}
	}
	class DeleteAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return model.deleteTopic(params[0]);
			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleMsg(activity, e,true);
					}
				});
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result (after an error) and false both leave the activity open; only true
			// closes it.
			if(result!=null){
				if(result){
					TBPublicToast.makeText(R.string.topic_delete_success);
					activity.finish();
				}
			}
		}

	}
}
