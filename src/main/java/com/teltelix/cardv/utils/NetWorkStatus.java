/*
 * Static helpers that read and switch Wi-Fi through WifiManager and switch mobile data through
 * ConnectivityManager by reflection. Each call looks the service up again, so nothing is kept
 * between calls.
 */
package com.teltelix.cardv.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class NetWorkStatus {

	public static boolean isWifiEnabled(Context context) {
		// The application context keeps the lookup from holding on to an activity. A null manager
		// reads as Wi-Fi off.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	public static void toggleWiFi(Context context, boolean enabled) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiManager.setWifiEnabled(enabled);
		}
	}

	/** Turns mobile data on or off through the hidden setter; false where the system has none. */
	public static boolean setDataConnectionState(Context context, boolean enabled) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getMethod finds only public methods. When the system has no such method it throws
			// NoSuchMethodException, which the catch below turns into false.
			Method method = manager.getClass().getMethod("setMobileDataEnabled", boolean.class);
			method.invoke(manager, enabled);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
