/*
 * Backs a one-to-one conversation list. Each message row is inflated left or right depending on
 * whether its sender is the stored current user. A timestamp is shown only on the first row or
 * after a gap, and the row holds either a voice button or HTML text whose links are rewritten into
 * MyURLSpan. Rows come from add, which prepends, and addLast, which appends; both reverse the
 * incoming batch first. Voice buttons carry their message as a tag: onClick plays its sound, while
 * onPlay and onStop swap the button artwork and the message's playing flag.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBPublicToast;
import me.branelia.core.TBSqlite;
import me.branelia.core.model.BannerInfo;
import me.branelia.core.model.PersonMessageLogInfo;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.activity.TBSoundUtil;
import me.branelia.eventdetails.activity.TBTopicActivity;
import me.branelia.util.DateTimeUtil;
import me.branelia.util.OnPlayBtnListener;
import me.branelia.util.TBLog;
import me.branelia.util.TBWordUtil;
import me.branelia.waterfall.TBListView;

public class TBPersonAdapter extends BaseAdapter implements OnClickListener,OnPlayBtnListener{
    private Activity activity;
    private ArrayList<PersonMessageLogInfo> list;
    private TBListView mList;
    private UserInfo mUser;
    private TBSoundUtil soundUtil;

    /**
     * mUser is read once here. getView, onPlay and onStop all compare sender ids against it, so a
     * user must already be stored when the adapter is built.
     */
    public TBPersonAdapter(Activity activity,TBListView mList) {
        this.activity=activity;
        this.mList=mList;
        mUser=TBSqlite.getInstance().getUser();
        list=new ArrayList<PersonMessageLogInfo>();
        soundUtil=new TBSoundUtil();
    }
    public void addMsg(PersonMessageLogInfo msg){
        if(msg!=null)
            list.add(msg);
    }
    public void clearMsg(){
        if(list!=null)
            list.clear();
    }
    /**
     * Reverses the caller's own list in place, then inserts it ahead of the current rows. With
     * rows [X, Y] and a batch [A, B, C], the result is [C, B, A, X, Y]. Null or empty batches are
     * ignored.
     */
    public void add(ArrayList<PersonMessageLogInfo> list){
        if(list!=null&&list.size()!=0){
            Collections.reverse(list);
            this.list.addAll(0, list);
        }
    }
    /**
     * Uses the same in-place reversal as add, but appends at the end: rows [X, Y] plus batch [A,
     * B, C] become [X, Y, C, B, A].
     */
    public void addLast(ArrayList<PersonMessageLogInfo> list){
        if(list!=null&&list.size()!=0){
            Collections.reverse(list);
            this.list.addAll(this.list.size(), list);
        }
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PersonMessageLogInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        PersonMessageLogInfo msgInfo=list.get(position);
        View iv = null;
        if(msgInfo.getFrom_user().get_id().equals(mUser.get_id())){
            iv=LayoutInflater.from(activity).inflate(R.layout.person_msg_right, null);
        }else{
            iv=LayoutInflater.from(activity).inflate(R.layout.person_msg_left, null);
        }
        ImageView avatar=(ImageView)iv.findViewById(R.id.person_avatar);
        TextView time=(TextView)iv.findViewById(R.id.person_time);
        TextView msg=(TextView)iv.findViewById(R.id.person_message);
        Button playBtn=(Button)iv.findViewById(R.id.person_sound_btn);
        TBApplicationContext.getInstance().getFileFether().loadImage(msgInfo.getFrom_user().getAvatar(),avatar);
        // The first row always shows its time. Later rows show it only when this ts is at least
        // 180 greater than the previous row's: with a previous ts of 1000, a current ts of 1150
        // hides it and 1200 shows it.
        if(position==0){
            time.setText(DateTimeUtil.dateFormatUtil(msgInfo.getTs()+""));
            time.setVisibility(View.VISIBLE);
        }else{
            TBLog.info(list.get(position-1).getTs()-msgInfo.getTs()+"");
            if(msgInfo.getTs()-list.get(position-1).getTs()>=180){
                time.setVisibility(View.VISIBLE);
                time.setText(DateTimeUtil.dateFormatUtil(msgInfo.getTs()+""));
            }else{
                time.setVisibility(View.GONE);
            }
        }
        // Voice rows need both a sound and a duration. The duration string is parsed and
        // truncated, so "12.7" is shown as 12". The tag set here is what onClick, onPlay and
        // onStop read back.
        if(msgInfo.getSound()!=null&&msgInfo.getSound_duration()!=null){
            msg.setVisibility(View.GONE);
            playBtn.setVisibility(View.VISIBLE);
            playBtn.setText(((int)(Double.parseDouble(msgInfo.getSound_duration())))+"\"");
            playBtn.setTag(msgInfo);
            playBtn.setOnClickListener(this);
        }else{
            // The topic is stored as this text view's tag because MyURLSpan receives the view as
            // its widget and casts that tag to TopicInfo.
            msg.setTag(msgInfo.getTopic_info());
            msg.setVisibility(View.VISIBLE);
            playBtn.setVisibility(View.GONE);
            msg.setText(Html.fromHtml(TBWordUtil.getString(msgInfo.getMessage())));
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            msg.setClickable(false);
            CharSequence text = msg.getText();
            // Every span produced by Html.fromHtml is dropped by clearSpans, and only the URL
            // ranges are restored, now as MyURLSpan. Link clicks therefore go to the handler
            // below, and no other HTML styling survives in the final text.
            if (text instanceof Spannable) {
                    int end = text.length();
                    Spannable sp = (Spannable) msg.getText();
                    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                    SpannableStringBuilder style = new SpannableStringBuilder(text);
                    style.clearSpans();// should clear old spans
                    for (URLSpan url : urls) {
                            MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    msg.setText(style);
            }
        }
        return iv;
    }
    @Override
    public void onClick(final View v) {
        // The tag is the message set in getView; its sound is played with null as the second
        // argument.
        PersonMessageLogInfo info=(PersonMessageLogInfo)v.getTag();
        soundUtil.play(info.getSound(), null);
    }
    
    @Override
    public void onPlay(View v) {
        PersonMessageLogInfo info=(PersonMessageLogInfo)v.getTag();
        if(info.getFrom_user().get_id().equals(mUser.get_id())){
            v.setBackgroundResource(R.drawable.person_right_stop_btn);
        }else{
            v.setBackgroundResource(R.drawable.person_left_stop_btn);
        }
        info.setPlaying(true);
    }
    @Override
    public void onStop(View v) {
        PersonMessageLogInfo info=(PersonMessageLogInfo)v.getTag();
        if(info.getFrom_user().get_id().equals(mUser.get_id())){
            v.setBackgroundResource(R.drawable.person_right_play_btn);
        }else{
            v.setBackgroundResource(R.drawable.person_left_play_btn);
        }
        info.setPlaying(false);
    }
    /**
     * 重写以定制点击事件  
     *  
     */  
    private class MyURLSpan extends ClickableSpan {  
        private String mUrl;  
        MyURLSpan(String url) {  
                mUrl = url;  
        }  
        @Override  
        public void onClick(View widget) {  
            // The lowercased URL is written back into mUrl, so later clicks see it lowercased as
            // well. Matching is by substring and checked in order: topic links open the topic held
            // in the widget's tag, and publish links show the URL as a toast.
            mUrl=mUrl.toLowerCase();
            if(mUrl.contains("http://topic_this")){
                TBTopicActivity.interActivity(activity, (TopicInfo)widget.getTag());
            }else if(mUrl.contains("http://publish")){
                TBPublicToast.makeText(mUrl);
            }else{
                BannerInfo banner=new BannerInfo();
                banner.setTag(mUrl);
            }
        }
    } 
}
