/*
 * Shows one remote image, loading a "_thumb.jpg" variant and then the full image into the same
 * view; tapping the image closes the screen and the button saves the full file. The URL and
 * optional size travel through static fields that interActivity sets before starting the activity,
 * so every instance reads the last values set.
 */
package me.branelia.center.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.core.TBApplicationContext;
import me.branelia.util.TBLog;
import me.branelia.waterfall.ScaleImageView;

public class TBImageActivity extends Activity implements View.OnClickListener {

	private ScaleImageView image;
	private Button button;
	private static String imageUrl;
	private static int width;
	private static int height;
	
	public static void interActivity(Activity context, String httpurl, int w, int h) {
		imageUrl = httpurl;
		width = w;
		height = h;
		Intent intent = new Intent(context, TBImageActivity.class);
		context.startActivity(intent);
	}
	
	public static void interActivity(Activity context, String httpurl) {
		// Zero width and height make onCreate skip the explicit sizing.
		interActivity(context, httpurl, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_image);
		TBApplicationContext.getInstance().addActivity(this);
		TBLog.info("height:" + height + "   width:" + width);
		TBLog.info("httpurl:" + imageUrl);
		image = (ScaleImageView) findViewById(R.id.large_image);
		TBApplicationContext.mImageFetcher.loadImage(imageUrl + "_thumb.jpg", image);
		if (width != 0) {
			// Scales to a fixed width of 480 while keeping the aspect ratio: height 600 and width
			// 800 give 360; the double cast avoids integer division.
			image.setImageHeight((int) (height / (double) width * 480));
			image.setImageWidth(480);
		}
		button = (Button) findViewById(R.id.download);
		button.setOnClickListener(this);
		image.setOnClickListener(this);
		// The full image is requested second, after the thumbnail, into the same view.
		TBApplicationContext.mImageFetcher.loadImage(imageUrl, image);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.large_image:
			this.finish();
			break;
		case R.id.download:
			TBApplicationContext.mImageFetcher.saveFile(imageUrl);
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
