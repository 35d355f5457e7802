/*
 * Runs a screen for composing a post with a picture, text, an optional voice clip, a category and
 * a place. onCreate decodes the picture whose path interActivity left in a static field, registers
 * the upload actions with TBActionManager under string keys, and fills the static geocode response
 * res from a known location or starts location updates. On submit, the image-token action runs,
 * and the static handler moves the upload on to the sound action and then to topic_add. Most post
 * data lives in public static fields that other classes can read, so onCreate resets them for each
 * new screen.
 */
package me.branelia.eventdetails.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import me.branelia.center.activity.TBImageActivity;
import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.core.LocationInterface;
import me.branelia.core.TBActivity;
import me.branelia.core.TBApplicationContext;
import me.branelia.core.TBPublicToast;
import me.branelia.core.model.GeoDetail;
import me.branelia.core.model.GeocoderSearchResponse;
import me.branelia.core.model.Location;
import me.branelia.core.model.Result;
import me.branelia.eventdetails.action.ActionKey;
import me.branelia.eventdetails.action.TBBDMapAction;
import me.branelia.eventdetails.action.TBCategroyAction;
import me.branelia.eventdetails.action.TBTokenImageAction;
import me.branelia.eventdetails.action.TBTokenSoundAction;
import me.branelia.eventdetails.action.TBTopicAddAction;
import me.branelia.eventdetails.action.TBTopicToWeiboAction;
import me.branelia.events.activity.TBEvenCateActivity;
import me.branelia.qiniu.branelia.TBUpImageUtil;
import me.branelia.util.TBFileNameUtil;

/**
 * The screen is its own listener for clicks, text changes, touches on the record button, location
 * updates, category choice and geocoder results (LocationInterface.onResult).
 */
public class TBTopicAddActivity extends TBActivity implements View.OnClickListener,TextWatcher, View.OnTouchListener,AMapLocationListener,RadioGroup.OnCheckedChangeListener, LocationInterface{
	private ImageView back,addBtn;
	private EditText mText;
	private Button mRefer;
	private TextView mTextCount;
	private RelativeLayout layout;
	private Dialog mBoCancelDialog,mTimeDialog;
	/**
	 * Path of the picture to post. interActivity sets it before the screen starts, and a newly
	 * taken or picked picture replaces it.
	 */
	private static String fileUrl;
	private String fileName;
	private ImageView mImage;
	/**
	 * Tag text that onCreate wraps in # signs and puts into the text box.
	 */
	private static String banner;
	public static final int PHOTO=0;
	public static final int CAMERA=1;
	/**
	 * Message codes for the static handler. They are a separate set from the PHOTO and CAMERA
	 * request codes, even where the values match.
	 */
	public static final int loadImage=0;
	public static final int loadSound=1;
	public static final int addError=2;
	private ProgressBar mImageLoad;
	private RadioGroup mCategory;
	private RadioButton mMyStyle,mNews,mLife;
	private Bitmap bitmap;
	private LocationManagerProxy mAMapLocManager;
	/**
	 * Geocode response tree that onCreate builds empty, so later setters on its result, location
	 * and address component never meet null.
	 */
	public static GeocoderSearchResponse res;
	private Button mSound,mDelete;
	private TBAudioUtil mAudio;
	/**
	 * Longest recording in seconds. timeHandler stops the recorder when the timer passes this
	 * count.
	 */
	private static final int RECORDTIME=90;
	/**
	 * isAdd turns false when the progress dialog is cancelled, and from then on the handler drops
	 * every later upload message.
	 */
	public static boolean isHasSound,isAdd=true;
	private long startTime,endTime;
	public static ProgressDialog mLoadDialog;
	/**
	 * Copied from resources in onCreate, so the static handler can set dialog messages without a
	 * Context.
	 */
	public static String text,upTopicAdd,upTopicImage		,upLoadSound;
	/**
	 * Number of geocoder replies received so far. It caps retries in onResult.
	 */
	public static int LOC_COUNT;
	private TextView mAddress;
	/**
	 * Whole seconds of the current recording. The timer task increments it and sends it to
	 * timeHandler.
	 */
	private int mCount;
	private Timer mTimer;
	private TimerTask mTask;
	public static String image,sound,sound_duration,category_id;
	/**
	 * Upload size of the picture: width is capped at 640 and height keeps the aspect ratio.
	 */
	public static int imageWidth,imageHeight;
	private TextView mTime;
	
	/**
	 * Created on the thread that builds the activity, so the label and recorder are touched there
	 * and not on the Timer thread. Counts up to 90 only update the label. The message for 91 stops
	 * the recording as a full 90-second clip.
	 */
	public Handler timeHandler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what<=RECORDTIME){
				
				mTime.setText(getString(R.string.recoder_dura,msg.what));
			}
			else{
				mCount=0;
				mTask.cancel();
				mTimeDialog.cancel();
				mSound.setBackgroundResource(R.drawable.topic_sound_play);
				mAudio.onRecord(false);
				sound_duration=RECORDTIME+"";
				// Because isHasSound is now true, the ACTION_UP that follows in onTouch skips its
				// stop-recording block.
				isHasSound=true;
				mDelete.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Runs the upload chain. loadImage goes on to the sound action when a clip exists, or straight
	 * to topic_add otherwise. loadSound goes on to topic_add. addError closes the dialog and shows
	 * a failure toast. Every branch first checks isAdd.
	 */
	public static Handler handler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==loadImage){
				if(isHasSound&&isAdd){
					mLoadDialog.setMessage(upLoadSound);
					TBActionManager.getInstance().run("bo_sound_image");
				}else{
					if(isAdd){
						mLoadDialog.setMessage(upTopicAdd);
						TBActionManager.getInstance().run("topic_add");
					}
				}
			}else if (msg.what==loadSound) {
				if(isAdd){
					TBActionManager.getInstance().run("topic_add");
				}
			}else if (msg.what==addError) {
				if(isAdd){
					mLoadDialog.cancel();
					// The message is reset so that a later submit opens with the generic upload
					// text.
					mLoadDialog.setMessage(upTopicImage);
					TBPublicToast.makeText(R.string.bo_fail);
				}
			}else if(msg.what==3){
				
			}
		}
	};
	
	/**
	 * The picture path and tag travel in static fields, not Intent extras, and onCreate reads them
	 * from there.
	 */
	public static void interActivity(Activity context,String file,String ban){
		fileUrl=file;
		banner=ban;
		Intent intent=new Intent(context, TBTopicAddActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_add);
		TBApplicationContext.getInstance().addActivity(this);
		// Starts the geocoder retry count afresh for this screen.
		LOC_COUNT=0;
		layout=(RelativeLayout) findViewById(R.id.topic_add_layout);
		back=(ImageView) findViewById(R.id.back);
		addBtn=(ImageView) findViewById(R.id.topic_add_btn);
		mText=(EditText) findViewById(R.id.bo_text);
		mRefer=(Button) findViewById(R.id.bo_reference);
		mTextCount=(TextView) findViewById(R.id.bo_text_count);
		mImage=(ImageView) findViewById(R.id.bo_image);
		mImageLoad=(ProgressBar) findViewById(R.id.bo_image_load);
		mCategory=(RadioGroup) findViewById(R.id.bo_category);
		mAddress=(TextView) findViewById(R.id.bo_address);
		mSound=(Button) findViewById(R.id.bo_sound_btn);
		mDelete=(Button) findViewById(R.id.bo_sound_delete_btn);
		mAMapLocManager=LocationManagerProxy.getInstance(this);
		bitmap=TBUpImageUtil.getImageView(fileUrl);
		// A picture that can't be read leaves nothing to post: the screen closes.
		if(bitmap==null){
			TBPublicToast.makeText(R.string.image_error);
			finish();
			return;
		}
		mImageLoad.setVisibility(View.GONE);
		mImage.setImageBitmap(bitmap);
		// Example: a 1280×960 bitmap gives width 640 and height 960/1280×640 = 480. A
		// 500-pixel-wide bitmap keeps its own size.
		if(bitmap.getWidth()>640)
			imageWidth=640;
		else
			imageWidth=bitmap.getWidth();
		// The cast makes the division floating point. Integer division would give 0 for any
		// picture wider than it is tall.
		imageHeight=(int) (bitmap.getHeight()/(double)bitmap.getWidth()*imageWidth);
		if(banner!=null&&!"".equals(banner)){
			mText.setText("#"+banner+"#");
		}
		// Puts the caret after any prefilled tag.
		mText.setSelection(mText.getText().length());
		layout.setOnClickListener(this);
		mCategory.setOnCheckedChangeListener(this);
		back.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		mRefer.setOnClickListener(this);
		mText.addTextChangedListener(this);
		mImage.setOnClickListener(this);
		mSound.setOnTouchListener(this);
		mDelete.setOnClickListener(this);
		// Both dialogs are built once here and shown again on each use.
		cancelBoDialog();
		soundDialog();
		mLoadDialog=new ProgressDialog(TBTopicAddActivity.this);
		mLoadDialog.setMessage(getString(R.string.up_load));
		mLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isAdd=false;
				
			}
		});
		upLoadSound=getString(R.string.up_load_sound);
		upTopicAdd=getString(R.string.topic_add_text);
		upTopicImage=getString(R.string.up_load);
		// One Timer serves all recordings. Each press schedules a new task on it.
		mTimer=new Timer();
		// These statics keep their values from any earlier instance of this screen, so each must
		// be cleared before the post is built.
		isHasSound=false;
		isAdd=true;
		mAudio=new TBAudioUtil(mSound);
		image=null;
		sound=null;
		sound_duration=null;
		category_id=null;
		/*添加Action*/
		TBActionManager.getInstance().add("topic_add", new TBTopicAddAction(this));
		TBActionManager.getInstance().add("topic_add_weibo", new TBTopicToWeiboAction(this));
		TBActionManager.getInstance().add(ActionKey.BO_IMAGE_TOKEN, new TBTokenImageAction(this));
		TBActionManager.getInstance().add("bo_sound_image", new TBTokenSoundAction(this));
		TBActionManager.getInstance().add("bo_cate", new TBCategroyAction(this));
		TBActionManager.getInstance().add("topic_bd_map", new TBBDMapAction(this));
		res=new GeocoderSearchResponse();
		Result result=new Result();
		GeoDetail detail=new GeoDetail();
		Location loc=new Location();
		res.setResult(result);
		res.getResult().setAddressComponent(detail);
		res.getResult().setLocation(loc);
    	// Coordinates always come from the shared fix. City and district are both set when both
    	// exist. With only a city, the address shows the city alone. With no city, or no fix at
    	// all, fresh location updates are requested.
    	if(TBEvenCateActivity.mLocation!=null){
    		res.getResult().getLocation().setLat(TBEvenCateActivity.mLocation.getLatitude()+"");
    		res.getResult().getLocation().setLng(TBEvenCateActivity.mLocation.getLongitude()+"");
    		if(TBEvenCateActivity.mLocation.getCity()==null||TBEvenCateActivity.mLocation.getDistrict()==null){
    			if(TBEvenCateActivity.mLocation.getCity()!=null){
        			
        				res.getResult().getAddressComponent().setCity(TBEvenCateActivity.mLocation.getCity());
        				res.getResult().getAddressComponent().setDistrict(TBEvenCateActivity.mLocation.getDistrict());
        				// The formatted address is the trimmed "desc" extra of the fix, or null
        				// when there is none.
        				Bundle locBundle = TBEvenCateActivity.mLocation.getExtras();
        				String desc = null;
        				if (locBundle != null) {
        					desc = locBundle.getString("desc");
        				}
        				if (desc != null) {
        					desc=desc.trim();
        				}
        				res.getResult().setFormatted_address(desc);
        				mAddress.setText(TBEvenCateActivity.mLocation.getCity());
        			}
    			else{
    				enableMyLocation();
    			}
			}else{
				res.getResult().getAddressComponent().setCity(TBEvenCateActivity.mLocation.getCity());
				res.getResult().getAddressComponent().setDistrict(TBEvenCateActivity.mLocation.getDistrict());
				Bundle locBundle = TBEvenCateActivity.mLocation.getExtras();
				String desc = null;
				if (locBundle != null) {
					desc = locBundle.getString("desc");
				}
				if (desc != null) {
					desc=desc.trim();
				}
				res.getResult().setFormatted_address(desc);
				mAddress.setText(TBEvenCateActivity.mLocation.getCity()+TBEvenCateActivity.mLocation.getDistrict());
			}
    	}
    	else{
    		enableMyLocation();
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops when the screen goes to the background.
		mAudio.stopPlaying();
	}
	
	/**
	 * Builds the dialog that shows elapsed seconds while the record button is held.
	 */
	private void soundDialog(){
		mTimeDialog=new Dialog(this, R.style.dialog);
		mTimeDialog.setContentView(R.layout.bo_sound_dialog);
		mTime=(TextView) mTimeDialog.findViewById(R.id.bo_sound_time);
	}
	
	/**
	 * Builds the back dialog, which offers to discard the post, take a new photo, pick one from
	 * the gallery, or just close.
	 */
	private void cancelBoDialog(){
		mBoCancelDialog=new Dialog(this, R.style.dialog);
		mBoCancelDialog.setContentView(R.layout.cancel_bo_dialog);
		Button cancelBo=(Button) mBoCancelDialog.findViewById(R.id.bo_cancel_btn);
		Button camera=(Button) mBoCancelDialog.findViewById(R.id.bo_camera);
		Button photo=(Button) mBoCancelDialog.findViewById(R.id.bo_photo);
		Button cancel=(Button) mBoCancelDialog.findViewById(R.id.cancel);
		cancelBo.setOnClickListener(this);
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back does not leave at once; the dialog decides.
			mBoCancelDialog.show();
			break;
			
		case R.id.bo_cancel_btn:
			mBoCancelDialog.cancel();
			finish();
			break;
			
		case R.id.bo_camera:
			mBoCancelDialog.cancel();
			mImageLoad.setVisibility(View.VISIBLE);
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name is kept in a field because onActivityResult needs it to find where the
			// camera wrote the photo.
			fileName=TBFileNameUtil.getImageDocument()+String.valueOf(System.currentTimeMillis())+".jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
			startActivityForResult(intent, CAMERA);
			break;
			
		case R.id.bo_photo:
			mBoCancelDialog.cancel();
			mImageLoad.setVisibility(View.VISIBLE);
			Intent i=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, PHOTO);
			break;
			
		case R.id.cancel:
			mBoCancelDialog.cancel();
			break;
			
		case R.id.topic_add_layout:
			InputMethodManager im=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(v.getWindowToken(),0);
			break;
			
		// Checks run in this order: text not empty, a location fix present, a category chosen.
		// Only when all three pass does the progress dialog show, isAdd reset, location updates
		// stop and the image-token action start with fileUrl.
		case R.id.topic_add_btn:
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			text=mText.getText().toString();
			if(text!=null&&!"".equals(text)){
				if(TBEvenCateActivity.mLocation!=null){
					if(category_id!=null){
						mLoadDialog.show();
						isAdd=true;
						disableMyLocation();
						TBActionManager.getInstance().run(ActionKey.BO_IMAGE_TOKEN, fileUrl);
					}else {
						TBPublicToast.makeText(R.string.bo_cate_check);
					}
				}else {
					TBPublicToast.makeText(R.string.bo_loc_load);
				}
			}else {
				TBPublicToast.makeText(R.string.bo_text_input);
			}
			break;
			
		case R.id.bo_reference:
			// Inserts an empty tag pair and puts the caret inside it. With the caret at 5, "##"
			// fills positions 5 and 6 and the caret moves to 6.
			int index=mText.getSelectionStart();
			mText.getText().insert(index, "##");
			mText.setSelection(index+1);
			break;
			
		case R.id.bo_image:
			TBImageActivity.interActivity(this, fileUrl);
			break;
			
		// Only after confirmation is the clip dropped. The button returns to record mode and the
		// duration becomes "0", not null.
		case R.id.bo_sound_delete_btn:
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.bo_delete_sound));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isHasSound=false;
					mDelete.setVisibility(View.GONE);
					mSound.setBackgroundResource(R.drawable.topic_sound_on);
					sound_duration=0+"";
					mAudio.stopPlaying();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Walks backwards so that removing a newline does not shift characters not yet checked.
		// The replace calls this watcher again, and that pass strips the newlines left before i,
		// so i can lie past the end of the shorter text.
		for(int i=s.length();i>0;i--){
			if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")){
				s.replace(i-1, i, "");
			}
		}
		// The counter shows the current length against 140.
		mTextCount.setText(s.length()+"/"+140);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(!isHasSound){
				mTimeDialog.show();
				startTime=System.currentTimeMillis();
				mSound.setBackgroundResource(R.drawable.topic_sound_in);
				mTask=new TimerTask() {
					
					@Override
					public void run() {
						mCount++;
						timeHandler.sendEmptyMessage(mCount);
					}
				};
				// The first tick comes after one second and then one every second, so mCount
				// matches whole seconds held.
				mTimer.schedule(mTask, 1000, 1000);
				mAudio.onRecord(true);
			}
			else{
				mAudio.onPlay();
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(!isHasSound){
				mCount=0;
				mTask.cancel();
				mTimeDialog.cancel();
				mTime.setText(getString(R.string.recoder_dura, 0));
				endTime=System.currentTimeMillis();
				// Whole seconds come from integer division, so any hold under two seconds is
				// refused. 1999 ms gives 1 and is dropped, while 2500 ms gives 2 and is kept as
				// "2".
				if((endTime-startTime)/1000<=1){
					mAudio.onRecord(false);
					mSound.setBackgroundResource(R.drawable.topic_sound_on);
					TBPublicToast.makeText(R.string.bo_sound_time);
				}
				else{
					sound_duration=((endTime-startTime)/1000)+"";
					mSound.setBackgroundResource(R.drawable.topic_sound_play);
					mAudio.onRecord(false);
					isHasSound=true;
					mDelete.setVisibility(View.VISIBLE);
				}
			}
			
			break;

		default:
			break;
		}
		// Returning true consumes the press, so the matching ACTION_UP or ACTION_CANCEL reaches
		// this listener.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or gallery request only hides the spinner, and the current picture
		// stays.
		if(resultCode!=RESULT_OK){
			mImageLoad.setVisibility(View.GONE);
		}
		else{
			// getFilePath receives the camera file name, the request code and the returned data
			// together.
			String path=getFilePath(fileName, requestCode, data);
			Bitmap picked=TBUpImageUtil.getImageView(path);
			mImageLoad.setVisibility(View.GONE);
			// A picture that can't be read is refused; the previous one and its file stay.
			if(picked==null){
				TBPublicToast.makeText(R.string.image_error);
				return;
			}
			fileUrl=path;
			bitmap=picked;
			mImage.setImageBitmap(bitmap);
			if(bitmap.getWidth()>640)
				imageWidth=640;
			else
				imageWidth=bitmap.getWidth();
			// Same sizing as in onCreate: width capped at 640, height kept in proportion.
			imageHeight=(int) (bitmap.getHeight()/(double)bitmap.getWidth()*imageWidth);
		}
	}
	
	public void enableMyLocation(){
		// Asks the "lbs" provider for updates at least 5000 ms and 10 m apart, sent to
		// onLocationChanged(AMapLocation).
		mAMapLocManager.requestLocationUpdates("lbs", 5000, 10, this);
	}
	
	public void disableMyLocation(){
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(this);
		}
	}
	
	/**
	 * The plain Android callbacks do nothing; only the AMapLocation overload below acts on a fix.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		if(location!=null){
			// The fix is written to the shared field that submit checks and that onResult uses for
			// retries.
			TBEvenCateActivity.mLocation=location;
			res.getResult().getLocation().setLat(TBEvenCateActivity.mLocation.getLatitude()+"");
    		res.getResult().getLocation().setLng(TBEvenCateActivity.mLocation.getLongitude()+"");
			if(location.getCity()==null || location.getDistrict()==null){
				if(location.getCity()!=null){
					res.getResult().getAddressComponent().setCity(TBEvenCateActivity.mLocation.getCity());
					res.getResult().getAddressComponent().setDistrict(TBEvenCateActivity.mLocation.getDistrict());
					Bundle locBundle = TBEvenCateActivity.mLocation.getExtras();
					String desc = null;
					if (locBundle != null) {
						desc = locBundle.getString("desc");
					}
					if (desc != null) {
						desc=desc.trim();
					}
					res.getResult().setFormatted_address(desc);
					mAddress.setText(location.getCity());
				}else {
					// With no city, reverse geocoding goes to the topic_bd_map action with
					// longitude before latitude. This screen is passed so the answer can return
					// through onResult.
					TBActionManager.getInstance().run("topic_bd_map", this,location.getLongitude()+"",location.getLatitude()+"");
				}
			}
			else{
				res.getResult().getAddressComponent().setCity(TBEvenCateActivity.mLocation.getCity());
				res.getResult().getAddressComponent().setDistrict(TBEvenCateActivity.mLocation.getDistrict());
				Bundle locBundle = TBEvenCateActivity.mLocation.getExtras();
				String desc = null;
				if (locBundle != null) {
					desc = locBundle.getString("desc");
				}
				if (desc != null) {
					desc=desc.trim();
				}
				res.getResult().setFormatted_address(desc);
				mAddress.setText(location.getCity()+location.getDistrict());
			}
			// Updates stop after the first non-null fix.
			disableMyLocation();
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio button maps to a fixed id string in category_id. Submit refuses while the
		// field is still null.
		if(checkedId==R.id.bo_news)
			category_id="5200b84e34b3d0203e994577";
		else if (checkedId==R.id.bo_life) {
			category_id="5200b86834b3d0203e994579";
		}else if (checkedId==R.id.bo_mystyle) {
			category_id="5200b85c34b3d0203e994578";
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOC_COUNT=0;
		// Leaving before a fix came or without submitting: the updates stop with the screen.
		disableMyLocation();
		// Frees the bitmap's pixel memory. The isRecycled check keeps a bitmap from being recycled
		// twice.
		if(bitmap!=null&&!bitmap.isRecycled())
			bitmap.recycle();
	}

	@Override
	public void onResult(GeocoderSearchResponse res) {
		// Every reply counts, whether or not it has a result.
		LOC_COUNT++;
		// The parameter res shadows the static field: the geocoder's place goes into the static one.
		if(res!=null){
			TBTopicAddActivity.res.getResult().setAddressComponent(res.getResult().getAddressComponent());
			TBTopicAddActivity.res.getResult().setFormatted_address(res.getResult().getFormatted_address());
			mAddress.setText(res.getResult().getFormatted_address());
		}else if(LOC_COUNT>=5){
			mAddress.setText(R.string.add_fail);
		}else {
			TBActionManager.getInstance().run("topic_bd_map", this,TBEvenCateActivity.mLocation.getLongitude()+"",TBEvenCateActivity.mLocation.getLatitude()+"");
		}
	}
}
