/*
 * Backs the nearby-events staggered list with an in-memory list of TopicInfo. Fetched EventInfo
 * pages are merged in by addItemTop or addItemLast, both of which first reset each topic's playing
 * flag and mark it pushed when its id appears in the page's pushed list. getView binds a topic to
 * a recycled row: counter and its drawable, text, author, distance from the current position,
 * relative time, optional voice clip, scaled thumbnail and avatar. Clicks go to the topic screen,
 * the "userinfo" and "tui" actions, or the sound player.
 */
package me.branelia.events.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.model.EventInfo;
import me.branelia.core.model.PushInfo;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.util.DateTimeUtil;
import me.branelia.util.TBSoundPlayer;
import me.branelia.waterfall.ScaleImageView;
import me.branelia.waterfall.XListView;

public class NearStaggeredAdapter extends BaseAdapter implements OnClickListener {

	private Activity mContext;
	private ArrayList<TopicInfo> mTopic;
	/**
	 * Last merged page; tuiRecord walks its topics and pushed ids.
	 */
	private EventInfo mEven;
	private XListView mListView;
	public NearStaggeredAdapter(Activity context, XListView xListView) {
		this.mContext = context;
		mTopic = new ArrayList<TopicInfo>();
		this.mListView = xListView;
		mContext = context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated and its views looked up once; recycled rows reuse the ViewHolder kept
		// in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.even_item, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ScaleImageView) convertView.findViewById(R.id.even_image);
			holder.count = (TextView) convertView.findViewById(R.id.even_tui_count);
			holder.content = (TextView) convertView.findViewById(R.id.even_tui_content);
			holder.avatar = (ImageView) convertView.findViewById(R.id.even_avatar);
			holder.uname = (TextView) convertView.findViewById(R.id.even_user_name);
			holder.address = (TextView) convertView.findViewById(R.id.even_address);
			holder.time = (TextView) convertView.findViewById(R.id.even_time);
			holder.playLayout = (LinearLayout) convertView.findViewById(R.id.even_linear_recoder);
			holder.line = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.playBtn = (ImageView) convertView.findViewById(R.id.even_iv_recoder);
			holder.playTime = (TextView) convertView.findViewById(R.id.even_iv_recoder_time);
			convertView.setTag(holder);
		}
		TopicInfo topic = mTopic.get(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.count.setText("" +topic.getPushed_by());
		holder.count.setOnClickListener(new ViewListener());
		// Both branches set the drawable, so a recycled row never keeps another topic's state.
		if(topic.isPushed())
			holder.count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.even_tui_btn_on, 0, 0, 0);
	    else
	    	holder.count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.even_tui_btn_in, 0, 0, 0);
		holder.count.setTag(topic);
		holder.content.setText(topic.getText());
		holder.uname.setText(topic.getUser().getNickname());
		// Needs TBEvenCateActivity.mLocation to be set and publish_geo to hold longitude at index
		// 0 and latitude at index 1 as numeric strings.
		holder.address.setText(DistanceOfTwoPoints(TBEvenCateActivity.mLocation.getLatitude(), TBEvenCateActivity.mLocation.getLongitude(), Double.parseDouble(topic.getPublish_geo()[1]), Double.parseDouble(topic.getPublish_geo()[0])));
		holder.time.setText(DateTimeUtil.dateUtil(topic.getPublish_time()));
		String sound_duration = topic.getSound_duration();
		if(sound_duration != null && !sound_duration.equals("")){
			holder.playLayout.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.VISIBLE);
			// The duration is truncated and shown plus one, e.g. "3.6" gives 3, shown as 4.
			int i = (int) Double.parseDouble(sound_duration);
			holder.playTime.setText(mContext.getString(R.string.recoder_dura, i + 1));
			holder.playBtn.setTag(topic);
			if(topic.isPlaying()){
				holder.playBtn.setImageResource(R.drawable.recoder_stop);
			}else {
				holder.playBtn.setImageResource(R.drawable.recoder_play);
			}
			holder.playBtn.setOnClickListener(new ViewListener());
		}else {
			// Both views are hidden here because a recycled row may have shown a clip.
			holder.playLayout.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
		}
		// Thumbnails are 240 wide with height scaled by the aspect ratio, e.g. 480×720 gives
		// 240×1.5 = 360.
		holder.image.setImageHeight((int)(240*((double)topic.getOthers().getImage_height()/(double)topic.getOthers().getImage_width())));
		holder.image.setImageWidth(240);
		TBApplicationContext.mImageFetcher.loadImage(topic.getImage() + "_thumb.jpg", holder.image);
		holder.image.setTag(topic);
		holder.image.setOnClickListener(new ImageListener());
		holder.avatar.setTag(topic);
		// The placeholder is set first so a recycled row does not show the previous avatar while
		// loading.
		holder.avatar.setImageResource(R.drawable.branelia_avatar_def);
		holder.avatar.setOnClickListener(this);
		TBApplicationContext.mRoundFetcher.loadImage(topic.getUser().getAvatar(), holder.avatar);
		return convertView;
	}

	@Override
	public int getCount() {
		return mTopic.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mTopic.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	class ViewHolder {
		ScaleImageView image;
		TextView count;
		TextView content;
		ImageView avatar;
		TextView uname;
		TextView address;
		TextView time;
		LinearLayout playLayout;
		ImageView line;
		ImageView playBtn;
		TextView playTime;
	}
	public void clearList(){
		mTopic.clear();
	}
	class ImageListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			TopicInfo info = (TopicInfo) v.getTag();
			TBTopicActivity.interActivity(mContext, info);
		}

	}
	/**
	 * Puts a single topic at the head; null is ignored.
	 */
	public void addTopic(TopicInfo topic) {
		if (topic != null) {
			mTopic.add(0, topic);
		}
	}
	public void addItemLast(EventInfo datas){
		if(datas != null){
			mEven = datas;
			if(datas.getList_res() != null){
				tuiRecord();
				mTopic.addAll(datas.getList_res());
			}
		}
	}
	/**
	 * Puts the batch at index 0, keeping its own order ahead of existing topics.
	 */
	public void addItemTop(EventInfo datas){
		if(datas != null){
			mEven = datas;
			if(datas.getList_res() != null){
				// tuiRecord reads mEven, so it must follow the assignment above.
				tuiRecord();
				mTopic.addAll(0,datas.getList_res());
			}
		}
	}
    /**
     * For each topic in mEven's list, clears playing and pushed, then sets pushed on the first
     * PushInfo with the same topic id; a null pushed list leaves every topic unpushed. Cost is
     * list size times pushed size.
     */
    private void tuiRecord(){
    	for(int j = 0; j < mEven.getList_res().size(); j++){
			TopicInfo topic = mEven.getList_res().get(j);
			topic.setPlaying(false);
			topic.setPushed(false);
			if(mEven.getPushed() != null){
				for(int i = 0; i < mEven.getPushed().size(); i++){
					PushInfo push = mEven.getPushed().get(i);
					if(topic.get_id().equals(push.getTopic_id())){
						topic.setPushed(true);
						break;
					}
				}
			}
		}
    }
    /**
     * Avatar clicks run the "userinfo" action with the author's id.
     */
    @Override
	public void onClick(View arg0) {
		TopicInfo info = (TopicInfo) arg0.getTag();
		TBActionManager.getInstance().run("userinfo", info.getUser().get_id());
	}

	class ViewListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The play button is an ImageView and the counter a TextView. A button click plays the
			// topic's sound URL with the button passed along, and a counter click runs "tui" with
			// the topic and the counter.
			if(v instanceof ImageView){
				TBSoundPlayer.getInstance().playUrl(((TopicInfo)v.getTag()).getSound(), (ImageView)v);
			}else if(v instanceof TextView){
				TBActionManager.getInstance().run("tui",v.getTag(),v);
			}
		}

	}
	private static final double EARTH_RADIUS = 6378137.0;
	/**
	 * Great-circle distance by the haversine formula, with Earth's equatorial radius in metres.
	 * Above 2000 m it is shown in km with at most two decimals, otherwise in whole metres plus
	 * one, e.g. 1500.7 m gives "1501" + m and 2500 m gives "2.5" + km.
	 */
	public String DistanceOfTwoPoints(double lat1, double lng1, double lat2, double lng2) {
	    double radLat1 = rad(lat1);
	    double radLat2 = rad(lat2);
	    double a = radLat1 - radLat2;
	    double b = rad(lng1) - rad(lng2);
	    double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
	      Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
	    s = s * EARTH_RADIUS;
	    // Math.round returns a long and the division is integral, so s becomes whole metres, e.g.
	    // 1500.7 → 15007000 → 1500.
	    s = Math.round(s * 10000) / 10000;
	    String s1 = null;
	    if(s > 2000){
	    	DecimalFormat df = new DecimalFormat(".##");
	    	s1 = df.format(s / 1000) + mContext.getString(R.string.km);
	    }else {
	    	s1 = (int)s + 1+ mContext.getString(R.string.m);
	    }
	    return s1;
	}
	private double rad(double d)
	{
	   return d * Math.PI / 180.0;
	}
	
	/**
	 * Returns the backing list itself, so changes made through it change the adapter's data
	 * directly.
	 */
	public ArrayList<TopicInfo> getList(){
		return mTopic;
	}
	public void addList(ArrayList<TopicInfo> list){
		if(list != null)
			mTopic.addAll(list);
	}
}
