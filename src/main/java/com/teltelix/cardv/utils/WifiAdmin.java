/*
 * Keeps one WifiManager and two cached lists: the last scan results and the saved networks.
 * IsConfiguration reads only the cached saved list, so getConfiguration refreshes that list first,
 * and forget refreshes it after removing a network. AddWifiConfig takes the list from getWifiList
 * after startScan and returns an id that ConnectWifi can join.
 */
package com.teltelix.cardv.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Thin helper over WifiManager for the Wi-Fi picker: switches Wi-Fi on, scans, looks up the
 * saved networks, adds a network with its password, joins and forgets one.
 */
public class WifiAdmin {

	/** The listener type that forget's callers name. */
	public interface ActionListener {
		void onSuccess();

		void onFailure(int reason);
	}

	private final WifiManager mWifiManager;
	/**
	 * Null until startScan runs.
	 */
	private List<ScanResult> mWifiList;
	/**
	 * Filled in the constructor and replaced by updateConfiguration. The system may return null
	 * here, and IsConfiguration allows for that.
	 */
	private List<WifiConfiguration> mWifiConfiguration;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			// This is only a request; the radio comes on some time later.
			mWifiManager.setWifiEnabled(true);
		}
	}

	/** Asks for a new scan and keeps the results known so far. */
	public void startScan() {
		// startScan only asks for a scan and the results arrive later. getScanResults here
		// therefore returns the previous scan's list, so a fresh list needs another call once the
		// scan is done.
		mWifiManager.startScan();
		mWifiList = mWifiManager.getScanResults();
	}

	/** Reads the saved networks again. */
	public void updateConfiguration() {
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
	}

	/** The last scan's results; null before any scan. */
	public List<ScanResult> getWifiList() {
		return mWifiList;
	}

	/** The network id saved for the quoted SSID ("\"name\""), or -1. */
	public int IsConfiguration(String SSID) {
		if (mWifiConfiguration != null) {
			for (WifiConfiguration config : mWifiConfiguration) {
				// The match is exact and case-sensitive, so the argument must carry the quotes the
				// system stores: "\"Cam\"", not "Cam".
				if (SSID.equals(config.SSID)) {
					return config.networkId;
				}
			}
		}
		return -1;
	}

	/** The saved configuration of the bare SSID, or null. */
	public WifiConfiguration getConfiguration(String SSID) {
		updateConfiguration();
		// Wraps the bare name in quotes to match the stored form.
		int netId = IsConfiguration("\"" + SSID + "\"");
		if (netId != -1) {
			// A second pass over the same refreshed list returns the object whose id the first
			// pass found.
			for (WifiConfiguration config : mWifiConfiguration) {
				if (config.networkId == netId) {
					return config;
				}
			}
		}
		return null;
	}

	/** Joins the saved network; true when the system took the request. */
	public boolean ConnectWifi(int netId) {
		// Passing true asks the system to disable the other saved networks, so only this one is
		// tried.
		return mWifiManager.enableNetwork(netId, true);
	}

	/**
	 * Saves the network of the scan result named ssid with the password, secured as the scan
	 * result says (WPA/WPA2, WEP or open). Returns the new network id, or -1.
	 */
	public int AddWifiConfig(List<ScanResult> wifiList, String ssid, String pwd) {
		if (wifiList == null) {
			return -1;
		}
		for (ScanResult result : wifiList) {
			// Only the first scan result with exactly this SSID is used. When several access
			// points share the name, the first one's security settings decide.
			if (!ssid.equals(result.SSID)) {
				continue;
			}
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			String caps = result.capabilities == null ? "" : result.capabilities;
			// "WPA" also matches capability strings that name WPA2, so both get a pre-shared key,
			// quoted as an ASCII passphrase.
			if (caps.contains("WPA")) {
				config.preSharedKey = "\"" + pwd + "\"";
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			} else if (caps.contains("WEP")) {
				// The quoted password goes in key slot 0, and both open and shared authentication
				// are allowed.
				config.wepKeys[0] = "\"" + pwd + "\"";
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			} else {
				// With neither WPA nor WEP in the capabilities, the network is treated as open and
				// the password is ignored.
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			// addNetwork returns -1 on failure, the same value this method uses when no SSID
			// matches.
			return mWifiManager.addNetwork(config);
		}
		return -1;
	}

	/** Removes the saved network. */
	public void forget(int netId, ActionListener listener) {
		mWifiManager.removeNetwork(netId);
		// saveConfiguration makes the removal persist. The cache is then re-read so
		// IsConfiguration no longer finds the removed id.
		mWifiManager.saveConfiguration();
		updateConfiguration();
	}
}
