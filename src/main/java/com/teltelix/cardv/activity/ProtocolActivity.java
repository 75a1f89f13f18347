/*
 * Loads the URL from the WEB_URL extra into a WebView with JavaScript on. The title bar follows
 * each finished page's title, and back steps through the WebView's history before it leaves the
 * screen.
 */
package com.teltelix.cardv.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrovia.sportdv.R;

/**
 * Shows the service agreement or the privacy policy: the page of the "webUrl" extra, titled by
 * the page. Back walks the page history, then closes the screen.
 */
public class ProtocolActivity extends BaseActivity {
	public static final String WEB_URL = "webUrl";
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		setTitleBarBack();
		mWebView = (WebView) findViewById(R.id.protocol_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs for every finished page, so following a link also retitles the screen.
				setTitleBarTitle(view.getTitle());
			}
		});
		String url = getIntent().getStringExtra(WEB_URL);
		// Without the extra the WebView stays blank and no title is set.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
