/*
 * Lists nearby Wi-Fi networks, connects the phone to the one the user picks, and opens the live
 * RTSP preview once the device on that network answers. A broadcast receiver, registered only
 * between onResume and onPause, passes Wi-Fi events to updateConnectionState. That method starts
 * or pauses the periodic Scanner and rebuilds the list; the refresh button rebuilds it directly.
 * After a pick, startQueryCarDvStatus begins one-second ticks on the main-thread handler. Each
 * tick checks the link and, once connected, sends a heartbeat, until a Status of "0" arrives or
 * the tick budget runs out.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.lorletro.rtspplayer.RtspPlayerActivity;
import com.teltelix.cardv.adapter.WiFiInfoAdapter;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.entity.WifiItemInfo;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.Utils;
import com.teltelix.cardv.utils.WifiAdmin;
import com.teltelix.cardv.view.CustomerDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;

public class WifiSelectActivity extends BaseActivity implements View.OnClickListener{


	private WifiAdmin wiFiAdmin;
	private WiFiInfoAdapter wifiInfoAdapter;
	/**
	 * Backs the list adapter. Entries are replaced in place or appended but never removed, so a
	 * network that drops out of a scan stays listed.
	 */
	private ArrayList<WifiItemInfo> mWifiArray;
	private ListView listView;
	private String wifiPassword = null;
	/**
	 * SSID of the last tapped row; setPassWord reads it when building the new configuration.
	 */
	private String wifiItemSSID = null;
	private StringBuffer sb = new StringBuffer();
	private ScanResult mScanResult;
	/**
	 * Latest scan results with a non-empty SSID; this same list is handed to AddWifiConfig.
	 */
	private List<ScanResult> mScanList;
	private Scanner mScanner;
	private Button wifiRefreshView;
	private ProgressDialog mProgressDialog;
	private CountDownThread mCountDownThread;
	/**
	 * Remaining one-second polling ticks for the current connection attempt; reset to 5 by each
	 * startQueryCarDvStatus.
	 */
	private int ticksLeft = 5;
	private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;
	private WifiManager mWifiManager;
	private IntentFilter mFilter;

	private NetworkInfo.DetailedState mLastState;
	/**
	 * Follows NETWORK_STATE_CHANGED; while true, supplicant-state events are not counted as
	 * disconnects.
	 */
	private final AtomicBoolean mConnected = new AtomicBoolean(false);
	/**
	 * Number of supplicant DISCONNECTED events already tolerated in the current attempt; reset to
	 * 0 on every row tap.
	 */
	private int mConnectCount;
	/**
	 * Set by the finish broadcast; the activity closes at its next onStop rather than at once.
	 */
	private boolean mNeedFinish; 

	static final String TAG = "WifiSelectActivity";
	public static final String TELTELIX_WIFISELECT_FINISH = "com.teltelix.wifiselect.finish";
	
    private static final int COUNTDOWN_MESSAGE = 1;
    /**
     * Message codes for the handler: COUNTDOWN_MESSAGE is 1 and REFRESH_WIFI is 2.
     */
    private static final int REFRESH_WIFI = COUNTDOWN_MESSAGE + 1;

	/**
	 * Results of isWifiContected (1, 2, 3). They share values with the handler codes but are only
	 * compared with its return value.
	 */
	private static final int WIFI_CONNECTING = COUNTDOWN_MESSAGE + 0;
	private static final int WIFI_CONNECTED = COUNTDOWN_MESSAGE + 1;
	private static final int WIFI_CONNECT_FAILED = COUNTDOWN_MESSAGE + 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifiselect);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.add_cardr_wifi));

		wiFiAdmin=new WifiAdmin(this);
		init();

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		mScanner = new Scanner();

		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mFilter.addAction(TELTELIX_WIFISELECT_FINISH);

		Intent intent = getIntent();
		String wifiNameString = intent.getStringExtra("wifiNameKey");
		// Coming from the password screen, the saved network with the old password is removed, so
		// picking it again leads to the password prompt.
		if (wifiNameString != null) {
			forget(wifiNameString);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Wi-Fi events are only handled while the activity is in the foreground.
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		// Drops any pending periodic scan so the Scanner loop does not run while paused.
		mScanner.removeMessages(0);
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (mNeedFinish) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
	}

	public void init() {
		// The list stays empty until the refresh button is pressed or a Wi-Fi broadcast reaches
		// updateConnectionState.
		wiFiAdmin.openWifi();
		mScanList = new ArrayList<ScanResult>();
		
		listView = (ListView) findViewById(R.id.listView);
		wifiRefreshView = (Button) findViewById(R.id.refresh_wifi);
		wifiRefreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAllNetWorkList();
			}
		});
	}

	private void updateAllNetWorkList() {

		int position = 0;
		if (mWifiArray == null) {
			mWifiArray = new ArrayList<WifiItemInfo>();
		}
		if (sb != null) {
			sb = new StringBuffer();
		}
		// startScan only requests a scan; the results read just below are whatever the system
		// already holds. New results come back later through SCAN_RESULTS_AVAILABLE.
		wiFiAdmin.startScan();
		wiFiAdmin.updateConfiguration();
		List<ScanResult> resultList = wiFiAdmin.getWifiList();

		if (mScanList == null) {
			mScanList = new ArrayList<ScanResult>();	
		}
		
		if (resultList != null) {
			mScanList.clear();
			for (int i = 0; i < resultList.size(); i++) {
				ScanResult scanResult = resultList.get(i);

				// Hidden networks with an empty SSID are left out.
				if (!TextUtils.isEmpty(scanResult.SSID)) {
					mScanList.add(scanResult);
				}
			}
		}

		if (mScanList != null) {
			for (int i = 0; i < mScanList.size(); i++) {
				mScanResult = mScanList.get(i);
				WifiItemInfo item = new WifiItemInfo(mScanResult.BSSID, mScanResult.SSID, mScanResult.capabilities, mScanResult.level);
				// Matching depends on WifiItemInfo's equality. A match is removed and re-inserted
				// at the same index, so rows keep their order while signal level and capabilities
				// update.
				position = mWifiArray.indexOf(item);
				if (position != -1) {
					mWifiArray.remove(position);
					mWifiArray.add(position, item);
				} else {
					mWifiArray.add(mWifiArray.size(), item);
				}
			}
			
			// The adapter and the row-click listener are created only once; later calls just
			// notify the adapter.
			if (wifiInfoAdapter == null) {
				wifiInfoAdapter = new WiFiInfoAdapter(this, mWifiArray);
				listView.setAdapter(wifiInfoAdapter);
		
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
						int itemPosition, long itemId) {
						wifiItemSSID = mWifiArray.get(itemPosition).getSSID();

						final String wifiItemName = mWifiArray.get(itemPosition)
								.getSSID();
						// Saved configurations store the SSID in quotes, hence the added quote
						// marks; -1 means no saved entry, so the user goes straight to the
						// password prompt.
						final int wifiItemId = wiFiAdmin
								.IsConfiguration("\"" + wifiItemName + "\"");
						mConnectCount = 0; 

						if (wifiItemId != -1) {
							new CustomerDialog(WifiSelectActivity.this)
									.builder()
									.setTitle(wifiItemName)
									.setMsg(getResources().getString(R.string.wifi_connect_device))
									.setCancelable(true)
									.setPositiveButton(getResources().getString(R.string.wifi_reconnect),
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													
													if (wiFiAdmin.ConnectWifi(wifiItemId)) {
														mProgressDialog = ProgressDialog.show(WifiSelectActivity.this, null, getResources().getString(R.string.wifi_tip_connecting));
														startQueryCarDvStatus();
													}
												}
									})
									.setNegativeButton(getResources().getString(R.string.wifi_password_again),
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													setPassWord();
												}
											}).show();
						} else {
							setPassWord();
						}
						}
					});
				}

				wifiInfoAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(WifiSelectActivity.this, getResources().getString(R.string.wifi_not_open), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for a password and, on confirm, adds a configuration for wifiItemSSID. A -1 network id
	 * from AddWifiConfig is reported as a password error. Otherwise the phone connects and polling
	 * starts only if ConnectWifi reports success. Cancel does nothing.
	 */
	private void setPassWord() {
		new CustomerDialog(WifiSelectActivity.this,
				new CustomerDialog.CustomDialogListener() {
					@Override
					public void onConform(String message) {
						wifiPassword = message;

						if (wifiPassword != null) {

					int netId = wiFiAdmin.AddWifiConfig(mScanList,
							wifiItemSSID, wifiPassword);
					Log.e("WifiSelectActivity","netId: " + netId);
					if (netId != -1) {
						wiFiAdmin.updateConfiguration();
						if (wiFiAdmin.ConnectWifi(netId)) {
							mProgressDialog = ProgressDialog.show(WifiSelectActivity.this, null, getResources().getString(R.string.wifi_tip_connecting));
							startQueryCarDvStatus();
						}
					}else{
						Toast.makeText(WifiSelectActivity.this, getResources().getString(R.string.wifi_password_error), Toast.LENGTH_LONG).show();
					}

						}
					}
				}).builder().setTitle(getResources().getString(R.string.wifi_password_title)).setEditMode(true)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.conform), null)
				.setNegativeButton(getResources().getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							}
						}).show();
	}
	/**
	 * One Runnable instance is reused; each tick starts a fresh Thread that sleeps one second and
	 * posts COUNTDOWN_MESSAGE. Removing queued ticks keeps an older attempt's pending message from
	 * consuming the new budget.
	 */
	private void startQueryCarDvStatus() {
		if (mCountDownThread == null) {
			mCountDownThread = new CountDownThread();
		}
		ticksLeft = 5;
		handler.removeMessages(COUNTDOWN_MESSAGE);
		new Thread(mCountDownThread).start();
	}

	public void forget(String ssid) {
		// Quotes are stripped from the SSID before looking up its saved configuration; if none
		// exists nothing happens.
		WifiConfiguration wifiConfiguration = wiFiAdmin.getConfiguration(ssid.replaceAll("\"", ""));
		if (wifiConfiguration != null) {
			int netid = wifiConfiguration.networkId;
			wiFiAdmin.forget(netid, null);
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {

				SupplicantState supplicantState = intent.getParcelableExtra(
						WifiManager.EXTRA_NEW_STATE);
				// Supplicant events count only while not yet connected. Example: the first
				// DISCONNECTED raises mConnectCount from 0 to 1 and is tolerated; a second one in
				// the same attempt dismisses the connecting dialog.
				if (!mConnected.get() && SupplicantState.isValidState(supplicantState)) {
					updateConnectionState(WifiInfo.getDetailedStateOf(supplicantState));

					if (supplicantState.toString().equals("DISCONNECTED")) {
						if (mConnectCount < 1) {
							mConnectCount++;
						} else {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					}
				} else {
					// Connected or invalid states still refresh scanning and the list, with no
					// specific state.
					updateConnectionState(null);
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				mConnected.set(info.isConnected());

				updateConnectionState(info.getDetailedState());
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				updateConnectionState(null);
			} else if (TELTELIX_WIFISELECT_FINISH.equals(action)) {
				mNeedFinish = true;
			}
		}

	};

	/**
	 * With Wi-Fi off, scanning is paused and the list is not rebuilt. While an IP address is being
	 * obtained, periodic scans are paused. Any other state, including null, resumes them, then the
	 * list is rebuilt.
	 */
	private void updateConnectionState(NetworkInfo.DetailedState state) {
		if (!mWifiManager.isWifiEnabled()) {
			mScanner.pause();
			return;
		}
		if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			mScanner.pause();
		} else {
			mScanner.resume();
		}
		updateAllNetWorkList();
	}

	/**
	 * Runs a scan loop on the main thread through message code 0: each scan request is followed by
	 * another one 10 seconds later.
	 */
	private class Scanner extends Handler {
		private int mRetry = 0;

		void resume() {
			// Checking for a queued message keeps repeated resume calls from starting a second
			// loop.
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		void forceScan() {
			removeMessages(0);
			sendEmptyMessage(0);
		}

		void pause() {
			mRetry = 0;
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message message) {
			Log.v(TAG, "start Scan");

			if (mWifiManager.startScan()) {
				mRetry = 0;
			} else if (++mRetry >= 3) {
				mRetry = 0;
				Toast.makeText(WifiSelectActivity.this, R.string.wifi_fail_to_scan,
						Toast.LENGTH_LONG).show();
				return;
			}
			sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
		}
	}

	/**
	 * One polling tick: waits one second off the main thread, then posts COUNTDOWN_MESSAGE to the
	 * handler.
	 */
	public class CountDownThread  implements Runnable{
		
		@Override
		public void run(){
			try {
				Thread.sleep(1000);
				Message message = new Message();
				message.what = COUNTDOWN_MESSAGE;
				handler.sendMessage(message);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public class refreshWifiThread  implements Runnable{
		
		@Override
		public void run(){
			try {
				Thread.sleep(1000);
				Message message = new Message();
				message.what = REFRESH_WIFI;
				handler.sendMessage(message);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	final Handler handler = new Handler(){
		@Override  
		public void handleMessage(Message msg) {   
			super.handleMessage(msg);
			switch(msg.what){
			case 	COUNTDOWN_MESSAGE:
				Log.v(TAG, "start query" + " ticksLeft:"+ticksLeft);
				// Decrements before testing, so from 5 there are 4 polling ticks (4, 3, 2, 1) and
				// the attempt gives up at 0. A not-yet-connected tick starts mCountDownThread again
				// for the next tick.
				ticksLeft -- ;
				if (ticksLeft > 0) {
					if (isWifiContected(WifiSelectActivity.this) == WIFI_CONNECTED) {
						Log.v(TAG, "queryConnectStatus");
						queryConnectStatus();
					} else {
						new Thread(mCountDownThread).start();
					}
				}else{
					// Out of ticks: a link still in a failed state gets the connection-failed
					// message. A connected or still-connecting link means the phone reached the
					// network but the device never reported Status "0", so the unsupported-device
					// message is shown.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					if (isWifiContected(WifiSelectActivity.this) == WIFI_CONNECT_FAILED) {
						Log.d(TAG, "connect failed");
						Toast.makeText(WifiSelectActivity.this, R.string.connect_device_failed, Toast.LENGTH_LONG).show();
					} else {
						Log.d(TAG, "connect sucess");
						Toast.makeText(WifiSelectActivity.this, R.string.unsupport_device, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case REFRESH_WIFI:
				updateAllNetWorkList();
				
				break;
			}
		}
	};

	/**
	 * Sends a heartbeat to the device. Every non-empty reply first triggers connectSocket, then
	 * its XML is scanned for the text of a "Status" element.
	 */
	private void queryConnectStatus() {
		NetworkGet.netword(WifiSelectActivity.this, Const.heartBeat,
				new Success() {
					@Override
					public void run(String response) {
						if(!TextUtils.isEmpty(response)){
							CarDvApplication.getInstance().connectSocket();

							ByteArrayInputStream msg = new ByteArrayInputStream(
									response.getBytes());
							XmlPullParser parser = Xml.newPullParser();
							int eventType;
							String status = "";
							try {
								parser.setInput(msg, "UTF-8");
								eventType = parser.getEventType();
								while (eventType != XmlPullParser.END_DOCUMENT) {
									switch (eventType) {
									case XmlPullParser.START_TAG:
										String tagName = parser.getName();
										if ("Status".equals(tagName)) {
											status = parser.nextText();
										}
										break;
									}

									eventType = parser.next();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							Log.d(TAG, "status:" + status);

							// Status "0" ends the attempt: the dialog is closed, queued ticks are
							// dropped, time and preview quality are synchronized, and the preview
							// opens. Any other value uses up another tick.
							if ("0".equals(status)) {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								handler.removeMessages(COUNTDOWN_MESSAGE);
								Log.i(TAG, "synchronizeDataTime");
								Utils.synchronizeDataTime(CarDvApplication
										.getInstance().main_context);
								Utils.synchronizePreviewQuality(CarDvApplication
										.getInstance().main_context);
								enterToPreviewActivity();
							} else {
								new Thread(mCountDownThread).start();
							}
						}else{
							Log.d(TAG, "response is null");
							new Thread(mCountDownThread).start();
						}
					}
				});
	}

	private void enterToPreviewActivity() {
		RtspPlayerActivity.openRtspActivity(this, null);
	}

	/**
	 * Maps the Wi-Fi detailed state to a result code: CONNECTING or OBTAINING_IPADDR give
	 * WIFI_CONNECTING, and CONNECTED gives WIFI_CONNECTED. Every other state, such as
	 * AUTHENTICATING or DISCONNECTED, gives WIFI_CONNECT_FAILED.
	 */
	public int isWifiContected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Log.v(TAG, "isConnectedOrConnecting = " + wifiNetworkInfo.isConnectedOrConnecting());
		Log.d(TAG, "wifiNetworkInfo.getDetailedState() = " + wifiNetworkInfo.getDetailedState());

		if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR
				|| wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
			return WIFI_CONNECTING;
		} else if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			return WIFI_CONNECTED;
		} else {
			Log.d(TAG, "getDetailedState() == " + wifiNetworkInfo.getDetailedState());
			return	WIFI_CONNECT_FAILED;
		}
	}

}
