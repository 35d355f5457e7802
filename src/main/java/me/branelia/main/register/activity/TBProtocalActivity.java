/*
 * Shows a web page with a title bar. interActivity packs the url and title into the intent, and
 * onCreate reads both back. The back view is the only one with a click listener, and clicking it
 * closes the screen.
 */
package me.branelia.main.register.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.branelia.R;
import me.branelia.core.TBActivity;

/**
 * 描述:网页显示（协议等），标题取自字符串资源，给出 title 时用 title
 */
public class TBProtocalActivity extends TBActivity implements View.OnClickListener {

	public static void interActivity(Activity context, String url, int titleRes, String title) {
		Intent intent = new Intent(context, TBProtocalActivity.class);
		intent.putExtra("url", url);
		// A given title wins, and titleRes is looked up only when title is null. Callers that pass
		// a title may therefore pass any resource id.
		intent.putExtra("title", title != null ? title : context.getString(titleRes));
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocal_layout);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(this);
		final View progress = findViewById(R.id.protocal_progress);
		WebView web = (WebView) findViewById(R.id.protocal_web);
		// Links open inside this screen; the spinner shows until a page has loaded.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner is hidden after the first finished page and never shown again on
				// later navigations.
				progress.setVisibility(View.GONE);
			}
		});
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
