/*
 * Backs a list view of topics from an in-memory list, binding each row to a screen-wide square
 * image with a mask overlay, text, address, push count and reply count; banner items show only the
 * image. Row taps and the buttons of two "more" dialogs all arrive in the one onClick, keyed by
 * view id. A "more" tap records its row in mPostion, which message, share, delete and report later
 * read. Delete, report and push run as TBAsyncTask callbacks whose finish step shows a toast, and
 * delete and push also change the list. The constructor configures UMeng sharing for WeChat,
 * Moments, QQ and QZone, which the share button fills with the chosen topic.
 */
package me.branelia.events.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;

import me.branelia.R;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.EventListInfo;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.util.TBLog;
import me.branelia.util.TBPushSoundPool;
import me.branelia.waterfall.ScaleImageView;
import me.branelia.waterfall.TBListView;

public class TBEvenListAdapter extends BaseAdapter implements View.OnClickListener {
	private TBActivity mContext;
	private ArrayList<TopicInfo> list;
	private Dialog mMeMoreDialog;
	private Dialog mOtherMoreDialog;
	/**
	 * Row index of the last "more" tap, read later by message, share, and the DeleteCall and
	 * ReportCall field initialisers.
	 */
	private int mPostion;
	private UMSocialService mController;
	/**
	 * Loaded once from TBSqlite at construction; onClick compares its id with a topic author's id
	 * to choose a dialog.
	 */
	private UserInfo mUser;
	private SharedPreferences mUserInfoShare;
	/**
	 * Used only by updateView to find the on-screen child for one row.
	 */
	private TBListView mListView;

	/**
	 * Dialogs and share settings are built once here so that onClick only has to show or fill
	 * them.
	 */
	public TBEvenListAdapter(TBActivity context, TBListView listview) {
		mContext = context;
		list = new ArrayList<TopicInfo>();
		mUser = TBSqlite.getInstance().getUser();
		mUserInfoShare = context.getSharedPreferences("user_info.xml", Context.MODE_PRIVATE);
		mListView = listview;
		// Both dialogs register this adapter as listener, so their button ids join the row ids in
		// the same onClick switch.
		initOtherMoreDialog();
		initMeMoreDialog();
		initShare();
	}

	private void initOtherMoreDialog() {
		mOtherMoreDialog = new Dialog(mContext, R.style.dialog);
		mOtherMoreDialog.setCanceledOnTouchOutside(true);
		mOtherMoreDialog.setContentView(R.layout.more_option);
		mOtherMoreDialog.findViewById(R.id.more_msg).setOnClickListener(this);
		mOtherMoreDialog.findViewById(R.id.more_report).setOnClickListener(this);
		mOtherMoreDialog.findViewById(R.id.more_share).setOnClickListener(this);
	}

	private void initMeMoreDialog() {
		mMeMoreDialog = new Dialog(mContext, R.style.dialog);
		mMeMoreDialog.setCanceledOnTouchOutside(true);
		mMeMoreDialog.setContentView(R.layout.dialog_me_topic_more);
		mMeMoreDialog.findViewById(R.id.delete_btn).setOnClickListener(this);
		// more_share exists in both dialogs; one onClick case serves both and cancels both.
		mMeMoreDialog.findViewById(R.id.more_share).setOnClickListener(this);
	}

	private void initShare() {
		mController = UMServiceFactory.getUMSocialService("me.branelia");
		// 设置分享平台
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);

		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mContext, TBApplicationContext.WX_APPID);
		wxHandler.addToSocialSDK();
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext, TBApplicationContext.WX_APPID);
		// Both WeChat handlers use the same app id; only this flag makes the second one target
		// Moments.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// qq分享
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mContext, TBApplicationContext.QQ_APPID, TBApplicationContext.QQ_APP_KEY);
		qqSsoHandler.addToSocialSDK();
		// qq空间分享
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mContext, TBApplicationContext.QQ_APPID, TBApplicationContext.QQ_APP_KEY);
		qZoneSsoHandler.addToSocialSDK();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TopicInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes when rows are inserted above.
		return position;
	}

	/**
	 * None of the list-changing methods here call notifyDataSetChanged, so the caller must after
	 * clearing or adding.
	 */
	public void clearList() {
		if (list != null)
			list.clear();
	}

	public ArrayList<TopicInfo> getList() {
		return list;
	}

	public void addList(ArrayList<TopicInfo> topic) {
		if (topic != null)
			list.addAll(topic);
	}

	/**
	 * Inserting at index 0 shifts every existing row down by one, which is why TuiCall finds its
	 * topic again by identity.
	 */
	public void addTopic(TopicInfo topic) {
		if (topic != null)
			list.add(0, topic);
	}

	/**
	 * A null batch or a null list inside it is a no-op.
	 */
	public void addItemLast(EventListInfo datas) {
		if (datas != null && datas.getList_res() != null) {
			list.addAll(datas.getList_res());
		}
	}

	/**
	 * ArrayList.add throws IndexOutOfBoundsException for an index below 0 or above the current
	 * size.
	 */
	public void addItem(TopicInfo topic, int index) {
		if (topic != null)
			list.add(index, topic);
	}

	/**
	 * The batch keeps its own order and goes ahead of all existing rows.
	 */
	public void addItemTop(EventListInfo datas) {
		if (datas != null && datas.getList_res() != null) {
			list.addAll(0, datas.getList_res());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as tag, so findViewById runs only for
		// newly inflated rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.even_item_new, null);
			holder = new ViewHolder();
			holder.image = (ScaleImageView) convertView.findViewById(R.id.even_image);
			holder.imageMask = (ScaleImageView) convertView.findViewById(R.id.even_image_mask);
			holder.content = (TextView) convertView.findViewById(R.id.even_text);
			holder.address = (TextView) convertView.findViewById(R.id.even_address);
			holder.addressSign = (ImageView) convertView.findViewById(R.id.even_address_icon);
			holder.tuiLayout = (LinearLayout) convertView.findViewById(R.id.even_tui_layout);
			holder.tui = (ImageView) convertView.findViewById(R.id.even_tui_icon);
			holder.tuiCount = (TextView) convertView.findViewById(R.id.even_tui_count);
			holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.even_reply_layout);
			holder.replyCount = (TextView) convertView.findViewById(R.id.even_reply_count);
			holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.even_more_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TopicInfo topic = list.get(position);
		// Image and mask are both forced square at the screen width, e.g. 1080 wide gives 1080 by
		// 1080.
		int screenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
		holder.image.setImageWidth(screenWidth);
		holder.image.setImageHeight(screenWidth);
		// The URL is the topic image plus the AVATAR_FORMAT_LARGE suffix.
		TBApplicationContext.getInstance().getFileFether().loadImage(topic.getImage() + TBHttpUrl.AVATAR_FORMAT_LARGE, holder.image);
		holder.imageMask.setImageWidth(screenWidth);
		holder.imageMask.setImageHeight(screenWidth);
		// A transparent mask is used for banners and for images whose path contains "tuimi/mask";
		// all other rows get the msk_first_page overlay.
		if (topic.getImage().contains("tuimi/mask") || topic.isBanner()) {
			holder.imageMask.setImageResource(R.drawable.tb_trans);
		} else {
			holder.imageMask.setImageResource(R.drawable.msk_first_page);
		}

		// Every part is set VISIBLE again because a recycled row may come from a banner where they
		// were GONE.
		if (!topic.isBanner()) {
			holder.content.setVisibility(View.VISIBLE);
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.tuiLayout.setVisibility(View.VISIBLE);
			holder.moreLayout.setVisibility(View.VISIBLE);
			holder.address.setVisibility(View.VISIBLE);
			holder.addressSign.setVisibility(View.VISIBLE);
			holder.content.setText(topic.getText());
			holder.replyCount.setText(topic.getComments() + "");
			if (topic.getPublish_geo_detail() != null && topic.getPublish_geo_detail().getAddress() != null) {
				holder.address.setText(topic.getPublish_geo_detail().getAddress());
				// The same-city icon needs a non-null static user_city equal to the topic city;
				// otherwise the national icon is shown.
				if (UserInfo.user_city != null && UserInfo.user_city.equals(topic.getCity())) {
					holder.addressSign.setImageResource(R.drawable.icon_same_city);
				} else {
					holder.addressSign.setImageResource(R.drawable.icon_national);
				}
			} else {
				// Clearing the text stops a recycled row from showing the previous topic's
				// address.
				holder.address.setText("");
				holder.addressSign.setImageResource(R.drawable.icon_national);
			}
			loadData(holder, position);

			// The position tags tell onClick which row was tapped; they are rewritten on every
			// bind, so reused views point at their current row.
			holder.tuiLayout.setTag(position);
			holder.moreLayout.setTag(position);
			holder.tuiLayout.setOnClickListener(this);
			holder.moreLayout.setOnClickListener(this);
		} else {
			holder.content.setVisibility(View.GONE);
			holder.replyLayout.setVisibility(View.GONE);
			holder.tuiLayout.setVisibility(View.GONE);
			holder.moreLayout.setVisibility(View.GONE);
			holder.address.setVisibility(View.GONE);
			holder.addressSign.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Shared by getView and updateView so that refreshing one row shows the same push icon and
	 * count as a full bind.
	 */
	private void loadData(ViewHolder holder, int position) {
		TopicInfo topic = list.get(position);
		if (topic.getAuth().isIs_pushed()) {
			holder.tui.setImageResource(R.drawable.btn_put_press);
		} else {
			holder.tui.setImageResource(R.drawable.btn_put);
		}
		holder.tuiCount.setText(topic.getPushed_by() + "");

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.even_more_layout:
			// The dialogs read this field later rather than the tag, so a newer tap on another row
			// changes their target. Delete and report take their topic when they are tapped.
			mPostion = (Integer) view.getTag();
			// The author of the topic gets the delete dialog; everyone else gets the message and
			// report dialog.
			if (list.get(mPostion).getUser().get_id().equals(mUser.get_id())) {
				mMeMoreDialog.show();
			} else {
				mOtherMoreDialog.show();
			}
			break;
		case R.id.more_msg:
			mOtherMoreDialog.cancel();
			TBPersonActivity.interActivity(mContext, list.get(mPostion).getUser());
			break;

		case R.id.delete_btn:
			mMeMoreDialog.cancel();
			// From Honeycomb on, the task runs on TBApplicationContext.EXECUTOR; older versions
			// use plain execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new TBAsyncTask(new DeleteCall()).executeOnExecutor(TBApplicationContext.EXECUTOR);
			} else {
				new TBAsyncTask(new DeleteCall()).execute();
			}
			break;
		case R.id.more_report:
			mOtherMoreDialog.cancel();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new TBAsyncTask(new ReportCall()).executeOnExecutor(TBApplicationContext.EXECUTOR);
			else
				new TBAsyncTask(new ReportCall()).execute();
			break;
		case R.id.even_tui_layout:
			// The push action takes its row from the tapped view's tag, not from mPostion.
			int itemIndex = (Integer) view.getTag();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new TBAsyncTask(new TuiCall(itemIndex)).executeOnExecutor(TBApplicationContext.EXECUTOR);
			} else {
				new TBAsyncTask(new TuiCall(itemIndex)).execute();
			}
			break;
		case R.id.more_share:
			// Records a "share" analytics event before the share panel opens.
			MobclickAgent.onEvent(mContext, "share");

			mOtherMoreDialog.cancel();
			mMeMoreDialog.cancel();
			// The shared topic is whichever row mPostion holds when share is tapped.
			TopicInfo mTopic = list.get(mPostion);
			// 设置微信分享平台分享内容
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent(mTopic.getText() + mContext.getString(R.string.topic_branelia));
			weixinContent.setTitle("推播");
			weixinContent.setShareImage(new UMImage(mContext, mTopic.getImage()));
			weixinContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
			mController.setShareMedia(weixinContent);

			// 设置朋友圈分享内容,标题使用话题文字
			CircleShareContent circleContent = new CircleShareContent();
			circleContent.setShareContent(mTopic.getText() + mContext.getString(R.string.topic_branelia));
			// Unlike the other platforms, Moments uses the topic text plus the suffix string as
			// its title instead of the fixed title.
			circleContent.setTitle(mTopic.getText() + mContext.getString(R.string.topic_branelia));
			circleContent.setShareImage(new UMImage(mContext, mTopic.getImage()));
			circleContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
			mController.setShareMedia(circleContent);

			// 设置QQ分享平台分享内容
			QQShareContent qqShareContent = new QQShareContent();
			// QQ and QZone also put the topic URL (TOPICURL followed by the id) inside the text,
			// besides setting it as target.
			qqShareContent.setShareContent(mTopic.getText() + TBHttpUrl.TOPICURL + mTopic.get_id() + mContext.getString(R.string.topic_branelia));
			qqShareContent.setTitle("推播");
			qqShareContent.setShareImage(new UMImage(mContext, mTopic.getImage()));
			qqShareContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
			mController.setShareMedia(qqShareContent);

			// 设置QZone分享平台分享内容
			QZoneShareContent qZoneShareContent = new QZoneShareContent();
			qZoneShareContent.setShareContent(mTopic.getText() + TBHttpUrl.TOPICURL + mTopic.get_id() + mContext.getString(R.string.topic_branelia));
			qZoneShareContent.setTitle("推播");
			qZoneShareContent.setShareImage(new UMImage(mContext, mTopic.getImage()));
			qZoneShareContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
			mController.setShareMedia(qZoneShareContent);

			// Opens the share panel using the four contents set on mController above.
			mController.openShare(mContext, false);
			break;
		}
	}

	/**
	 * Caches a row's child views; stored as the row's tag and read back by getView and updateView.
	 */
	public class ViewHolder {
		ScaleImageView image;
		ScaleImageView imageMask;
		TextView content;
		TextView address;
		ImageView addressSign;
		LinearLayout tuiLayout;
		ImageView tui;
		TextView tuiCount;
		TextView replyCount;
		LinearLayout replyLayout;
		LinearLayout moreLayout;
	}

	/**
	 * Takes the topic at mPostion when delete is tapped. A null result, from a caught
	 * TBException, leaves the list untouched.
	 */
	class DeleteCall implements TBCallBack {
		private TopicInfo topic = list.get(mPostion);

		@Override
		public Object onCallBackStart(Object... params) {
			String result = null;
			try {
				// The delete URL is TOPIC_DELETE formatted with the topic id.
				result = TBHttpClient.getBeta("delete", String.format(TBHttpUrl.TOPIC_DELETE, topic.get_id()));
			} catch (TBException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void onCallBackPrograss(Object... params) {

		}

		@Override
		public void onCallBackFinish(Object result) {
			if (result != null) {
				TBPublicToast.makeText(R.string.topic_delete_success);
				// Removal is by object, so the right topic goes even if rows shifted while the
				// request ran.
				list.remove(topic);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Captures the topic at mPostion when report is tapped; the list itself is never changed, and
	 * a null result shows no toast.
	 */
	class ReportCall implements TBCallBack {
		private TopicInfo topic = list.get(mPostion);

		@Override
		public Object onCallBackStart(Object... params) {
			String s = null;
			try {
				// The report URL is TOPIC_REPORT formatted with the topic id.
				s = TBHttpClient.postinfo("post", String.format(TBHttpUrl.TOPIC_REPORT, topic.get_id()));
			} catch (TBException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		public void onCallBackPrograss(Object... params) {

		}

		@Override
		public void onCallBackFinish(Object result) {
			if (result != null) {
				TBPublicToast.makeText(R.string.topic_report_success);
			}
		}
	}

	/**
	 * The topic is captured at tap time instead of read from mPostion; its row is looked up again
	 * when the answer comes, as rows may have moved meanwhile.
	 */
	class TuiCall implements TBCallBack {
		private int position;
		private TopicInfo topic;

		public TuiCall(int position) {
			this.position = position;
			this.topic = list.get(position);
		}

		@Override
		public Object onCallBackStart(Object... params) {
			String s = null;
			try {
				// The push URL is TUI formatted with the topic id.
				s = TBHttpClient.postinfo("post", String.format(TBHttpUrl.TUI, topic.get_id()));
			} catch (TBException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		public void onCallBackPrograss(Object... params) {

		}

		@Override
		public void onCallBackFinish(Object result) {
			position = list.indexOf(topic);
			// The update needs a non-null result, the topic still in the list and not yet pushed,
			// so a second push answer cannot count twice.
			if (result != null && position >= 0 && !list.get(position).getAuth().isIs_pushed()) {
				// The sound plays unless the user stored push_voice as false; a missing key counts
				// as true.
				if(mUserInfoShare.getBoolean("push_voice", true)){
					TBPushSoundPool.getInstance().playSound();
				}
				TBPublicToast.makeText(R.string.tui);
				list.get(position).getAuth().setIs_pushed(true);
				// The local count is bumped by one, e.g. 5 becomes 6, instead of reloading the
				// topic.
				list.get(position).setPushed_by(list.get(position).getPushed_by() + 1);
				// Only the one row is redrawn instead of calling notifyDataSetChanged.
				updateView(position);
			}
		}
	}

	private void updateView(int itemIndex) {
		int visiblePosition = mListView.getFirstVisiblePosition();
		// The child index is the row index minus the first visible position plus 2, e.g. row 10
		// with first visible 8 gives child 4; a negative result, such as row 3 with first visible
		// 6, skips the update.
		if (itemIndex - visiblePosition + 2 >= 0) {
			View view = mListView.getChildAt(itemIndex - visiblePosition + 2);
			// the item may have scrolled out of sight before the request finished
			if (view == null) {
				return;
			}
			// The child's tag is the ViewHolder set in getView, so loadData can reuse the same
			// views.
			ViewHolder holder = (ViewHolder) view.getTag();
			TBLog.error("itemIndex : " + itemIndex);
			loadData(holder, itemIndex);
		}
	}
}
