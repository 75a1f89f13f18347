/* Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent): not served by any registry. Called members only; it records and sends nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
