/*
 * Loads the personal message list from PersonMsgListModel.getPsersonMsgListInfo and refreshes
 * three unread badges with each page. run reads an Integer type from obj[0] and passes it to the
 * task. Type 1 skips the last-page check, and its result clears the adapter before adding; other
 * types load only while the model has more pages and then append. onPostExecute stores the
 * result's message info in the static TBEvenCateActivity.message, calls setPerson(0) on it, and
 * sets each badge from the pushed, reply and system counts. isRunning allows one request at a
 * time, and isFrist shows the loading layout only until the first response.
 */
package me.branelia.center.action;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.branelia.action.TBAction;
import me.branelia.action.TBActionManager;
import me.branelia.center.activity.TBPersonMsgAdapter;
import me.branelia.center.model.PersonMsgListModel;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.PersonMsgList;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.waterfall.TBListView;

public class TBPersonMsgAction extends TBAction {
	private PersonMsgListModel model;
	private boolean isRunning;
	private Activity activity;
	private TBPersonMsgAdapter adapter;
	private TBListView mList;
	private RelativeLayout layout;
	private boolean isFrist;
	private  TextView mTuiCount;
	private  TextView mReplyCount;
	private  TextView mSysCount;
	/**
	 * Type from the latest run, read in onPostExecute to decide whether to clear the adapter;
	 * isRunning blocks a new run from overwriting it while a task is pending.
	 */
	private int type;

	public TBPersonMsgAction(Activity act, TBListView list,
			TBPersonMsgAdapter adapter,TextView mTuiCount,TextView mReplyCount,
			TextView mSysCount,RelativeLayout layout) {
		super(act);
		this.layout = layout;
		isFrist = true;
		activity = act;
		isRunning = false;
		model = new PersonMsgListModel();
		this.adapter = adapter;
		mList = list;
		this.mTuiCount=mTuiCount;
		this.mReplyCount=mReplyCount;
		this.mSysCount=mSysCount;
	}

	@Override
	public void run(final Object... obj) {
		if (!isRunning) {
			isRunning = true;
			if (isFrist) {
				layout.setVisibility(View.VISIBLE);
			}
			// obj[0] must be an Integer; it is stored in type and also sent to the task as the
			// request parameter.
			type=(Integer) obj[0];
			// type 1 reloads from the start, so it ignores the last-page check
			if((Integer) obj[0]==1){
				if (Build.VERSION.SDK_INT >= 11) {
					new PersonMsgAsync().executeOnExecutor(TBActionManager.executor,
							new Integer[] { (Integer) obj[0] });
				} else {
					new PersonMsgAsync().execute(new Integer[] { (Integer) obj[0] });

				}
				// The early return stops the append path below, with its last-page check, from
				// starting a second task.
				return;
			}
			// For any other type, this check stops the footer and releases the guard without
			// starting a task.
			if (model.isLastPage()) {
				mList.stopLoadMore();
				isRunning = false;
				return;
			}
			if (Build.VERSION.SDK_INT >= 11) {

				new PersonMsgAsync().executeOnExecutor(TBActionManager.executor,
						new Integer[] { (Integer) obj[0] });
			} else {
				new PersonMsgAsync().execute(new Integer[] { (Integer) obj[0] });

			}
		}
	}

	class PersonMsgAsync extends AsyncTask<Integer, String, PersonMsgList> {

		@Override
		protected PersonMsgList doInBackground(Integer... params) {
			PersonMsgList result = null;
			try {
				result = model.getPsersonMsgListInfo(params[0]);

			} catch (final TBException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// These resets repeat in onPostExecute, which still receives the null
						// result.
						isRunning = false;
						TBPublicToast.makeText(e.getMsg());
						isFrist = false;
						layout.setVisibility(View.GONE);

					}
				});
			}
			return result;
		}

		@Override
		protected void onPostExecute(PersonMsgList result) {

			super.onPostExecute(result);

			layout.setVisibility(View.GONE);
			isFrist = false;
			isRunning = false;
			// The footer is stopped for every result, a failed load included.
			mList.stopLoadMore();
			if (result != null) {
				if(result.getMessage_info()!=null){
				// Stored in a static field of TBEvenCateActivity, so the counts can still be
				// reached there after this task ends.
				TBEvenCateActivity.message=result.getMessage_info();
				// Applied to the object just stored, so TBEvenCateActivity.message reflects the
				// change.
				TBEvenCateActivity.message.setPerson(0);
				// Each badge is hidden at 0 or below, shows the number from 1 to 9, and shows ".."
				// above 9; for example, 4 shows "4" and 12 shows "..".
				if(TBEvenCateActivity.message.getPushed_by()>0){
					mTuiCount.setVisibility(View.VISIBLE);
					if(TBEvenCateActivity.message.getPushed_by()>9){
						mTuiCount.setText("..");
					}
					else{
						mTuiCount.setText(TBEvenCateActivity.message.getPushed_by()+"");
					}
				}
				else{
					mTuiCount.setVisibility(View.GONE);
				}
				if(TBEvenCateActivity.message.getReply_by()>0){
					mReplyCount.setVisibility(View.VISIBLE);
					if(TBEvenCateActivity.message.getReply_by()>9){
						mReplyCount.setText("..");
					}
					else{
						mReplyCount.setText(TBEvenCateActivity.message.getReply_by()+"");
					}
				}
				else{
					mReplyCount.setVisibility(View.GONE);
				}
				if(TBEvenCateActivity.message.getSystem()>0){
					mSysCount.setVisibility(View.VISIBLE);
					if(TBEvenCateActivity.message.getSystem()>9){
						mSysCount.setText("..");
					}
					else{
						mSysCount.setText(TBEvenCateActivity.message.getSystem()+"");
					}
				}
				else{
					mSysCount.setVisibility(View.GONE);
				}
				
				}
				// A type 1 reload clears the old rows so the new first page replaces them. This
				// also runs when getMessage_info is null, since only the badge updates depend on
				// it.
				if (type==1) {
					adapter.clearList();
				}
				// Only a non-null result reaches the adapter.
				adapter.add(result.getList_res());
				adapter.notifyDataSetChanged();
			}
		}
	}
}
