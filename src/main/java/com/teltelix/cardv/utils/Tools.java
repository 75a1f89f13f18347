/*
 * Small helpers: an MD5 signature for web API forms, screen-size lookups and a ready-built loading
 * dialog. Nothing is cached, and each call reads the display metrics again.
 */
package com.teltelix.cardv.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrovia.sportdv.R;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class Tools {

	/**
	 * Signs a web API form: the parameters sorted by name, joined as k=v&k=v, then the key
	 * appended, MD5 in lower-case hex. The order the map was filled in does not matter.
	 */
	public static String makeApiSign(String key, Map<String, String> params, String charset) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts the keys in String order. For example, {b=2, a=1} with key K signs
		// "a=1&b=2K". A null value is appended as the text "null".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(key);
		try {
			// charset names the encoding of the signed text. An unknown name throws, and the
			// method then returns "" instead of a signature.
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(charset));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// "& 0xff" turns the signed byte into 0..255, so %02x always gives two digits; for
				// example, byte -1 becomes "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static DisplayMetrics getOutMetrice() {
		// The system resources give the whole display's metrics, whatever activity is in front.
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getOutMetrice().widthPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Height of a thumbnail cell: a third of the screen width, at 4:3. */
	public static int getGirdItemHeigh() {
		// The integer division runs left to right. A width of 1080 gives 1080/3=360, then *3=1080,
		// then /4=270.
		return getScreenWidth() / 3 * 3 / 4;
	}

	/** A small modal dialog with a spinner and "Loading". */
	public static Dialog createLoadingDialog(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// 16 dp converted to pixels, for example 48 px on a density-3 screen.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(R.string.loading);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);
		Dialog dialog = new Dialog(context);
		dialog.setContentView(layout);
		// The back key cannot close it, so the caller must dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}
}
