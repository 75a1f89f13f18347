/*
 * Shows the application's home-page URL in a pull-to-refresh WebView and, while a camera
 * connection is reported, moves the phone from WiFi to mobile data so the page can load.
 * onCreateView reads the URL, configures and loads the WebView, then calls beforeShare, which
 * turns WiFi off and asks for mobile data. If data can be switched on, needOpen is set and
 * ConnectionChangeReceiver waits for any mobile or WiFi connection. When one comes up it reloads
 * the page, unregisters itself and clears needOpen. Otherwise a dialog offers the phone's mobile
 * network settings. The receiver, a delayed prompt and onStop share the needOpen and
 * alreadyUnregister flags.
 */
package com.teltelix.cardv.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jalrovia.sportdv.R;
import com.teltelix.cardv.activity.MainSlidingDrawerActivity;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.utils.NetWorkStatus;
import com.teltelix.cardv.view.CustomerDialog;

public class MallFragment extends Fragment {
	private String mWebUrl;
	private WebView mWebView;
	private ImageView ibtn_return;
	private ProgressDialog mProgressDialog;
	/**
	 * True while waiting for a network after beforeShare; the receiver, the 2.5 s prompt and
	 * onStop all check it.
	 */
	private boolean needOpen = false;
	private CustomerDialog wifiDialog;
	private ConnectionChangeReceiver mConnReceiver;
	/**
	 * Never reset, so the receiver is unregistered at most once per fragment instance;
	 * unregistering an unknown receiver makes the platform throw.
	 */
	private boolean alreadyUnregister = false;
	private PullToRefreshWebView mPullRefreshWebView;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mall, container, false);
		// initWebView loads this URL, and ConnectionChangeReceiver reloads it once a network
		// comes up.
		mWebUrl = CarDvApplication.getInstance().getHomePageUrl();
		init(view);
		initWebView();
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// The receiver must exist before beforeShare, because registerReceiver hands mConnReceiver
		// to the activity.
		mConnReceiver = new ConnectionChangeReceiver();

		// Switch from the camera's WiFi to mobile data before loading the page
		beforeShare();
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregister only while still waiting; once the receiver has fired, it has already
		// unregistered itself.
		if (needOpen) {
			unregisterReceiver();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load these three schemes itself; any other scheme
			// is passed to loadUrl directly and reported as handled.
			if (url.startsWith("http:") || url.startsWith("https:")
					|| url.startsWith("tmall:")) {
				return false;
			}
			view.loadUrl(url);
			return true;
		}
	}

	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returns true only when the WebView has history to go back into; false leaves the key to
		// the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	public void init(final View view) {
		mPullRefreshWebView = (PullToRefreshWebView) view
				.findViewById(R.id.pull_refresh_webview);
		mWebView = mPullRefreshWebView.getRefreshableView();
		ibtn_return = (ImageView) view.findViewById(R.id.ibtn_return);
		ibtn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				MainSlidingDrawerActivity mainSlidingActivity = (MainSlidingDrawerActivity) getActivity();
			}
		});
	}

	private void initWebView() {
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings ws = mWebView.getSettings();
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.loadUrl(mWebUrl);
		mWebView.setWebViewClient(new HelloWebViewClient());
	}

	private void beforeShare() {
		// Only acts when the application reports isConnect(); the ignore flag is set before WiFi
		// is turned off.
		if (CarDvApplication.instance.isConnect()) {
			CarDvApplication.instance.setIgnoreDisconnectSocket(true);
			NetWorkStatus.toggleWiFi(getActivity(), false);
			// If mobile data can be switched on, wait for a connectivity broadcast; otherwise ask
			// the user to enable it by hand.
			if (NetWorkStatus.setDataConnectionState(getActivity(), true)) {
				needOpen = true;
				registerReceiver();
				// Prompt the user if the network is still not up after a delay
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// After 2500 ms, if no connection has cleared needOpen and the fragment is
						// still attached, the progress dialog is hidden and a toast is shown.
						if (needOpen && getActivity() != null) {
							mProgressDialog.hide();
							Toast.makeText(getActivity(),
									R.string.open_network, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, 2500);
			} else {
				if (null != mProgressDialog) {
					mProgressDialog.hide();
				}
				wifiDialog = new CustomerDialog(getActivity());
				wifiDialog
						.builder()
						.setTitle(
								getResources().getString(
										R.string.open_network_title))
						.setMsg(getResources().getString(
								R.string.open_network_content))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.conform),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												Intent.ACTION_MAIN);
										// Opens the phone's mobile network settings screen by
										// explicit component; where that activity does not exist,
										// the catch shows a toast instead.
										ComponentName comp = new ComponentName(
												"com.android.phone",
												"com.android.phone.MobileNetworkSettings");
										intent.setComponent(comp);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(getActivity(),
													R.string.open_network,
													Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}).show();
			}
		}
	}

	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gprs = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Either network counts, so reconnecting to WiFi also triggers the reload; needOpen
			// limits this to one reload per wait.
			if (gprs.isConnected() || wifi.isConnected()) {
				if (needOpen) {
					mProgressDialog.hide();
					mWebView.loadUrl(mWebUrl);
					unregisterReceiver();
					needOpen = false;
				}
			}
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		getActivity().registerReceiver(mConnReceiver, filter);
	}

	private void unregisterReceiver() {
		// There is nothing to unregister if onCreateView never created the receiver.
		if (mConnReceiver == null) {
			return;
		}

		if (true == alreadyUnregister) {
			return;
		}

		alreadyUnregister = true;
		getActivity().unregisterReceiver(mConnReceiver);
	}
}
