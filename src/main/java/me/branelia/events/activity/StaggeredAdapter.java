/*
 * Adapts a list of topic records into rows of a staggered list, each showing a push count, text,
 * author, city, publish time, an optional voice clip and a thumbnail scaled to a fixed width.
 * Event data enters through addItemTop or addItemLast, which first reset each topic's play and
 * pushed flags from the event's push records and then add the topics to the shared list that
 * getView reads. None of the list mutators notify the view, so changes appear only after the
 * adapter is told its data changed. Clicks go to three listeners: voice play or push, topic
 * detail, and author profile.
 */
package me.branelia.events.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class StaggeredAdapter extends BaseAdapter implements View.OnClickListener
{
	private ArrayList<TopicInfo> mTopic;
	private Activity mContext;
	private XListView mListView;
	private EventInfo mEven;

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder
	{
		ScaleImageView image;
		TextView count;
		TextView content;
		ImageView avatar;
		TextView uname;
		TextView address;
		TextView time;
		LinearLayout playLayout;
		ImageView playBtn;
		TextView playTime;
		ImageView line;
	}

	public StaggeredAdapter(Activity context,XListView view)
	{
		mContext =context;
		mTopic = new ArrayList<TopicInfo>();
		mListView=view;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.even_item, null);
			holder = new ViewHolder();
			holder.image = (ScaleImageView) convertView.findViewById(R.id.even_image);
			holder.count = (TextView) convertView.findViewById(R.id.even_tui_count);
			holder.content = (TextView) convertView.findViewById(R.id.even_tui_content);
			holder.avatar = (ImageView) convertView.findViewById(R.id.even_avatar);
			holder.uname = (TextView) convertView.findViewById(R.id.even_user_name);
			holder.address = (TextView) convertView.findViewById(R.id.even_address);
			holder.time = (TextView) convertView.findViewById(R.id.even_time);
			holder.playLayout = (LinearLayout) convertView.findViewById(R.id.even_linear_recoder);
			holder.line=(ImageView)convertView.findViewById(R.id.imageView1);
			holder.playBtn = (ImageView) convertView.findViewById(R.id.even_iv_recoder);
			holder.playTime = (TextView) convertView.findViewById(R.id.even_iv_recoder_time);
			convertView.setTag(holder);
		}
		// Every bound view has its tag and listener set again below, because a recycled row still
		// holds the previous topic's state.
		TopicInfo topic = mTopic.get(position);
		holder = (ViewHolder) convertView.getTag();
		holder.count.setText(""+topic.getPushed_by());
		holder.count.setOnClickListener(new ViewListener());
		if(topic.isPushed()){
			holder.count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.even_tui_btn_on, 0, 0, 0);
		}else{
			holder.count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.even_tui_btn_in, 0, 0, 0);
		}
		// The push listener reads the topic back from this tag.
		holder.count.setTag(topic);
		holder.content.setText(topic.getText());
		holder.uname.setText(topic.getUser().getNickname());
		holder.address.setText(topic.getCity());
		holder.time.setText(DateTimeUtil.dateUtil(topic.getPublish_time()));
		
		
		
		String sound_duration = topic.getSound_duration();
		if (!(sound_duration == null || sound_duration.equals("")))
		{
			holder.playLayout.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.VISIBLE);
			// Rounds the clip length down and then adds one, so "3.4" shows 4 seconds and "3.0"
			// shows 4 as well.
			int seconds=(int) Double.parseDouble(sound_duration)+1;
			
			holder.playTime.setText(mContext.getString(R.string.recoder_dura, seconds));
			holder.playBtn.setTag(topic);
			if (topic.isPlaying())
				holder.playBtn.setImageResource(R.drawable.recoder_stop);
			else
				holder.playBtn.setImageResource(R.drawable.recoder_play);
			holder.playBtn.setOnClickListener(new ViewListener());
		}
		else
		{
			holder.playLayout.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
		}
		// Keeps the image's aspect ratio at a width of 240; a 320 wide, 480 high image gives
		// 480/320*240 = 360.
		holder.image.setImageHeight((int)((double)topic.getOthers().getImage_height()/topic.getOthers().getImage_width()*240.0));
		holder.image.setImageWidth(240);
		// Loads the thumbnail variant by adding a suffix to the image address.
		TBApplicationContext.mImageFetcher.loadImage(topic.getImage()+"_thumb.jpg", holder.image);
		holder.image.setTag(topic);
		holder.image.setOnClickListener(new ImageListener());
		holder.avatar.setTag(topic);
		// Shows the default avatar until the fetched one arrives, so a recycled row never shows
		// the previous author.
		holder.avatar.setImageResource(R.drawable.branelia_avatar_def);
		holder.avatar.setOnClickListener(this);
		TBApplicationContext.mRoundFetcher.loadImage(topic.getUser().getAvatar(), holder.avatar);
		return convertView;
	}

	@Override
	public int getCount()
	{
		return mTopic.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return mTopic.get(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		// Row ids are simply positions, so an id changes whenever items are inserted above it.
		return arg0;
	}
	public void clearList(){
		mTopic.clear();
	}
	/**
	 * Returns the live backing list; changes made through it change what the adapter shows.
	 */
	public ArrayList<TopicInfo> getList(){
		return mTopic;
	}
	public void addList(ArrayList<TopicInfo> topic){
		mTopic.addAll(topic);
	}
	/**
	 * Null is ignored; a new topic goes to the top of the list.
	 */
	public void addTopic(TopicInfo topic){
		if(topic!=null){
			mTopic.add(0, topic);
		}
	}
	public void addItemLast(EventInfo datas) {
        if (datas != null) {
    		// mEven must be set before tuiRecord runs, since tuiRecord reads the topics and push
    		// records from it.
    		mEven=datas;
            if(datas.getList_res()!=null)
            {
            	tuiRecord();
            	mTopic.addAll(datas.getList_res());
            }
        }
    }
	
    public void addItemTop(EventInfo datas) {
        if (datas != null) {
        	mEven=datas;
        	if(datas.getList_res()!=null)
        	{
        		tuiRecord();
        		mTopic.addAll(0, datas.getList_res());
        	}
        }
    }
    // Resets play state and marks the topics listed in the event's pushed records
    private void tuiRecord(){
    	
    	// With no push records every topic ends unpushed; the inner loop stops at the first
    	// matching topic id.
    	for(int j=0;j<mEven.getList_res().size();j++){
    		TopicInfo topic = mEven.getList_res().get(j);
			topic.setPlaying(false);
			topic.setPushed(false);
	    	
			if (mEven.getPushed() != null)
			{
				for (int i = 0; i < mEven.getPushed().size(); i++)
				{
					PushInfo push = mEven.getPushed().get(i);
					if (topic.get_id().equals(push.getTopic_id()))
					{
						topic.setPushed(true);
						break;
					}
				}
			}
    	}
    }

	@Override
	public void onClick(View arg0) {
		TopicInfo info=(TopicInfo)arg0.getTag();
		TBActionManager.getInstance().run("userinfo",info.getUser().get_id());
		
	}
	
	class ViewListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The play button is an ImageView and the push count a TextView, so the view's type
			// decides between playing the clip and running the push action.
			if (v instanceof ImageView)
				TBSoundPlayer.getInstance().playUrl(((TopicInfo) v.getTag()).getSound(), (ImageView) v);
			else if (v instanceof TextView)
				TBActionManager.getInstance().run("tui", v.getTag(), v);
		}
	}
	
	class ImageListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			TopicInfo info = (TopicInfo) v.getTag();
			TBTopicActivity.interActivity(mContext, info);
		}
	}
}
