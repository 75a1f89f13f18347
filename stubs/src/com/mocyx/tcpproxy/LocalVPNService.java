/* Stand-in for com.mocyx.tcpproxy.LocalVPNService (a local TCP-proxy VPN): not served by any registry. A VpnService that opens no tunnel and forwards nothing. */
package com.mocyx.tcpproxy;

import android.content.Intent;
import android.net.VpnService;

public class LocalVPNService extends VpnService {
	public static LocalVPNService sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	public void stopVpnConnect() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		super.onDestroy();
	}
}
