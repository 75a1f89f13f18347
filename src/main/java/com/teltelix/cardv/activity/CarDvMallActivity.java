/*
 * Shows a web page inside a pull-to-refresh WebView, titled as the violation query, device
 * settings or mall screen depending on intent extras. The URL defaults to Const.defaultLink and
 * can be replaced by the WEB_URL extra. Both the toolbar back and the hardware back key leave
 * through jumpToFeatureSelectActivity; the hardware key first walks back through the page history.
 * Once a page finishes loading, the title bar shows the page title and a viewport meta tag is
 * added when the page has none.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jalrovia.sportdv.R;
import com.teltelix.cardv.utils.Const;

/**
 * 行车宝商城
 */
public class CarDvMallActivity extends BaseActivity {

    private WebView mWebView;
    /**
     * Intent extra keys: WEB_URL holds the page to open, and the three boolean keys select the
     * exit behavior and the title.
     */
    public static final String WEB_URL = "adWebUrl";
    public static final String JUMP_FEATURE_LIST = "jump_feature";
    public static final String SETTING_FLAG = "SETTING_FLAG";
    public static final String weizhangFlag = "weizhangFlag";
    PullToRefreshWebView mPullRefreshWebView;

    private String mWebUrl = Const.defaultLink();
    private boolean mNeedJump = false;
    private LinearLayout mBt_back;
    private ImageView mImg_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        String title;
        mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
        boolean isSetting = false;
        boolean isViolationQuery = false;
        // A missing or empty WEB_URL keeps the default link; missing booleans read as false.
        if (getIntent().getExtras() != null) {
            String link = getIntent().getExtras().getString(WEB_URL);
            if (!TextUtils.isEmpty(link)) {
                mWebUrl = link;
            }
            mNeedJump = getIntent().getExtras().getBoolean(JUMP_FEATURE_LIST, false);
            isViolationQuery = getIntent().getExtras().getBoolean(weizhangFlag);
            isSetting = getIntent().getExtras().getBoolean(SETTING_FLAG);
        }
        mWebView = mPullRefreshWebView.getRefreshableView();
        initWebView();
        setTitleBarBackInternal();
        // When both flags are set, the violation-query title wins over the settings title, and the
        // mall title is the fallback.
        if (isViolationQuery){
            title = getResources().getString(R.string.query_illega);
        }else if (isSetting){
            title = getResources().getString(R.string.dv_setting);
        }else{
            title = getResources().getString(R.string.dv_mall);
        }

        setTitleBarTitle(title);
    }

    /**
     * 设置标题栏的返回按钮
     */
    private void setTitleBarBackInternal() {
        if (mBt_back == null) {
            mBt_back = (LinearLayout) findViewById(R.id.btn_back);
        }
        mBt_back.setVisibility(View.VISIBLE);
        if (mBt_back != null) {
            mBt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToFeatureSelectActivity();
                }
            });
        }
        if (mImg_back == null) {
            mImg_back = (ImageView) findViewById(R.id.img_back);
        }
        if (mImg_back != null) {
            mImg_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToFeatureSelectActivity();
                }
            });
        }
    }

    /**
     * With JUMP_FEATURE_LIST set, FeatureSelectActivity is started before this screen finishes;
     * otherwise the screen just finishes.
     */
    private void jumpToFeatureSelectActivity() {
        if (mNeedJump) {
            Intent intent = new Intent(CarDvMallActivity.this, FeatureSelectActivity.class);
            startActivity(intent);
        }
        finish();
    }

    // 这是一个监听用的按键的方法，keyCode 监听用户的动作，如果是按了返回键，同时Webview要返回的话，WebView执行回退操作，因为mWebView.canGoBack()返回的是一个Boolean类型，所以我们把它返回为true
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Always returns true for the back key, so the default back handling never runs; other
        // keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                jumpToFeatureSelectActivity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        // Enables JavaScript, DOM storage and app cache, with a wide viewport, overview mode, zoom
        // controls and single-column layout.
        mWebView.setVerticalScrollbarOverlay(true);
        // 进入默认缩放模式
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
//设置应用在webview内部打开页面
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.loadUrl(mWebUrl);
        // Replaces the client set above, so HelloWebViewClient receives the page's later URL and
        // load callbacks.
        mWebView.setWebViewClient(new HelloWebViewClient());
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("tmall:")) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 注意在onPageFinished设置title内容（在这个里面是第一页）
            mWebView.evaluateJavascript("document.title", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                    setTitleBarTitle(view.getTitle());
                }
            });

            // 向id为viewport添加一个meta标签,并指定标签的width属性和user-scalable属性
            String cmd = "var viewport = document.querySelector(\"meta[name=viewport]\");"
                    + "if(viewport==null){viewport = document.createElement(\"meta\");"
                    + "viewport.setAttribute('name','viewport');"
                    + "viewport.setAttribute('content','width=device-width, initial-scale=1 user-scalable=no');"
                    + "document.documentElement.firstElementChild.appendChild(viewport);}";
            mWebView.evaluateJavascript(cmd, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {

                }
            });
        }
    }
}
