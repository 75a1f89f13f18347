/*
 * Builds one TTAdManager on first use and hands that same instance to every caller.
 */
package com.teltelix.cardv.utils;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the one ad manager of the app, made on first use.
 */
public class TTAdManagerHolder {
	private static TTAdManager sManager;

	/**
	 * Synchronized so two threads on first use cannot each build a manager.
	 */
	public static synchronized TTAdManager get() {
		if (sManager == null) {
			sManager = new TTAdManager();
		}
		return sManager;
	}
}
