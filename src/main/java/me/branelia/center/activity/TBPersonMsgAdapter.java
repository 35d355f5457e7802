/*
 * Lists person-message summaries, one row per item, showing the sender's avatar, nickname, update
 * time and message text. Batches passed to add are appended in order, and clearList empties the
 * list. Row views are recycled, with their child views cached in a Holder kept in the view's tag.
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
import me.branelia.core.TBApplicationContext;
import me.branelia.core.model.PersonMessageInfo;
import me.branelia.util.DateTimeUtil;

public class TBPersonMsgAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<PersonMessageInfo> list=new ArrayList<PersonMessageInfo>();
    public TBPersonMsgAdapter(Activity activity){
        this.activity=activity;
    }
    /**
     * Appends the batch in the order given; null or empty batches leave the list unchanged.
     */
    public void add(ArrayList<PersonMessageInfo> list){
        if(list!=null&&list.size()!=0){
            this.list.addAll(list);
        }
    }
    public void clearList(){
        list.clear();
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
        // Child views are looked up only when a row is first inflated. A recycled row reuses the
        // Holder from its tag.
        if (iv == null) {
            holder = new Holder();
            iv = LayoutInflater.from(activity).inflate(R.layout.center_msg_item, null);
            holder.avatar=(ImageView) iv.findViewById(R.id.item_avatar);
            holder.title =(TextView)iv.findViewById(R.id.item_title);
            // The time text is shown in the view whose id is item_button.
            holder.time=(TextView)iv.findViewById(R.id.item_button);
            holder.msg=(TextView)iv.findViewById(R.id.item_msg);
            iv.setTag(holder);
        }
        holder = (Holder)iv.getTag();
        PersonMessageInfo msgInfo=list.get(position);
        TBApplicationContext.getInstance().getFileFether().loadImage(msgInfo.getFrom_user().getAvatar(),holder.avatar);
        // The avatar view carries the row's message as its tag.
        holder.avatar.setTag(msgInfo);
        holder.title.setText(msgInfo.getFrom_user().getNickname());
        holder.time.setText(DateTimeUtil.dateUtil(msgInfo.getUpdate_ts()));
        holder.msg.setText(msgInfo.getMessage());
        return iv;
    }
    
    /**
     * Caches the four child views of one row so binding does not repeat findViewById.
     */
    class Holder{
        ImageView avatar;
        TextView title;
        TextView time;
        TextView msg;
    }
}
