/*
 * Shows one topic with its image, text, location, push count and a paged list of comments, and
 * lets the user reply, push the topic, share it, and report or delete the topic or a single
 * comment. The topic comes in through the static mTopic set by interActivity, and onCreate builds
 * the header views, dialogs and share content from it before the first load. TBCommentListAction
 * decides between a first-page load (CommentListAsync) and a next-page load (CommentTwoAsync), and
 * its isRunning flag keeps only one load in flight at a time. Each button action runs a TBCallBack
 * inside TBAsyncTask. The network work happens in onCallBackStart, and a non-null result from it
 * is the success signal that onCallBackFinish checks before it updates mTopic and the views.
 */
package me.branelia.eventdetails.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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

import me.branelia.center.activity.TBImageActivity;
import me.branelia.R;
import me.branelia.center.activity.TBPersonActivity;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.CommentInfo;
import me.branelia.core.model.CommentList;
import me.branelia.core.model.TopicAuth;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.eventdetails.model.CommentListModel;
import me.branelia.events.activity.TBBannerActivity;
import me.branelia.util.TBListViewListener;
import me.branelia.util.TBPushSoundPool;
import me.branelia.util.TBWordUtil;
import me.branelia.waterfall.ScaleImageView;
import me.branelia.waterfall.TBListView;

/**
 * The click handler, the TBListView refresh and load-more listener, and the long-press handler are
 * all this activity. onClick therefore tells every button apart, including the ones inside both
 * more-option dialogs, by view id.
 */
public class TBTopicActivity extends TBActivity implements
        View.OnClickListener, TBListViewListener, AdapterView.OnItemLongClickListener {

    /**
     * Shared through a static field, not through the Intent; the saved instance state keeps it
     * for a new process. onCreate and the share setup dereference it without a null check.
     */
    public static TopicInfo mTopic;
    /**
     * Reply target. When user_id is non-null, a sent reply gets the R.string.topic_text prefix
     * built from user_name, and both values go to the server as reply_to and reply_to_nickname.
     * interActivity and the reply button set both back to null, so the next reply goes to the
     * topic itself.
     */
    public static String user_id;
    public static String user_name;
    private TBTopicReplyAdapter mAdapter;
    private TBCommentListAction mAction;

    /**
     * A null topic is ignored and no activity starts. The reply target is reset before the new
     * topic is published, so a reply target from an earlier topic does not carry over.
     */
    public static void interActivity(Context con, TopicInfo t) {
        if (t != null) {
            user_id = null;
            user_name = null;
            mTopic = t;
            Intent mIntent = new Intent(con, TBTopicActivity.class);
            con.startActivity(mIntent);
        }
    }

    private ImageView mSend, mBack, mTui;
    private TextView mTitle, mReplyCount, mAddress, mTuiCount, mContent;
    private TextView mNoReplyView;
    private LinearLayout mTuiLayout, mMoreLayout, mReplyLayout;
    private ImageView mAddressSign;
    private ScaleImageView mImage, mImageMask;
    private EditText mText;
    private TBListView mList;
    private UMSocialService mController;

    /**
     * mMeMoreDialog is for the topic's owner and offers delete and share. mOtherMoreDialog is for
     * anyone else and offers message, report and share.
     */
    private Dialog mOtherMoreDialog, mMeMoreDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new process has no static topic: the one saved in onSaveInstanceState is shown again.
        if (mTopic == null)
            mTopic = (TopicInfo) savedInstanceState.getSerializable("topic");
        setContentView(R.layout.tb_topic_new);
        mBack = (ImageView) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mList = (TBListView) findViewById(R.id.topic_list);
        // Pull-to-refresh is off, so a new first page is only loaded by onCreate, onNewIntent and
        // a successful reply. Paging is done only by pulling up to load more.
        mList.setPullLoadEnable(true);
        mList.setPullRefreshEnable(false);
        mList.setSpaceVisibility(View.VISIBLE);
        // initHeaderView reads mTopic for the mask choice, so it must run after mTopic is
        // restored. It also adds the headers before setAdapter.
        initHeaderView();
        mText = (EditText) findViewById(R.id.topic_et_text);
        // The adapter gets the input field. The reply target fields it may change are static
        // members of this class.
        mAdapter = new TBTopicReplyAdapter(this, mText);
        mList.setAdapter(mAdapter);
        mList.setXListViewListener(this);
        mList.setOnItemLongClickListener(this);

        mSend = (ImageView) findViewById(R.id.topic_send_button);
        initOtherMoreDialog();
        initMeMoreDialog();
        initShare();

        mAction = new TBCommentListAction();

        mTitle.setText(mTopic.getText());

        mBack.setOnClickListener(this);
        mSend.setOnClickListener(this);
        // mImage is created in initHeaderView, so this listener can only be set after that call.
        mImage.setOnClickListener(this);
        updateAllUI();
        // Type 1 fetches the first page, topic details included, and resets the paging state that
        // CommentListModel keeps statically (an earlier topic may have left it at its last page).
        onTBListRefresh();
    }

    /**
     * Keeps the static topic in the saved state, so onCreate can restore it after the process has
     * been recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("topic", mTopic);
    }

    /**
     * An existing instance reuses its views. mTopic already holds the topic that interActivity
     * set, so the title, share content, mask, header and comments are rebuilt from it, and a type
     * 1 load replaces the old comments.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mTitle.setText(mTopic.getText());
        initShare();
        // Image URLs containing "tuimi/mask" get a transparent overlay. Any other URL gets the
        // msk_first_page overlay drawn over the image.
        if (mTopic.getImage().contains("tuimi/mask"))
            mImageMask.setImageResource(R.drawable.tb_trans);
        else
            mImageMask.setImageResource(R.drawable.msk_first_page);
        updateAllUI();
        onTBListRefresh();
    }

    /**
     * Builds two list headers: the topic card, then the "no reply" text, which stays hidden until
     * a load finds zero comments. Both come ahead of the comment rows in the list positions.
     */
    private void initHeaderView() {
        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View convertView = layoutInflator.inflate(R.layout.even_item_new, null);
        mImage = (ScaleImageView) convertView.findViewById(R.id.even_image);
        mImageMask = (ScaleImageView) convertView
                .findViewById(R.id.even_image_mask);
        mContent = (TextView) convertView.findViewById(R.id.even_text);
        mAddress = (TextView) convertView.findViewById(R.id.even_address);
        mAddressSign = (ImageView) convertView
                .findViewById(R.id.even_address_icon);
        mTuiLayout = (LinearLayout) convertView
                .findViewById(R.id.even_tui_layout);
        mTui = (ImageView) convertView.findViewById(R.id.even_tui_icon);
        mTuiCount = (TextView) convertView.findViewById(R.id.even_tui_count);
        mReplyLayout = (LinearLayout) convertView
                .findViewById(R.id.even_reply_layout);
        mReplyCount = (TextView) convertView
                .findViewById(R.id.even_reply_count);
        mMoreLayout = (LinearLayout) convertView
                .findViewById(R.id.even_more_layout);

        // LinkMovementMethod is what makes the MyURLSpan links in the topic text respond to taps.
        mContent.setClickable(false);
        mContent.setMovementMethod(LinkMovementMethod.getInstance());
        mList.addHeaderView(convertView);

        View view = layoutInflator.inflate(R.layout.topic_no_reply, null);
        mNoReplyView = (TextView) view.findViewById(R.id.topic_text);
        mNoReplyView.setVisibility(View.GONE);
        mList.addHeaderView(view);

        // The mask is sized to the screen width on both sides, so it stays square and matches the
        // square image that updateAllUI sets up. For example, a 1080-pixel-wide display gives 1080
        // x 1080.
        int w = getWindowManager().getDefaultDisplay().getWidth();
        mImageMask.setImageWidth(w);
        mImageMask.setImageHeight(w);
        if (mTopic.getImage().contains("tuimi/mask"))
            mImageMask.setImageResource(R.drawable.tb_trans);
        else
            mImageMask.setImageResource(R.drawable.msk_first_page);
    }

    /**
     * All three buttons route to onClick. setCanceledOnTouchOutside lets a tap outside close the
     * dialog without any action.
     */
    private void initOtherMoreDialog() {
        mOtherMoreDialog = new Dialog(this, R.style.dialog);
        mOtherMoreDialog.setCanceledOnTouchOutside(true);
        mOtherMoreDialog.setContentView(R.layout.more_option);
        mOtherMoreDialog.findViewById(R.id.more_msg).setOnClickListener(this);
        mOtherMoreDialog.findViewById(R.id.more_report).setOnClickListener(
                this);
        mOtherMoreDialog.findViewById(R.id.more_share).setOnClickListener(this);
    }

    private void initMeMoreDialog() {
        mMeMoreDialog = new Dialog(this, R.style.dialog);
        mMeMoreDialog.setCanceledOnTouchOutside(true);
        mMeMoreDialog.setContentView(R.layout.dialog_me_topic_more);
        mMeMoreDialog.findViewById(R.id.delete_btn).setOnClickListener(this);
        mMeMoreDialog.findViewById(R.id.more_share).setOnClickListener(this);
    }

    /**
     * Registers WeChat, WeChat Moments, QQ and QZone with the share service, then sets content for
     * each one from the current mTopic. It runs again from onNewIntent so that sharing uses the
     * new topic.
     */
    private void initShare() {
        mController = UMServiceFactory.getUMSocialService("me.branelia");
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
        // Two WeChat handlers use the same app id. setToCircle(true) on the second one makes it
        // post to Moments instead of a chat.
        UMWXHandler wxHandler = new UMWXHandler(this,
                TBApplicationContext.WX_APPID);
        wxHandler.addToSocialSDK();
        UMWXHandler wxCircleHandler = new UMWXHandler(this,
                TBApplicationContext.WX_APPID);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
                TBApplicationContext.QQ_APPID, TBApplicationContext.QQ_APP_KEY);
        qqSsoHandler.addToSocialSDK();
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
                TBApplicationContext.QQ_APPID, TBApplicationContext.QQ_APP_KEY);
        qZoneSsoHandler.addToSocialSDK();

        // 微信shareContent
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(mTopic.getText() + getString(R.string.topic_branelia));
        weixinContent.setTitle("推播");
        weixinContent.setShareImage(new UMImage(this, mTopic.getImage()));
        weixinContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
        mController.setShareMedia(weixinContent);
        // 朋友圈shareContent
        CircleShareContent circleContent = new CircleShareContent();
        circleContent.setShareContent(mTopic.getText() + getString(R.string.topic_branelia));
        circleContent.setTitle(mTopic.getText() + getString(R.string.topic_branelia));
        circleContent.setShareImage(new UMImage(this, mTopic.getImage()));
        circleContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
        mController.setShareMedia(circleContent);
        // qq sharecontent
        QQShareContent qqShareContent = new QQShareContent();
        // The QQ and QZone text also carries the topic link itself, while the WeChat text relies
        // on the target URL alone.
        qqShareContent.setShareContent(mTopic.getText() + TBHttpUrl.TOPICURL
                + mTopic.get_id() + getString(R.string.topic_branelia));
        qqShareContent.setTitle("推播");
        qqShareContent.setShareImage(new UMImage(this, mTopic.getImage()));
        qqShareContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
        mController.setShareMedia(qqShareContent);
        // zone sharecontent
        QZoneShareContent qZoneShareContent = new QZoneShareContent();
        qZoneShareContent.setShareContent(mTopic.getText() + TBHttpUrl.TOPICURL
                + mTopic.get_id() + getString(R.string.topic_branelia));
        qZoneShareContent.setTitle("推播");
        qZoneShareContent.setShareImage(new UMImage(this, mTopic.getImage()));
        qZoneShareContent.setTargetUrl(TBHttpUrl.TOPICURL + mTopic.get_id());
        mController.setShareMedia(qZoneShareContent);
    }

    /**
     * Refreshes only the parts of the header that a load can change: reply count, address,
     * same-city icon, push state and push count.
     */
    private void updateUI() {
        mReplyCount.setText(mTopic.getComments() + "");
        if (mTopic.getPublish_geo_detail() != null
                && mTopic.getPublish_geo_detail().getAddress() != null) {
            mAddress.setText(mTopic.getPublish_geo_detail().getAddress());
            // The same-city icon appears only when the user's city is known and equals the topic's
            // city. A missing address always shows the national icon.
            if (UserInfo.user_city != null
                    && UserInfo.user_city.equals(mTopic.getCity())) {
                mAddressSign.setImageResource(R.drawable.icon_same_city);
            } else {
                mAddressSign.setImageResource(R.drawable.icon_national);
            }
        } else {
            mAddress.setText("");
            mAddressSign.setImageResource(R.drawable.icon_national);
        }
        if (mTopic.getAuth() != null) {
            if (mTopic.getAuth().isIs_pushed()) {
                mTui.setImageResource(R.drawable.btn_put_press);
            } else {
                mTui.setImageResource(R.drawable.btn_put);
            }
        } else {
            // A topic without auth gets an empty TopicAuth, so that TuiCall.onCallBackFinish can
            // call getAuth() without a null check. Each load that replaces auth is followed by
            // updateUI, which applies this again.
            mTopic.setAuth(new TopicAuth());
        }

        mTuiCount.setText(mTopic.getPushed_by() + "");
    }

    /**
     * Fills the whole header from mTopic: it loads the image, renders the text with clickable
     * links, and calls updateUI. It also attaches the push, more and reply listeners, so those
     * buttons only work after the first call.
     */
    private void updateAllUI() {
        int w = getWindowManager().getDefaultDisplay().getWidth();
        mImage.setImageWidth(w);
        mImage.setImageHeight(w);
        // The large-format suffix is added to the topic's image URL before it is fetched into the
        // square mImage.
        TBApplicationContext
                .getInstance()
                .getFileFether()
                .loadImage(
                        mTopic.getImage() + TBHttpUrl.AVATAR_FORMAT_LARGE,
                        mImage);
        // A plain set first, so that a null text still clears the previous topic's text. The
        // richer formatting below only runs when the text is non-null.
        mContent.setText(mTopic.getText());

        if (mTopic.getText() != null) {
            // The text is passed through TBWordUtil.getString and then parsed as HTML. Any anchors
            // in it become URLSpans.
            mContent.setText(Html.fromHtml(TBWordUtil.getString(mTopic
                    .getText())));
            CharSequence mCom = mContent.getText();
            if (mCom instanceof Spannable) {
                int end = mCom.length();
                Spannable sp = (Spannable) mContent.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                // The text is copied without its spans, and each URLSpan is put back as a
                // MyURLSpan over the same range. A tap then reaches MyURLSpan.onClick instead of
                // the default URL handling.
                SpannableStringBuilder style = new SpannableStringBuilder(mCom);
                style.clearSpans();// should clear old spans
                for (URLSpan url : urls) {
                    MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                    style.setSpan(myURLSpan, sp.getSpanStart(url),
                            sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                mContent.setText(style);
            }
        }
        updateUI();
        // The listeners are set here and not in onCreate, so the header buttons only react once
        // the header has been filled.
        mTuiLayout.setOnClickListener(this);
        mMoreLayout.setOnClickListener(this);
        mReplyLayout.setOnClickListener(this);

    }

    /**
     * One dispatcher for the header, the input bar and both more-option dialogs. Each async action
     * is started from here, and its result is handled by the matching TBCallBack.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.even_image:
                TBImageActivity.interActivity(this, mTopic.getImage());
                break;
            case R.id.even_more_layout:
                // Nothing happens until the topic has a user, which a first-page load fills in.
                // The dialog is chosen by comparing the topic owner's id with the signed-in user's
                // id from TBActivity.
                if (mTopic.getUser() != null) {
                    if (mTopic.getUser().get_id().equals(mUser.get_id())) {
                        mMeMoreDialog.show();
                    } else {
                        mOtherMoreDialog.show();
                    }
                }
                break;

            case R.id.delete_btn:
                mMeMoreDialog.cancel();
                // executeOnExecutor exists only from API 11 on, so older devices use execute().
                if (Build.VERSION.SDK_INT >= 11) {
                    new TBAsyncTask(
                            new DeleteCall())
                            .executeOnExecutor(TBApplicationContext.EXECUTOR);
                } else {
                    new TBAsyncTask(
                            new DeleteCall()).execute();
                }
                break;

            // Either dialog may have opened share, so both are cancelled before the share panel is
            // opened.
            case R.id.more_share:
                MobclickAgent.onEvent(this, "share");
                mOtherMoreDialog.cancel();
                mMeMoreDialog.cancel();
                mController.openShare(this, false);

                break;

            case R.id.even_tui_layout:
                if (Build.VERSION.SDK_INT >= 11) {
                    new TBAsyncTask(
                            new TuiCall())
                            .executeOnExecutor(TBApplicationContext.EXECUTOR);
                } else {
                    new TBAsyncTask(
                            new TuiCall()).execute();
                }
                break;
            // Starts a reply to the topic itself: it clears any comment reply target and the hint,
            // then focuses the input and opens the keyboard.
            case R.id.even_reply_layout:
                user_id = null;
                user_name = null;
                mText.setHint("");
                mText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mText, 0);
                break;
            case R.id.more_msg:
                mOtherMoreDialog.cancel();
                TBPersonActivity.interActivity(this, mTopic.getUser());
                break;

            case R.id.more_report:
                mOtherMoreDialog.cancel();
                if (Build.VERSION.SDK_INT >= 11) {
                    new TBAsyncTask(
                            new ReportCall())
                            .executeOnExecutor(TBApplicationContext.EXECUTOR);
                } else {
                    new TBAsyncTask(
                            new ReportCall()).execute();
                }
                break;
            case R.id.topic_send_button:
                // 隐藏软键盘
                InputMethodManager tm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                tm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Empty input is ignored. The field is cleared before the request starts, so a
                // failed send loses the typed text.
                String content = mText.getText().toString();
                if (content != null && !"".equals(content)) {
                    // Replying to a comment: the prefix from R.string.topic_text with user_name
                    // goes in front of the text, and the id and name go along as separate fields
                    // in SendReplyCall.
                    if (user_id != null)
                        content = getString(R.string.topic_text, user_name)
                                + content;
                    mText.setText("");
                    if (Build.VERSION.SDK_INT >= 11) {
                        new TBAsyncTask(
                                new SendReplyCall())
                                .executeOnExecutor(
                                        TBApplicationContext.EXECUTOR, content);
                    } else {
                        new TBAsyncTask(
                                new SendReplyCall()).execute(content);
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Lets the user delete their own comment or report someone else's after a yes/no prompt. The
     * action that runs is decided again inside the yes handler from the same comment.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        // Positions 0 to 3 are not comment rows, so list position 4 is adapter item 0 and position
        // 7 is item 3. A long press on a lower position does nothing.
        if (position > 3) {
            final CommentInfo comment = mAdapter.getItem(position - 4);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    TBTopicActivity.this);
            // The prompt says "delete" when the comment's author id equals the signed-in user's
            // id, and "report" otherwise.
            if (comment.getUser().get_id().equals(mUser.get_id()))
                builder.setMessage(getString(R.string.delete));
            else
                builder.setMessage(getString(R.string.report));
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (comment.getUser().get_id()
                                    .equals(mUser.get_id())) {
                                if (Build.VERSION.SDK_INT >= 11) {
                                    new TBAsyncTask(
                                            new DeleteReply(
                                                    position - 4))
                                            .executeOnExecutor(
                                                    TBApplicationContext.EXECUTOR);
                                } else {
                                    new TBAsyncTask(
                                            new DeleteReply(
                                                    position - 4))
                                            .execute();
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= 11) {
                                    new TBAsyncTask(
                                            new ReportReply(
                                                    position - 4))
                                            .executeOnExecutor(
                                                    TBApplicationContext.EXECUTOR);
                                } else {
                                    new TBAsyncTask(
                                            new ReportReply(
                                                    position - 4))
                                            .execute();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
        // Returning false reports the long press as not consumed.
        return false;
    }

    @Override
    public void onTBListRefresh() {
        mAction.run(1);
    }

    /**
     * Type 2 asks TBCommentListAction for the next page. That is ignored while a load is already
     * running.
     */
    @Override
    public void onTBListLoadMore() {
        mAction.run(2);
    }

    /**
     * Deletes the whole topic. A TBException is only printed, and the null result it leaves skips
     * the success toast.
     */
    class DeleteCall implements TBCallBack {

        @Override
        public Object onCallBackStart(Object... obj) {
            String info = null;
            try {
                info = TBHttpClient.getBeta("delete", String.format(
                        TBHttpUrl.TOPIC_DELETE, mTopic.get_id()));
            } catch (TBException e1) {
                e1.printStackTrace();
            }
            return info;
        }

        @Override
        public void onCallBackPrograss(Object... obj) {

        }

        /**
         * On success the activity closes, because the topic it shows no longer exists.
         */
        @Override
        public void onCallBackFinish(Object obj) {
            if (obj != null) {
                TBPublicToast.makeText(R.string.topic_delete_success);
                TBTopicActivity.this.finish();
            }
        }

    }

    /**
     * Deletes one comment by its adapter index. The index is fixed when the task is made, so it
     * assumes the list has not changed before the request and the removal.
     */
    class DeleteReply implements TBCallBack {
        int mPosition;

        public DeleteReply(int position) {
            mPosition = position;
        }

        @Override
        public Object onCallBackStart(Object... obj) {
            String info = null;
            try {
                // The comment id is read from the adapter on the background thread. The URL is
                // built from the topic id and that comment id.
                info = TBHttpClient
                        .getBeta("delete", String
                                .format(TBHttpUrl.TOPIC_DELETE_COM, mTopic
                                                .get_id(),
                                        mAdapter.getItem(mPosition).get_id()));
            } catch (final TBException e) {
                // The error text is shown on the UI thread. The call then returns null, so
                // onCallBackFinish changes nothing.
                TBTopicActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        TBPublicToast.makeText(e.getMsg());
                    };
                });
            }
            return info;
        }

        @Override
        public void onCallBackPrograss(Object... obj) {

        }

        /**
         * The comment is removed locally and the shown reply count goes down by one, with no
         * reload of the list.
         */
        @Override
        public void onCallBackFinish(Object obj) {
            if (obj != null) {
                TBPublicToast.makeText(R.string.topic_delete_success);
                mAdapter.remove(mPosition);
                mTopic.setComments(mTopic.getComments() - 1);
                mReplyCount.setText(mTopic.getComments() + "");
                mAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Link handler for the topic text, used in place of the URLSpans that Html.fromHtml creates.
     */
    private class MyURLSpan extends ClickableSpan {

        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // The URL is lowercased before the checks, so these comparisons ignore case. The
            // lowercased URL is also what gets stored as the tag.
            mUrl = mUrl.toLowerCase();
            if ("http://topic_this/".equals(mUrl)) {
                // link to this topic itself: nothing to open
            } else if (mUrl.contains("http://publish")) {
                TBPublicToast.makeText(mUrl);
            } else {
                // Any other link is stored as the topic's tag, and the topic is handed to
                // TBBannerActivity.
                mTopic.setTag(mUrl);
                TBBannerActivity.interActivity(TBTopicActivity.this, mTopic);
            }
        }

        /**
         * Links are drawn white and underlined.
         */
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xFFFFFFFF);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Reports the whole topic. As in DeleteCall, errors are only printed and a null result skips
     * the toast.
     */
    class ReportCall implements TBCallBack {

        @Override
        public Object onCallBackStart(Object... obj) {
            String info = null;
            try {
                info = TBHttpClient.postinfo("post", String.format(
                        TBHttpUrl.TOPIC_REPORT, mTopic.get_id()));
            } catch (TBException e1) {
                e1.printStackTrace();
            }
            return info;
        }

        @Override
        public void onCallBackPrograss(Object... obj) {

        }

        @Override
        public void onCallBackFinish(Object obj) {
            if (obj != null) {
                TBPublicToast.makeText(R.string.topic_report_success);
            }
        }

    }

    /**
     * Reports one comment by its adapter index. Errors show their message on the UI thread.
     */
    class ReportReply implements TBCallBack {
        int mPosition;

        public ReportReply(int position) {
            mPosition = position;
        }

        @Override
        public Object onCallBackStart(Object... obj) {
            String info = null;
            try {
                info = TBHttpClient
                        .postinfo("post", String
                                .format(TBHttpUrl.TOPIC_REPORT_COM,
                                        mTopic.get_id(), mAdapter.getItem(mPosition).get_id()));
            } catch (final TBException e) {
                TBTopicActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        TBPublicToast.makeText(e.getMsg());
                    };
                });
            }
            return info;
        }

        @Override
        public void onCallBackPrograss(Object... obj) {

        }

        @Override
        public void onCallBackFinish(Object obj) {
            if (obj != null) {
                TBPublicToast.makeText(R.string.topic_report_success);
            }
        }

    }

    /**
     * Posts a reply. obj[0] is the text from onClick, with any reply prefix already added.
     */
    class SendReplyCall implements TBCallBack {
        @Override
        public Object onCallBackStart(final Object... obj) {
            String info = null;
            try {
                // The key and value arrays pair up by index. reply_to and reply_to_nickname take
                // the static reply target, which is null for a reply to the topic.
                info = TBHttpClient
                        .postinfo("post",
                                String.format(TBHttpUrl.TOPIC_REPLY,
                                        mTopic.get_id()), new String[]{
                                        "topic_id", "comment", "reply_to",
                                        "reply_to_nickname"},
                                new Object[]{mTopic.get_id(), obj[0], user_id,
                                        user_name});
            } catch (final TBException e1) {
                TBTopicActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        TBPublicToast.makeText(e1.getMsg());
                    };
                });
            }
            return info;
        }

        @Override
        public void onCallBackPrograss(Object... obj) {

        }

        /**
         * On success the count goes up locally. A type 1 refresh then reloads the first page so
         * the new comment shows, and that load also takes the server's own count.
         */
        @Override
        public void onCallBackFinish(Object obj) {
            if (obj != null) {
                MobclickAgent.onEvent(TBTopicActivity.this, "reply");
                mTopic.setComments(mTopic.getComments() + 1);
                mReplyCount.setText(mTopic.getComments() + "");
                onTBListRefresh();
            }
        }

    }

    /**
     * Pushes the topic. The request is sent even when the topic is already pushed, but the local
     * state only changes the first time.
     */
    class TuiCall implements TBCallBack {

        @Override
        public Object onCallBackStart(Object... obj) {
            String info = null;
            try {
                info = TBHttpClient.postinfo("post",
                        String.format(TBHttpUrl.TUI, mTopic.get_id()));
            } catch (TBException e1) {
                e1.printStackTrace();
            }
            return info;
        }

        @Override
        public void onCallBackPrograss(Object... obj) {

        }

        /**
         * Only a topic that is not yet pushed gets updated: the pushed flag is set, the push count
         * goes up by one, and the button and count are redrawn.
         */
        @Override
        public void onCallBackFinish(Object obj) {
            if (obj != null && !mTopic.getAuth().isIs_pushed()) {
                // The push sound is controlled by the "push_voice" preference, which counts as on
                // when it has never been set.
                if (mUserInfoShare.getBoolean("push_voice",
                        true)) {
                    TBPushSoundPool.getInstance().playSound();
                }
                TBPublicToast.makeText(R.string.tui);
                mTopic.getAuth().setIs_pushed(true);
                mTopic.setPushed_by(mTopic.getPushed_by() + 1);
                if (mTopic.getAuth().isIs_pushed()) {
                    mTui.setImageResource(R.drawable.btn_put_press);
                } else {
                    mTui.setImageResource(R.drawable.btn_put);
                }
                mTuiCount.setText(mTopic.getPushed_by() + "");
            }
        }

    }

    /**
     * Paging controller for the comment list. run(1) starts again from the first page and run(2)
     * loads the next one. Both entries check isRunning, so a call made during a load is dropped,
     * not queued.
     */
    public class TBCommentListAction {
        /**
         * True until the first load finishes or fails. While it is true, the next run fetches the
         * first page and pull-to-load stays off.
         */
        private boolean isFrist = true;
        private boolean isRunning = false;
        private int mType;
        private CommentListModel model = new CommentListModel();

        /**
         * obj[0] must be an Integer type (1 or 2), otherwise the cast fails.
         */
        public void run(Object... obj) {
            if (!isRunning) {
                isRunning = true;
                mType = (Integer) obj[0];
                // A refresh resets both the first-load flag and the last-page flag, so it can load
                // again after the list reached its end.
                if (mType == 1) {
                    isFrist = true;
                    model.isLastPage = false;
                }
                if (isFrist) {
                    mList.setPullLoadEnable(false);
                }
                // At the last page a load-more request only stops the footer spinner and frees the
                // lock, with no network call.
                if (model.isLastPage()) {
                    mList.stopLoadMore();
                    isRunning = false;
                } else {
                    // The first load takes the full response, with topic details and the first
                    // comments. Later loads only ask the model for the next page of comments,
                    // passing mType.
                    if (isFrist) {
                        if (Build.VERSION.SDK_INT >= 11) {
                            new CommentListAsync()
                                    .executeOnExecutor(TBApplicationContext.EXECUTOR);
                        } else {
                            new CommentListAsync().execute();
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= 11) {
                            new CommentTwoAsync()
                                    .executeOnExecutor(TBApplicationContext.EXECUTOR);
                        } else {
                            new CommentTwoAsync().execute();
                        }

                    }
                }
            }
        }

        /**
         * Loads the first page together with fresh topic details and replaces the old comments.
         */
        class CommentListAsync extends AsyncTask<String, String, CommentList> {
            @Override
            protected CommentList doInBackground(String... params) {
                CommentList list = null;
                try {
                    list = model.getCommentOneInfo(mTopic.get_id());
                } catch (final TBException e1) {
                    // A failure frees the lock and re-enables paging on the UI thread. It shows
                    // the error only for codes 3001 and -1, and then always closes the activity.
                    // onPostExecute still runs afterwards with a null result.
                    TBTopicActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            isRunning = false;
                            if (isFrist) {
                                mList.setPullLoadEnable(true);
                            }
                            isFrist = false;
                            mList.stopLoadMore();
                            if (3001 == e1.getCode()
                                    || -1 == e1.getCode()) {
                                TBPublicToast.makeText(e1.getMsg());
                            }
                            TBTopicActivity.this.finish();
                        };
                    });
                }
                return list;
            }

            @Override
            protected void onPostExecute(CommentList result) {
                super.onPostExecute(result);
                isRunning = false;
                // mLoadDialog comes from TBActivity and is closed here if it is still showing.
                if (mLoadDialog.isShowing())
                    mLoadDialog.cancel();
                mList.stopLoadMore();
                if (result != null) {
                    // Only a refresh clears the old comments.
                    if (mType == 1) {
                        mAdapter.clearList();
                        mList.setSelection(0);
                    }
                    // Server topic fields replace the local ones, including auth, owner and
                    // location, and then the header is refreshed. The more-options button needs
                    // the owner filled in here.
                    if (result.getRes() != null) {
                        mTopic.setComments(result.getRes().getComments());
                        mTopic.setAuth(result.getRes().getAuth());
                        mTopic.setPushed_by(result.getRes().getPushed_by());
                        mTopic.setUser(result.getRes().getUser());
                        mTopic.setCity(result.getRes().getCity());
                        mTopic.setPublish_geo_detail(result.getRes()
                                .getPublish_geo_detail());
                        updateUI();
                    }
                    // Comments are added only if the snapshot has them. A page with none leaves
                    // the adapter empty, so the "no reply" header appears.
                    if (result.getSnapshot().getComments() != null)
                        mAdapter.add(result.getSnapshot().getComments()
                                .getList_res());
                    mAdapter.notifyDataSetChanged();

                }

                if (mAdapter.getCount() == 0) {
                    mNoReplyView.setVisibility(View.VISIBLE);
                } else {
                    mNoReplyView.setVisibility(View.GONE);
                }
                if (isFrist) {
                    mList.setPullLoadEnable(true);
                }
                isFrist = false;
            }
        }

        /**
         * Loads the next page of comments and adds it to the list, without touching the topic
         * details.
         */
        class CommentTwoAsync extends
                AsyncTask<String, String, CommentList.CommentOne> {

            @Override
            protected CommentList.CommentOne doInBackground(String... params) {
                CommentList.CommentOne list = null;
                try {
                    list = model
                            .getCommentTwoInfo(mTopic.get_id(), mType);
                } catch (TBException e1) {
                    // Unlike the first-page load, a failure here only frees the lock and stops the
                    // footer, and the activity stays open.
                    TBTopicActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isRunning = false;
                            if (isFrist) {
                                mList.setPullLoadEnable(true);
                            }
                            isFrist = false;
                            mList.stopLoadMore();
                        }
                    });

                }
                return list;
            }

            @Override
            protected void onPostExecute(CommentList.CommentOne result) {
                super.onPostExecute(result);
                isRunning = false;
                mList.stopLoadMore();
                // A null result, whether from a failure or an empty response, leaves the list
                // unchanged. The "no reply" header is still re-checked below.
                if (result != null) {
                    if (mType == 1) {
                        mAdapter.clearList();
                        mList.setSelection(0);
                    }
                    mAdapter.add(result.getList_res());
                    mAdapter.notifyDataSetChanged();
                }
                if (isFrist) {
                    mList.setPullLoadEnable(true);
                }
                isFrist = false;
                if (mAdapter.getCount() == 0) {
                    mNoReplyView.setVisibility(View.VISIBLE);
                } else {
                    mNoReplyView.setVisibility(View.GONE);
                }
            }

        }
    }
}
