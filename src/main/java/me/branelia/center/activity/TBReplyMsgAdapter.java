/*
 * Lists replies on topics. Each row shows the replying user's avatar and nickname, a square
 * thumbnail of the topic image, the topic text, the time, and an unread mark. The prefix of the
 * text depends on whether the topic belongs to the stored current user. Batches passed to add are
 * appended, and rows are recycled through a Holder kept in the view's tag. Unread state compares
 * each ts with the static TBReplyMsgAction.readTs.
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
import me.branelia.center.action.TBReplyMsgAction;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBSqlite;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.ReplyMessageInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.util.DateTimeUtil;
import me.branelia.waterfall.ScaleImageView;

public class TBReplyMsgAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<ReplyMessageInfo> list=new ArrayList<ReplyMessageInfo>();
    private UserInfo mUser;
    public TBReplyMsgAdapter(Activity activity){
        this.activity=activity;
        // The current user is read once here; getView compares each topic's owner id with it, so a
        // user must be stored before the list is bound.
        mUser=TBSqlite.getInstance().getUser();
    }
    /**
     * Appends the batch in order; a null or empty batch is ignored.
     */
    public void add(ArrayList<ReplyMessageInfo> list){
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
        ReplyMessageInfo msgInfo=list.get(position);
        TBApplicationContext.getInstance().getFileFether().loadImage(msgInfo.getUser().getAvatar(),holder.avatar);
        holder.title.setText(msgInfo.getUser().getNickname());
        // Width and height both come from msg_topic_image_size before the image loads. The image
        // URL has TBHttpUrl.AVATAR_FORMAT_NORMAL appended.
        holder.topicImage.setImageHeight(activity.getResources().getDimensionPixelSize(R.dimen.msg_topic_image_size));
        holder.topicImage.setImageWidth(activity.getResources().getDimensionPixelSize(R.dimen.msg_topic_image_size));
        TBApplicationContext.getInstance().getFileFether().loadImage(msgInfo.getTopic().getImage()+TBHttpUrl.AVATAR_FORMAT_NORMAL,holder.topicImage);
        // The reply_start prefix is used when someone else posted the topic, and reply_start_two
        // when the current user owns it. The topic text follows either prefix.
        if(!msgInfo.getTopic().getUser().get_id().equals(mUser.get_id())){
            holder.msg.setText(activity.getString(R.string.reply_start)+msgInfo.getTopic().getText());
        }else{
            holder.msg.setText(activity.getString(R.string.reply_start_two)+msgInfo.getTopic().getText());
        }
        holder.time.setText(DateTimeUtil.dateUtil(msgInfo.getTs()));
        // A ts parsed as 1500 against a readTs of 1400 shows the mark, and an equal or lower value
        // hides it. Setting visibility in both branches clears the state left on a recycled row.
        if(Double.parseDouble(msgInfo.getTs())>TBReplyMsgAction.readTs){
            holder.mark.setVisibility(View.VISIBLE);
        }else{
            holder.mark.setVisibility(View.GONE);
        }
        return iv;
    }
    /**
     * Caches the six child views of a row at inflation.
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
