/*
 * Lists push notifications about topics. Each row shows the pushing user's avatar and nickname, a
 * thumbnail of the topic image, the topic text after a fixed prefix string, the time, and an
 * unread mark. Batches passed to add are appended, and rows are recycled through a Holder kept in
 * the view's tag. The mark compares each item's ts with the static TBPushMsgAction.readTs, so a
 * row reflects whatever value that field holds at the moment it is bound.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.branelia.R;
import me.branelia.center.action.TBPushMsgAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.PushInfo;
import me.branelia.util.DateTimeUtil;
import me.branelia.waterfall.ScaleImageView;

public class TBPushMsgAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<PushInfo> list=new ArrayList<PushInfo>();
    public TBPushMsgAdapter(Activity activity){
        this.activity=activity;
    }
    /**
     * Appends the batch in order; a null or empty batch changes nothing.
     */
    public void add(ArrayList<PushInfo> list){
        if(list!=null&&list.size()!=0){
            this.list.addAll(list);
        }
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int postion) {
        return list.get(postion);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup container) {
        Holder holder = null;
        View iv = v;
        if (iv == null) {
            holder = new Holder();
            iv = LayoutInflater.from(activity).inflate(R.layout.push_reply_item, null);
            holder.avatar=(ImageView) iv.findViewById(R.id.item_avatar);
            holder.title =(TextView)iv.findViewById(R.id.item_title);
            holder.topicImage=(ScaleImageView)iv.findViewById(R.id.item_button);
            holder.msg=(TextView)iv.findViewById(R.id.item_msg);
            holder.time=(TextView)iv.findViewById(R.id.item_time);
            holder.mark=(ImageView)iv.findViewById(R.id.msg_mark);
            iv.setTag(holder);
        }
        holder = (Holder)iv.getTag();
        PushInfo msgInfo=list.get(position);
        TBApplicationContext.getInstance().getFileFether().loadImage(msgInfo.getUser().getAvatar(),holder.avatar);
        holder.title.setText(msgInfo.getUser().getNickname());
        // The thumbnail gets the same width and height from msg_topic_image_size before loading,
        // so each topic image fills a square of that size. The image URL then has
        // TBHttpUrl.AVATAR_FORMAT_NORMAL appended.
        holder.topicImage.setImageHeight(activity.getResources().getDimensionPixelSize(R.dimen.msg_topic_image_size));
        holder.topicImage.setImageWidth(activity.getResources().getDimensionPixelSize(R.dimen.msg_topic_image_size));
        TBApplicationContext.getInstance().getFileFether().loadImage(msgInfo.getTopic().getImage()+TBHttpUrl.AVATAR_FORMAT_NORMAL,holder.topicImage);
        holder.msg.setText(activity.getString(R.string.center_push_sign)+msgInfo.getTopic().getText());
        holder.time.setText(DateTimeUtil.dateUtil(msgInfo.getTs()));
        // ts is parsed as a double and compared with readTs: a ts of "1500" against a readTs of
        // 1400 shows the mark, while an equal or smaller ts hides it. Both branches set visibility
        // because a recycled row may still show the previous item's mark.
        if(Double.parseDouble(msgInfo.getTs())>TBPushMsgAction.readTs){
            holder.mark.setVisibility(View.VISIBLE);
        }else{
            holder.mark.setVisibility(View.GONE);
        }
        return iv;
    }

    
    /**
     * Holds one row's six child views, which are looked up once when the row is inflated.
     */
    class Holder{
        ImageView avatar;
        TextView title;
        ScaleImageView topicImage;
        TextView msg;
        TextView time;
        ImageView mark;
    }
}
