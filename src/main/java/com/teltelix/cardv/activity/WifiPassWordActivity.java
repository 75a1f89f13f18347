/*
 * Lets the user set a new Wi-Fi password on the connected device and then sends them back to
 * network selection. The save button in the title bar checks both entries. updatePassword then
 * sends a stop-recording request followed by the passphrase command, and a successful reply leads
 * to reconnectWifi. One progress dialog is shown when updatePassword starts and hidden in each
 * reply callback. The SSID from the launch intent is kept so it can be handed to
 * WifiSelectActivity, which forgets the saved network with that name.
 */
package com.teltelix.cardv.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.myinterface.Success;
import com.teltelix.cardv.utils.Const;
import com.teltelix.cardv.utils.DeviceSingleton;
import com.teltelix.cardv.utils.NetworkGet;
import com.teltelix.cardv.utils.XmlParserModel;

public class WifiPassWordActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * SSID taken from the launch intent; after a successful reconnect it is passed on unchanged as
	 * "wifiNameKey".
	 */
	private String wifiNameString;
	private EditText wifiPassEditText,wifiPassEditText2;
	private TextView wifiTextView;
	private TextView rightTextView;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifipassword);
		setTitleBarBack();
		setTitleBarTitle(getResources().getString(R.string.wifi_change_password));

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.wait_along));
		mProgressDialog.setCancelable(false);

		rightTextView = setRightText(getResources().getString(R.string.store_password));
		if (rightTextView != null) {
			rightTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String newPassString1  = wifiPassEditText.getText().toString();
					String newPassString2  = wifiPassEditText2.getText().toString();

					// Only lengths strictly between 8 and 16 (9 to 15 characters) pass. An
					// 8-character entry like "12345678" gets the same message as a 16-character
					// one. Whether the two entries match is checked only after this test passes.
					if ((newPassString1.length() <= 8) || (newPassString1.length() >= 16)) {
						Toast.makeText(WifiPassWordActivity.this, R.string.wifi_too_long, Toast.LENGTH_SHORT).show();
					} else {
						if (newPassString1.equals(newPassString2)) {
							updatePassword(newPassString1);
						} else {
							Toast.makeText(WifiPassWordActivity.this, R.string.wifi_password_inconsistent, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

		wifiTextView = (TextView) findViewById(R.id.wifi_name_modify);
		wifiPassEditText = (EditText) findViewById(R.id.modify_wifi_password);
		wifiPassEditText2 = (EditText) findViewById(R.id.wifi_password_again);

		Intent intent = getIntent();
		// The activity must be started with extras; getExtras() returns null otherwise and this
		// line throws.
		String wifiName = intent.getExtras().getString("wifiNameKey");
		Log.i("wifiName", wifiName);
		wifiNameString = wifiName;
		wifiTextView.setText(wifiName);
	}

	@Override
	public void onClick(View v) {
	}
	
	private void updatePassword(final String newPassword) {
		mProgressDialog.show();

		// The reply to stop-recording is ignored, and the passphrase request is sent right after
		// without waiting for it.
		NetworkGet.stopRecording(new Success() {
			
			@Override
			public void run(String response) {
			}
		});
		
		NetworkGet.netword(WifiPassWordActivity.this,
				Const.setPassphrase + newPassword, new Success() {

					@Override
					public void run(String response) {
						mProgressDialog.hide();

						// While the shared device state reports recording, the reply is not parsed
						// and the chain stops here with a message.
						if (DeviceSingleton.getSingleton().isRecording) {
							Toast.makeText(WifiPassWordActivity.this,
									getResources().getString(R.string.operation_sep),
									Toast.LENGTH_SHORT).show();
							return;
						}

						XmlParserModel model = new XmlParserModel(response);

						if (model.isResult()) {
							reconnectWifi();
						}
					}
					
		});
	}

	private void reconnectWifi() {
		NetworkGet.netword(WifiPassWordActivity.this,
				Const.reconnectWifi, new Success() {

					@Override
					public void run(String response) {
						mProgressDialog.hide();

						XmlParserModel model = new XmlParserModel(response);

						if (model.isResult()) {
							CarDvApplication.getInstance().setIgnoreDisconnectSocket(true);
							wifiPassEditText.setText("");
							wifiPassEditText2.setText("");
							Toast.makeText(WifiPassWordActivity.this,
									"请重新连接wifi",
									Toast.LENGTH_SHORT).show();
							// Either open this app's own network list, carrying the old SSID so
							// its saved entry gets forgotten, or let the application pick the
							// selection screen.
							if (CarDvApplication.instance.canConnectWifiByApk()) {
								Intent intent = new Intent(WifiPassWordActivity.this,
										WifiSelectActivity.class).putExtra(
										"wifiNameKey", wifiNameString);
								startActivity(intent);
							} else {
								CarDvApplication.instance.selectWifiActivity();
							}
						}
					}
					
		});
	}
}
