package me.branelia.events.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.branelia.R;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.center.activity.TBCenterMeActivity;
import me.branelia.center.activity.TBMsgActivity;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.EventInfo;
import me.branelia.core.model.MsgCount;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.util.TBListViewListener;
import me.branelia.util.TBRefreshSoundPool;
import me.branelia.waterfall.TBListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main event feed. It refreshes and loads more by pulling the list, and opens a topic or banner
 * when an item is tapped.
 */
public class TBEvenNewActivity extends TBActivity implements TBListViewListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	// 城市
	private ImageView mTBName;
	// 个人中心
	private ImageView mCenter;
	// 消息
	private ImageView mMsg;
	// 未读消息的标记
	private ImageView mMsgSign;
	// 爆
	private ImageView mBo;
	// 列表
	private TBListView mList;
	private TBEvenListAdapter mAdapter;
	private ImageView mNoImage;
	private EvenListCall mListCall;
	private RelativeLayout mLoadLayout;

	/**
	 * A topic left here is put at the top of the list on the next onResume and then cleared.
	 * interActivity also clears it.
	 */
	public static TopicInfo mTopic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_even_new);
		mTBName = (ImageView) findViewById(R.id.even_name);
		mCenter = (ImageView) findViewById(R.id.even_iv_center);
		mMsg = (ImageView) findViewById(R.id.even_iv_msg);
		mMsgSign = (ImageView) findViewById(R.id.even_msg_count);
		mBo = (ImageView) findViewById(R.id.even_iv_bo);
		mNoImage = (ImageView) findViewById(R.id.even_image);
		mLoadLayout = (RelativeLayout) findViewById(R.id.load_layout);
		mList = (TBListView) findViewById(R.id.even_list);
		mList.setSpaceVisibility(View.VISIBLE);
		mAdapter = new TBEvenListAdapter(TBEvenNewActivity.this, mList);
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(true);
		mList.setAdapter(mAdapter);
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);
		mTBName.setOnClickListener(this);
		mCenter.setOnClickListener(this);
		mMsg.setOnClickListener(this);
		mBo.setOnClickListener(this);
		onTBListRefresh();
		umeng_update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pending topic is added once, at index 0. It is cleared right after so that later
		// resumes do not add it again.
		if (mTopic != null) {
			mAdapter.addItem(mTopic, 0);
		}
		mTopic = null;
		mAdapter.notifyDataSetChanged();
		// executeOnExecutor runs on the shared executor; before Honeycomb only execute() is
		// available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TBAsyncTask(new GetMsgCount()).executeOnExecutor(
					TBApplicationContext.getInstance().EXECUTE);
		} else {
			new TBAsyncTask(new GetMsgCount()).execute();
		}
	}

	private void umeng_update() {
		// Auto popup is off, so the update dialog is shown only from the listener, and only for
		// status 0.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(TBEvenNewActivity.this,
							updateInfo);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Clears the other activities and any pending topic before the feed starts.
	 */
	public static void interActivity(Activity context) {
		TBApplicationContext.getInstance().clearActivity();
		mTopic = null;
		Intent intent = new Intent(context, TBEvenNewActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.even_name:
			mList.setSelection(0);
			break;
		case R.id.even_iv_center:
			TBCenterMeActivity.interActivity(TBEvenNewActivity.this);
			break;
		case R.id.even_iv_msg:
			TBMsgActivity.interActivity(TBEvenNewActivity.this);
			break;
		case R.id.even_iv_bo:
			TBBoActivity.interActivity(TBEvenNewActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTBListRefresh() {
		// A new call resets page_cursor to null and isFrist to true, so the first page is fetched
		// with banners and the list is replaced.
		mListCall = new EvenListCall();
		TBApplicationContext.getInstance().addLocationAction(mListCall);
	}

	@Override
	public void onTBListLoadMore() {
		// Reuses the current call, so the request continues from its stored page_cursor and the
		// results are appended.
		TBApplicationContext.getInstance().addLocationAction(mListCall);
	}

	class EvenListCall implements TBCallBack {
		private String page_cursor;

		public EvenListCall() {
		}

		private boolean isFrist = true;
		private boolean isLastPage;

		@Override
		public Object onCallBackStart(Object... params) {
			// After the last page, load more sends no request.
			if (isLastPage) {
				return null;
			}
			try {
				// banners are only requested for the first page
				boolean isAll = false;
				// Banners are requested only while no cursor is held, which means only the first
				// page of this call.
				if (page_cursor != null) {
					isAll = false;
				} else {
					isAll = true;
				}
				// The city comes from preferences, defaults to the beijing string, and is
				// URL-encoded as UTF-8 into EVEN_LIST.
				String str = TBHttpClient.getinfo(
						"get",
						String.format(
								TBHttpUrl.EVEN_LIST,
								URLEncoder.encode(
										mUserInfoShare.getString(
												"user_city",
												TBEvenNewActivity.this
														.getString(R.string.beijing)),
										"UTF-8")), new String[] {
								"page_cursor", "banners" }, new String[] {
								page_cursor, isAll + "" });
				Gson mGson = new Gson();
				JSONObject job = new JSONObject(str);
				EventInfo info = mGson.fromJson(job.getString("res"),
						EventInfo.class);
				// The cursor advances only on a non-empty value; an empty one marks the last page.
				if (info.getRes().getPage_cursor() != null
						&& !info.getRes().getPage_cursor().equals("")) {
					this.page_cursor = info.getRes().getPage_cursor();
				} else {
					isLastPage = true;
				}
				return info;
			} catch (TBException e) {
				// List views may only be touched on the UI thread, so the spinners are stopped and
				// the loading layout hidden there.
				TBEvenNewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mList.stopLoadMore();
						mList.stopRefresh();
						mLoadLayout.setVisibility(View.GONE);
					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackPrograss(Object... params) {
		}

		@Override
		public void onCallBackFinish(Object result) {
			// Loading and refresh indicators are stopped whether or not a result arrived.
			TBEvenNewActivity.this.mLoadLayout.setVisibility(View.GONE);
			mList.stopLoadMore();
			mList.stopRefresh();
			if (result != null) {
				EventInfo info = (EventInfo) result;
				// isFrist is cleared at the end only when a result came, so after a failed first
				// page the next result still replaces the list.
				if (isFrist) {
					TBRefreshSoundPool.getInstance().playSound();
					int msgCount = 0;
					if (info.getRes().getMessage_info() != null) {
						MsgCount msg = info.getRes().getMessage_info();
						msgCount = msg.getPerson() + msg.getSystem()
								+ msg.getReply_by() + msg.getPushed_by();
					}
					mAdapter.clearList();
					mAdapter.addItemTop(info.getRes());

					// only the first banner is shown, at position 2
					if (info.getSnapshot().getBanners().getBanner_list() != null
							&& info.getSnapshot().getBanners().getBanner_list()
									.size() != 0) {
						TopicInfo banner_info = new TopicInfo();
						BannerInfo mInfo = info.getSnapshot().getBanners()
								.getBanner_list().get(0);
						banner_info.setBanner(true);
						banner_info.setImage(mInfo.getImage_url());
						banner_info.setTag(mInfo.getTag());
						// The banner goes in at adapter index 2, among the first page's items.
						mAdapter.addItem(banner_info, 2);
					}
				} else {
					mAdapter.addItemLast(info.getRes());
				}
			}
			if (mAdapter.getCount() == 0) {
				mNoImage.setVisibility(View.VISIBLE);
			} else {
				mNoImage.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
			if (result != null) {
				isFrist = false;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 and 1 are not adapter items. Position p maps to item p-2, so position 2 is
		// item 0.
		if (position > 1) {
			TopicInfo item = mAdapter.getItem(position - 2);
			if (item.isBanner()) {
				TBBannerActivity.interActivity(TBEvenNewActivity.this, item);
			} else {
				TBTopicActivity.interActivity(TBEvenNewActivity.this,
						mAdapter.getItem(position - 2));
			}
		}

	}

	class GetMsgCount implements TBCallBack {

		@Override
		public Object onCallBackStart(Object... params) {
			EventInfo info = null;
			String str;
			try {
				str = TBHttpClient.getBeta("get", TBHttpUrl.MSG_COUNT);
				Gson mGson = new Gson();
				info = mGson.fromJson(str, EventInfo.class);
			} catch (TBException e) {
				e.printStackTrace();
			}
			return info;
		}

		@Override
		public void onCallBackPrograss(Object... params) {
		}

		@Override
		public void onCallBackFinish(Object result) {
			if (result != null) {
				MsgCount msg = ((EventInfo) result).getRes()
						.getMessage_info();
				updateMsg(msg);
			}
			// The badge is recomputed from the four stored counts even when the request failed.
			// For example, 0+1+0+0 shows it.
			int msgCount = mUserInfoShare.getInt("pushed_by", 0)
					+ mUserInfoShare.getInt("reply_by", 0)
					+ mUserInfoShare.getInt("system", 0)
					+ mUserInfoShare.getInt("person", 0);
			if (msgCount > 0) {
				mMsgSign.setVisibility(View.VISIBLE);
			} else {
				mMsgSign.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back also exits the whole application, not just this screen.
		TBApplicationContext.getInstance().exit();
	}

}
