/*
 * Composes and publishes a post made of text plus either a preset mask background or a picked
 * photo, with the user's location attached. Tapping a mask only swaps the preview and mImageUrl;
 * picking a photo runs ImageCall, which points mImageUrl at a local file. On send, a mask URL goes
 * straight to BoCall, while a local file first needs a token from ImageTokenModel, then
 * upLoadImage, whose success swaps mImageUrl for the uploaded filename and queues BoCall. BoCall
 * posts the topic, hands the result to the event screens and closes the activity; cancelLoadDialog
 * clears both callbacks' flags so late results are dropped.
 */
package me.branelia.bo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import me.branelia.R;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBAsyncTask;
import me.branelia.core.TBCallBack;
import me.branelia.core.TBException;
import me.branelia.core.TBPublicToast;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.Token;
import me.branelia.core.model.TopicInfo;
import me.branelia.core.model.UserInfo;
import me.branelia.events.activity.TBBannerActivity;
import me.branelia.events.activity.TBEvenNewActivity;
import me.branelia.qiniu.auth.JSONObjectRet;
import me.branelia.qiniu.io.IO;
import me.branelia.qiniu.io.PutExtra;
import me.branelia.qiniu.utils.InputStreamAt;
import me.branelia.util.view.TBScrollLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布图蜜
 *
 */
public class TBBoActivity extends TBActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    public static int LOC_COUNT = 0;
    private static String requestdomain = "http://images.example/";
    /**
     * interActivity sets this just before starting the activity and onCreate reads it; because it
     * is static, the no-tag overload must reset it to null so an earlier tag is not reused.
     */
    private static String mTag;
    /**
     * Shared by every instance; it is set when an upload starts and cleared in both upload
     * callbacks, so a second send during an upload makes upLoadImage do nothing.
     */
    private static boolean uploading = false;
    private ImageView mBack;
    private ImageView mSend;
    private ImageView mPhotoBtn;
    private EditText mText;
    private ImageView mImage;
    private ImageView mBgBtn;
    private TBScrollLayout mBgLayout;
    private TextView mAddress;
    private LinearLayout mTipLayout;
    private ImageView mSignOne;
    private ImageView mSignTwo;
    /**
     * Image URLs loaded from resources, in the same order as mBgMap's entries, so index i pairs
     * with the i-th mask.
     */
    private String[] mImageArray;
    /**
     * Maps each mask thumbnail view id to its large drawable; LinkedHashMap keeps insertion order,
     * which onCreate relies on when it takes the value at a random position.
     */
    private LinkedHashMap<Integer, Integer> mBgMap;
    /**
     * Both request callbacks are kept in fields so cancelLoadDialog can switch off whichever one
     * is in flight.
     */
    private BoCall mBoCall;
    private ImageTokenModel mImageToken;
    public int mAppSign;
    public String mImageUrl;
    /**
     * Sent with the publish request: 640 by 640 for a preset mask, or the measured size of a
     * picked photo.
     */
    public int imageHeight;
    public int imageWidth;

    /**
     * The tag is stored in a static field rather than in the Intent, so it must be set before
     * startActivity.
     */
    public static void interActivity(Context context, String tag) {
        mTag = tag;
        Intent i = new Intent(context, TBBoActivity.class);
        context.startActivity(i);
    }

    public static void interActivity(Context context) {
        mTag = null;
        Intent i = new Intent(context, TBBoActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tb_bo_new);
        mBack = (ImageView) findViewById(R.id.back);
        mSend = (ImageView) findViewById(R.id.send);
        mText = (EditText) findViewById(R.id.bo_text);
        mImage = (ImageView) findViewById(R.id.bo_image);
        mAddress = (TextView) findViewById(R.id.bo_address);
        mBgBtn = (ImageView) findViewById(R.id.bo_bg_btn);
        mPhotoBtn = (ImageView) findViewById(R.id.bo_photo);
        mBgLayout = (TBScrollLayout) findViewById(R.id.bo_bg_layout);
        mTipLayout = (LinearLayout) findViewById(R.id.bo_sign_layout);
        mSignOne = (ImageView) findViewById(R.id.bo_page_sign_one);
        mSignTwo = (ImageView) findViewById(R.id.bo_page_sign_two);
        mImageArray = getResources().getStringArray(R.array.bo_image_array);
        mBgMap = new LinkedHashMap<Integer, Integer>();
        mBgMap.put(R.id.mask_01, R.drawable.mask_big_01);
        mBgMap.put(R.id.mask_02, R.drawable.mask_big_02);
        mBgMap.put(R.id.mask_03, R.drawable.mask_big_03);
        mBgMap.put(R.id.mask_04, R.drawable.mask_big_04);
        mBgMap.put(R.id.mask_05, R.drawable.mask_big_05);
        mBgMap.put(R.id.mask_06, R.drawable.mask_big_06);
        mBgMap.put(R.id.mask_07, R.drawable.mask_big_07);
        mBgMap.put(R.id.mask_08, R.drawable.mask_big_08);
        mBgMap.put(R.id.mask_09, R.drawable.mask_big_09);
        mBgMap.put(R.id.mask_10, R.drawable.mask_big_10);
        mBgMap.put(R.id.mask_11, R.drawable.mask_big_11);
        mBgMap.put(R.id.mask_12, R.drawable.mask_big_12);
        mBgMap.put(R.id.mask_13, R.drawable.mask_big_13);
        mBgMap.put(R.id.mask_14, R.drawable.mask_big_14);
        mBgMap.put(R.id.mask_15, R.drawable.mask_big_15);
        mBgMap.put(R.id.mask_16, R.drawable.mask_big_16);
        // Walks exactly size() keys so that each of the 16 mask thumbnails routes its clicks to
        // onClick.
        Iterator<Integer> keyIt = mBgMap.keySet().iterator();
        for (int i = 0; i < mBgMap.size(); i++) {
            findViewById(keyIt.next()).setOnClickListener(this);
        }
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); // 获取屏幕宽度
        // The text box and the preview are both made square at full screen width below the header,
        // e.g. a 1080-pixel-wide screen gives 1080 by 1080.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                screenWidth, screenWidth);
        params.addRule(RelativeLayout.BELOW, R.id.relativeLayout1);
        mText.setLayoutParams(params);
        mImage.setLayoutParams(params);
        // Preset masks are published as 640 by 640; ImageCall replaces these with a picked photo's
        // measured size.
        imageWidth = 640;
        imageHeight = 640;
        // Math.random() is below 1, so tag is 0 to 15, e.g. 0.53 gives 8, which picks the ninth
        // URL and, by map order, mask_big_09 as the starting background.
        int tag = (int) (Math.random() * 16);
        mImageUrl = mImageArray[tag];
        mImage.setImageResource((Integer) mBgMap.values().toArray()[tag]);
        // A topic passed through interActivity prefills the text as a hashtag, e.g. "travel"
        // becomes "#travel#".
        if (mTag != null && !"".equals(mTag)) {
            mText.setText("#" + mTag + "#");
        }
        mBgLayout.setOnViewChangeListener(this);
        mBgBtn.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mSend.setOnClickListener(this);
        mPhotoBtn.setOnClickListener(this);
        // Registered with the application context's location actions; its finish step copies
        // UserInfo.user_address into the address label.
        TBApplicationContext.getInstance().addLocationAction(
                new AddressCall());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving asks for confirmation; only the positive button finishes the activity, while
            // the negative one just closes the dialog.
            case R.id.back:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.bo_cancel);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                break;
            case R.id.bo_photo:
                // The result comes back in onActivityResult, which passes the request code 0 to
                // getFilePath.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 0);
                break;

            case R.id.send:
                String text = mText.getText().toString();
                // Empty text blocks sending with a prompt toast; nothing else is checked before
                // the request starts.
                if (text == null || "".equals(text)) {
                    TBPublicToast.makeText(R.string.bo_text_input);
                } else {
                    // The dialog is shown only if it is not already showing, so repeated taps do
                    // not stack it.
                    if (!mLoadDialog.isShowing()) {
                        mLoadDialog.show();
                    }
                    // A URL containing the mask path needs no upload, so BoCall is queued with the
                    // location actions at once; any other value is a local file path that first
                    // needs an upload token.
                    if (mImageUrl != null && mImageUrl.contains("tuimi/mask")) {
                        mBoCall = new BoCall();
                        TBApplicationContext.getInstance().addLocationAction(
                                mBoCall);
                    } else {
                        mImageToken = new ImageTokenModel();
                        mBoCall = new BoCall();
                        // From Honeycomb on, execute() runs tasks one at a time, so the token task
                        // goes to the shared executor instead; older releases fall back to
                        // execute().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new TBAsyncTask(mImageToken)
                                    .executeOnExecutor(TBApplicationContext.EXECUTOR);
                        } else {
                            new TBAsyncTask(mImageToken).execute();
                        }
                    }
                }
                break;

            case R.id.bo_bg_btn:
                // Shows or hides the background picker and its page indicator together.
                if (mBgLayout.getVisibility() == View.GONE) {
                    mBgLayout.setVisibility(View.VISIBLE);
                    mTipLayout.setVisibility(View.VISIBLE);
                } else {
                    mBgLayout.setVisibility(View.GONE);
                    mTipLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.mask_01:
            case R.id.mask_02:
            case R.id.mask_03:
            case R.id.mask_04:
            case R.id.mask_05:
            case R.id.mask_06:
            case R.id.mask_07:
            case R.id.mask_08:
            case R.id.mask_09:
            case R.id.mask_10:
            case R.id.mask_11:
            case R.id.mask_12:
            case R.id.mask_13:
            case R.id.mask_14:
            case R.id.mask_15:
            case R.id.mask_16:
                imageWidth = 640;
                imageHeight = 640;
                // The index is the clicked id's distance from mask_01, so it lines up with
                // mImageArray only when the mask ids are consecutive in that order, e.g. mask_03
                // gives index 2.
                mImageUrl = mImageArray[v.getId() - R.id.mask_01];
                mImage.setImageResource(mBgMap.get(v.getId()));
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same confirmation dialog as the back button in onClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.bo_cancel);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void cancelLoadDialog() {
        super.cancelLoadDialog();
        // Switching both callbacks off means a request finishing after the cancel neither toasts,
        // publishes nor finishes the activity; the next send creates fresh callbacks.
        if (mBoCall != null) {
            mBoCall.setExecute(false);
        }
        if (mImageToken != null) {
            mImageToken.setExecute(false);
        }
    }

    /**
     * Sends the publish request; isExecute starts true and only cancelLoadDialog clears it.
     */
    class BoCall implements TBCallBack {
        private boolean isExecute = true;

        public BoCall() {
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        @Override
        public Object onCallBackStart(Object... objects) {
            // Stays null on any failure, which onCallBackFinish treats as a failed publish.
            Object object = null;
            // Once cancelled before this step runs, no request is made at all.
            if (isExecute) {
                try {
                    String result = null;
                    Gson gson = new Gson();
                    // Location goes as two objects, coordinates in publish_geo and city plus
                    // street address in publish_geo_detail, all read from UserInfo's static fields
                    // at send time.
                    JSONObject publish_geo = new JSONObject();
                    JSONObject publish_geo_detail = new JSONObject();
                    publish_geo.put("lat", UserInfo.user_latitude);
                    publish_geo.put("lng", UserInfo.user_longitude);
                    publish_geo_detail.put("city", UserInfo.user_city);
                    publish_geo_detail.put("address", UserInfo.user_address);
                    // The name and value arrays are parallel, so the fifth name image_height pairs
                    // with imageHeight; mImageUrl here is either a mask URL or the uploaded
                    // filename.
                    result = TBHttpClient
                            .postinfo("post", TBHttpUrl.TOPIC_REPORT_ADD, new String[]{
                                            "text", "image", "publish_geo",
                                            "image_width", "image_height",
                                            "publish_geo_detail"},
                                    new Object[]{mText.getText().toString(),
                                            mImageUrl, publish_geo, imageWidth,
                                            imageHeight, publish_geo_detail});
                    if (result != null) {
                        // Only the "res" member of the response is parsed, into a TopicInfo.
                        object = gson.fromJson(
                                new JSONObject(result).getString("res"),
                                TopicInfo.class);
                    }
                } catch (final TBException e) {
                    // The error toast is posted to the UI thread because this step runs off it;
                    // the null result then makes onCallBackFinish close the dialog.
                    TBBoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TBPublicToast.makeText(e.getMsg());
                        }
                    });
                } catch (JSONException e) {
                    // A malformed response is only logged, so it also ends as a null result.
                    e.printStackTrace();
                }
            }
            return object;
        }

        @Override
        public void onCallBackPrograss(Object... objects) {

        }

        @Override
        public void onCallBackFinish(Object object) {
            // All UI work is skipped once the send has been cancelled.
            if (isExecute) {
                if (object != null) {
                    TopicInfo result = (TopicInfo) object;
                    // Records a successful publish as an analytics event before the screen closes.
                    MobclickAgent.onEvent(TBBoActivity.this, "publish",
                            "success");
                    mLoadDialog.dismiss();
                    // The new topic is stored in both event screens' static mTopic fields before
                    // finishing, so those screens can read it afterwards.
                    TBEvenNewActivity.mTopic = result;
                    TBBannerActivity.mTopic = result;
                    finish();
                } else {
                    // A failed publish closes the dialog so that the user can send again.
                    mLoadDialog.dismiss();
                }
            }

        }
    }

    /**
     * Does no work in its start step; it only refreshes the address label when the location action
     * finishes.
     */
    class AddressCall implements TBCallBack {

        @Override
        public Object onCallBackStart(Object... objects) {
            return null;
        }

        @Override
        public void onCallBackPrograss(Object... objects) {

        }

        @Override
        public void onCallBackFinish(Object object) {
            mAddress.setText(UserInfo.user_address);
        }

    }

    class ImageCall implements TBCallBack {

        @Override
        public Object onCallBackStart(Object... objects) {
            // Expects objects[0] to be the picked file's path; the returned map is read for
            // "file", "width" and "height", and null means the image was rejected.
            return IO.rotaingImageView((String) objects[0],
                    getApplicationContext(), 0);
        }

        @Override
        public void onCallBackFinish(Object object) {
            if (object != null) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) object;
                File file = (File) map.get("file");
                // Only an existing file updates the preview, mImageUrl and size; otherwise the
                // previous choice stays in place.
                if (file.exists()) {
                    mImage.setImageURI(Uri.fromFile(file));
                    // mImageUrl now holds a local path, which sends the next publish through the
                    // token and upload route.
                    mImageUrl = file.getPath();
                    imageHeight = (Integer) map.get("height");
                    imageWidth = (Integer) map.get("width");
                }
            } else {
                TBPublicToast.makeText(R.string.image_size_error);
            }
        }

        @Override
        public void onCallBackPrograss(Object... objects) {

        }

    }

    /**
     * Fetches the upload token that upLoadImage needs; its isExecute flag works like BoCall's.
     */
    class ImageTokenModel implements TBCallBack {
        private boolean isExecute = true;

        public ImageTokenModel() {
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        @Override
        public Object onCallBackStart(Object... objects) {
            Object object = null;
            // Unlike BoCall, the request runs even after a cancel; isExecute only gates the error
            // toast and the upload.
            try {
                String result = TBHttpClient.postinfo("post",
                        TBHttpUrl.GETTOKEN);
                Gson gson = new Gson();
                // The "res" member becomes a Token, whose jpg part supplies the upload auth and
                // the remote filename.
                object = gson.fromJson(
                        new JSONObject(result).getString("res"), Token.class);
            } catch (final TBException e) {
                if (isExecute) {
                    TBBoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TBPublicToast.makeText(e.getMsg());
                            // On a token error the loading dialog is cancelled here;
                            // onCallBackFinish then also shows its own failure toast for the null
                            // result.
                            if (mLoadDialog.isShowing()) {
                                mLoadDialog.cancel();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public void onCallBackFinish(Object object) {
            if (isExecute) {
                if (object != null) {
                    Token token = (Token) object;
                    // The token's auth is the upload credential and its filename is the remote key
                    // that BoCall later publishes as the image.
                    upLoadImage(token.getJpg().getAuth(), token.getJpg()
                            .getFilename());
                } else {
                    // A fixed failure toast is shown when the token could not be read.
                    TBPublicToast.makeText("七牛TOKEN失败");
                }
            }
        }

        @Override
        public void onCallBackPrograss(Object... objects) {

        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // State 0 marks the first indicator gray and the second transparent; any other state swaps
        // them.
        if (arg0 == 0) {
            mSignOne.setBackgroundResource(R.drawable.sign_gray_oval);
            mSignTwo.setBackgroundResource(R.drawable.sign_trans_oval);
        } else {
            mSignOne.setBackgroundResource(R.drawable.sign_trans_oval);
            mSignTwo.setBackgroundResource(R.drawable.sign_gray_oval);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The event is recorded for every result, including cancelled picks.
        MobclickAgent.onEvent(TBBoActivity.this, "take_photo");
        if (resultCode == RESULT_OK) {
            // getFilePath resolves the picked item's path; a null or empty path ends with an error
            // toast instead of processing.
            String fileurl = getFilePath(null, requestCode, data);
            if (fileurl != null && !"".equals(fileurl)) {
                // The path becomes objects[0] in ImageCall's start step.
                new TBAsyncTask(new ImageCall()).execute(fileurl);
            } else {
                TBPublicToast.makeText(R.string.image_error);
            }

        }
    }

    /**
     * 上传图片到服务器
     *
     * @param uptoken  七牛token
     * @param filename 七牛token标识
     */
    public void upLoadImage(String uptoken, final String filename) {
        // Only one upload runs at a time; a call made while the flag is set returns without
        // uploading.
        if (!uploading) {
            uploading = true;
            PutExtra extra = new PutExtra();
            extra.checkCrc = 1;
            extra.params.put("x:arg", "value");
            // Reads the local file at mImageUrl, which on this route is the path that ImageCall
            // stored.
            File file = new File(mImageUrl);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            InputStreamAt isa = InputStreamAt.fromInputStream(
                    TBBoActivity.this, fis);
            IO.put(uptoken, filename, isa, extra, new JSONObjectRet() {
                @Override
                public void onSuccess(JSONObject resp) {
                    // On success mImageUrl switches from the local path to the uploaded filename,
                    // which BoCall sends as the image, and BoCall is queued.
                    uploading = false;
                    mImageUrl = filename;
                    TBApplicationContext.getInstance().addLocationAction(
                            mBoCall);
                }

                @Override
                public void onFailure(Exception ex) {
                    // On failure the flag is cleared so another send can retry, and cancelling the
                    // dialog ends the wait.
                    uploading = false;
                    TBPublicToast.makeText(R.string.bo_fail);
                    if (mLoadDialog.isShowing()) {
                        mLoadDialog.cancel();
                    }
                }
            });
        }
    }
}
