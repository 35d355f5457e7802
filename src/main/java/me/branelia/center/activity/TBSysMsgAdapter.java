/*
 * Shows system messages as list rows, from an in-memory list that add appends to and clearMsg
 * empties. For each row, getView inflates or reuses a view and shows a scaled topic thumbnail when
 * the message has a topic. It then builds an HTML string with the topic text put in and a trailing
 * link. Finally it replaces every URL span with a MyURLSpan, so taps are handled in the app.
 * MyURLSpan reads the tapped view's tag to open a topic, or opens the publishing screen for
 * publish links.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.branelia.R;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.SysMessageInfo;
import me.branelia.core.model.TopicInfo;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.util.TBWordUtil;
import me.branelia.waterfall.ScaleImageView;

public class TBSysMsgAdapter extends BaseAdapter {

    private Activity              activity;
    private ArrayList<SysMessageInfo> list = new ArrayList<SysMessageInfo>();

    public TBSysMsgAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * A null or empty batch is ignored; otherwise items are appended after the existing ones, so
     * earlier pages stay in place while paging.
     */
    public void add(ArrayList<SysMessageInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        this.list.addAll(list);
    }

    public void clearMsg() {
        if (list != null) {
            list.clear();
        }
    }
    
    /**
     * Returns the live backing list rather than a copy, so changes made through it alter what
     * getCount and getView report.
     */
    public ArrayList<SysMessageInfo> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Only a newly inflated row gets a Holder; a recycled view already carries its Holder in
        // its tag, which the next line reads back.
        if (view == null) {
            Holder holder = new Holder();
            view = LayoutInflater.from(activity).inflate(R.layout.tb_group_item, null);
            holder.image = (ScaleImageView) view.findViewById(R.id.tb_image);
            holder.msg = (TextView) view.findViewById(R.id.tb_msg);
            view.setTag(holder);
        }
        Holder holder = (Holder) view.getTag();
        
        String str = null;
        final SysMessageInfo msg = list.get(position);
        if (msg.getTopic() != null) {
            // Keeps the image's aspect ratio at a fixed width of 250, multiplying before dividing
            // so integer division loses less. For example, a 400 by 600 topic image gives 600 *
            // 250 / 400 = 375.
            holder.image.setImageHeight(msg.getTopic().getImage_height() * 250 / msg.getTopic().getImage_width());
            holder.image.setImageWidth(250);
            TBApplicationContext.getInstance().getFileFether()
                    .loadImage(msg.getTopic().getImage() + "_thumb.jpg", holder.image);
            holder.image.setVisibility(View.VISIBLE);
            // The $topic$ placeholder in the message is replaced with the topic's text; a message
            // without it is used unchanged.
            if(msg.getMessage().contains("$topic$")){
                str = msg.getMessage().replace("$topic$", msg.getTopic().getText());
            } else {
                str = msg.getMessage();
            }
            // The fixed marker URL added here is the one MyURLSpan.onClick compares against to
            // open this row's topic.
            str += "<a href=\"http://topic_this/\">" + activity.getString(R.string.look) + "</a>";
            if (msg.getTopic() != null) {
                // Stores the topic on the TextView because onClick receives only the tapped widget
                // and reads the topic back from its tag.
                holder.msg.setTag(msg.getTopic());
            }
        } else {
            str = msg.getMessage();
            holder.image.setVisibility(View.GONE);
        }
        str = TBWordUtil.getString(str);
        holder.msg.setText(Html.fromHtml(str));
        // Setting the movement method lets the link spans receive taps. Clickable is set to false
        // only after that call.
        holder.msg.setMovementMethod(LinkMovementMethod.getInstance());
        holder.msg.setClickable(false);
        CharSequence text = holder.msg.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) holder.msg.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

            // Copies the text and strips all spans, then re-adds only the link ranges as
            // MyURLSpan. The positions are read from sp, which still holds the original URLSpans.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();// should clear old spans

            for (URLSpan url : urls) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            holder.msg.setText(style);
        }
        return view;
    }

    class Holder {
        TextView        time;
        TextView        msg;
        ScaleImageView  image;
    }
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // Lower-casing before the comparisons makes the matches case-insensitive; it also
            // overwrites the stored URL for later taps.
            mUrl = mUrl.toLowerCase();
            if("http://topic_this/".equals(mUrl)){
                // The widget is the row's TextView, whose tag getView set to the row's TopicInfo.
                TBTopicActivity.interActivity(activity, (TopicInfo)widget.getTag());
            } else if(mUrl.contains("http://publish")){
                TBBoActivity.interActivity(activity);
            } else {
                BannerInfo banner = new BannerInfo();
                banner.setTag(mUrl);
            }
            
        }
    }
}
