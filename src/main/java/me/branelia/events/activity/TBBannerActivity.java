/*
 * Shows the event list for one topic banner and lets the user join it or open an event.
 * interActivity stores the banner in a static field before starting the screen, so onCreate reads
 * it from there instead of from the Intent. Loading goes through a BannerListCall run by
 * TBAsyncTask. onCallBackStart fetches a page keyed by the banner tag and the saved page cursor,
 * and onCallBackFinish fills the adapter and hides the loading views. Refresh swaps in a fresh
 * callback to reset the cursor, while load more reuses the current one to continue paging.
 */
package me.branelia.events.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventInfo;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.util.TBListViewListener;
import me.branelia.waterfall.TBListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题报名页
 */
public class TBBannerActivity extends TBActivity implements View.OnClickListener,
		TBListViewListener, AdapterView.OnItemClickListener {

	private TBEvenListAdapter mAdapter;
	private BannerListCall mListCall;
	/**
	 * Static so interActivity can hand over the banner without the Intent, and every instance of
	 * the screen shares the same value.
	 */
	private static TopicInfo mBanner;
	private RelativeLayout mLoadLayout;
	private TextView mJoin;
	private TextView title;
	private ImageView mNoImage;
	private TBListView mList;
	private ImageView back;
	/**
	 * Public and static so code elsewhere can set it; onResume puts it at the top of the list
	 * once, then clears it.
	 */
	public static TopicInfo mTopic;

	public static void interActivity( Activity context,
			TopicInfo banner) {
		mBanner = banner;
		Intent intent = new Intent(context, TBBannerActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated after the process was killed, the static banner is gone: the screen closes.
		if (mBanner == null) {
			finish();
			return;
		}
		setContentView(R.layout.banner_list);
		TBApplicationContext.getInstance().addActivity(this);

		MobclickAgent.onEvent(this, "tag");

		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.center_title);
		mJoin = (TextView) findViewById(R.id.banner_join);
		mLoadLayout = (RelativeLayout) findViewById(R.id.load_layout);
		mNoImage = (ImageView) findViewById(R.id.banner_image);

		mList = (TBListView) findViewById(R.id.even_list);
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(true);
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);

		mAdapter = new TBEvenListAdapter(this, mList);
		mList.setAdapter(mAdapter);

		back.setOnClickListener(this);
		mJoin.setVisibility(View.VISIBLE);
		mJoin.setOnClickListener(this);
		title.setText(mBanner.getTag());

		// Loads the first page and also creates the first BannerListCall, which load more needs
		// because it does not create one.
		onTBListRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTopic != null) {
			mAdapter.addItem(mTopic, 0);
		}
		mTopic = null;
		mAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.banner_join:
			TBBoActivity.interActivity(this, mBanner.getTag());
			break;
		}
	}

	@Override
	public void onTBListRefresh() {
		// A new callback starts with a null cursor and isFrist true, so its first finished page
		// replaces the list instead of being appended.
		mListCall = new BannerListCall();
		listCall();
	}

	@Override
	public void onTBListLoadMore() {
		listCall();
	}

	private void listCall() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TBAsyncTask(mListCall)
					.executeOnExecutor(TBApplicationContext.EXECUTOR);
		} else {
			new TBAsyncTask(mListCall).execute();
		}
	}

	class BannerListCall implements TBCallBack {

		private String page_cursor;
		private boolean isFrist = true;

		@Override
		public Object onCallBackStart(Object... params) {

			EventInfo res = null;
			try {
				// After the first request, a null cursor means no further page was offered, so no
				// request is made and null is returned, leaving the list as it is.
				if (isFrist || page_cursor != null) {
					String json = TBHttpClient.getinfo(
							"get",
							String.format(TBHttpUrl.EVENCOUN_NEW,
									"china"),
							new String[] { "page_cursor", "tag", "banners" },
							new String[] { page_cursor, mBanner.getTag(),
									"true" });
					if (json != null) {
						try {
							JSONObject o = new JSONObject(json);
							Gson gson = new Gson();
							res = gson.fromJson(o.getString("res"),
									EventInfo.class);
							// The cursor only moves when the response carries a res body;
							// otherwise the old cursor stays and the same page is asked for next
							// time.
							if (res.getRes() != null) {
								page_cursor = res.getRes().getPage_cursor();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {

						res = null;
					}
				}
			} catch (TBException e) {
				// On a failed request, the first-page flag is cleared and the loader is hidden
				// through the UI thread; null is still returned.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isFrist = false;
						mLoadLayout.setVisibility(View.GONE);
					}
				});
			}

			return res;
		}

		@Override
		public void onCallBackPrograss(Object... params) {

		}

		@Override
		public void onCallBackFinish(Object params) {
			mLoadLayout.setVisibility(View.GONE);
			mList.stopLoadMore();
			mList.stopRefresh();
			if (params != null) {
				EventInfo even = (EventInfo) params;
				// Only the first page after a refresh clears the list; later pages are added after
				// the items already shown.
				if (isFrist) {
					mAdapter.clearList();
				}
				mAdapter.addItemLast(even.getRes());
				mAdapter.notifyDataSetChanged();
			}

			// The empty image appears whenever the adapter holds nothing, including after a failed
			// first load.
			if (mAdapter.getCount() == 0) {
				mNoImage.setVisibility(View.VISIBLE);
			} else {
				mNoImage.setVisibility(View.GONE);
			}

			isFrist = false;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions below 2 are not adapter items here, so the adapter index is position minus 2;
		// for example, position 5 opens item 3.
		if (position >= 2) {
			TBTopicActivity.interActivity(this, mAdapter.getItem(position - 2));
		}
	}
}
