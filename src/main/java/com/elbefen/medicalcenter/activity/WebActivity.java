package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A page of ViewPagerFrameActivity, started by the class name it gives: shows the web page of the
 * "loadUrl" extra.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		String url = getIntent().getStringExtra("loadUrl");
		if (url != null)
			web.loadUrl(url);
	}
}
