package me.branelia.core;

import android.os.AsyncTask;

/**
 * Runs a TBCallBack: onCallBackStart in the background, the other two on the UI thread.
 */
public class TBAsyncTask extends AsyncTask<Object, Object, Object> {
	private TBCallBack mCallBack;

	public TBAsyncTask(TBCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return mCallBack.onCallBackStart(params);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		mCallBack.onCallBackPrograss(values);
	}

	@Override
	protected void onPostExecute(Object result) {
		mCallBack.onCallBackFinish(result);
	}
}
