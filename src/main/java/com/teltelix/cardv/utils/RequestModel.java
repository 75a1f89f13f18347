/*
 * Pairs one camera GET URL with its Success callback. absoultUrlStr is what actually gets sent.
 */
package com.teltelix.cardv.utils;

import android.net.Uri;

import com.teltelix.cardv.myinterface.Success;

/** One queued camera GET and the callback that gets its reply. */
public class RequestModel {

	public String urlString;
	public Success response;

	/**
	 * The URL to send. A str= value (file paths such as A:\CARDV\PHOTO\X.JPG, Wi-Fi names)
	 * is percent-encoded, as it may hold characters a URL cannot carry.
	 */
	public String absoultUrlStr() {
		int at = urlString.indexOf("&str=");
		if (at < 0) {
			return urlString;
		}
		int start = at + "&str=".length();
		// Everything after the first "&str=" is encoded except ':' and '/'. For example,
		// "A:\CARDV" becomes "A:%5CCARDV", and any later "&" becomes %26.
		return urlString.substring(0, start) + Uri.encode(urlString.substring(start), ":/");
	}
}
