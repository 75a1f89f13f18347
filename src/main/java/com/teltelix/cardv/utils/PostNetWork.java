/*
 * Sends form POSTs and GETs through one shared Volley queue bound to the application context. Each
 * call is wrapped in a TextRequest, which reports both success and failure to the same Success
 * callback. sendJPushRegistertionID builds a parameter map, signs it with Tools.makeApiSign and
 * posts it through the same path. The queue is made on first use and rebuilt only if a different
 * application context arrives.
 */
package com.teltelix.cardv.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teltelix.cardv.cont.Connect;
import com.teltelix.cardv.myinterface.Success;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/**
 * Requests to the vendor's web server through Volley. The callback runs on the main thread with
 * the reply's body, or with "" when the request failed.
 */
public class PostNetWork {
	private static final String TAG = "PostNetWork";

	/**
	 * The synchronized queue() is the only place that writes this field or queueContext.
	 */
	private static RequestQueue requestQueue;
	private static Context queueContext;

	private static synchronized RequestQueue queue(Context context) {
		Context app = context.getApplicationContext();
		// The application context is normally the same for the whole process, so the queue is
		// built once. If it ever differs, the old queue is stopped before it is replaced so its
		// dispatcher threads do not keep running.
		if (requestQueue == null || queueContext != app) {
			if (requestQueue != null) {
				requestQueue.stop();
			}
			requestQueue = Volley.newRequestQueue(app);
			queueContext = app;
		}
		return requestQueue;
	}

	/** Form POST of params to url (the vendor API at Const.newUrl). */
	public static void postWhithParamNetwork(Context context, String url, Map<String, String> params, Success success) {
		// Volley sends on its own threads and delivers the callback on the main thread, so this
		// returns at once.
		queue(context).add(new TextRequest(Request.Method.POST, url, params, success));
	}

	/** Form POST of params to url (the older vendor API at Const.url). */
	public static void netword(Context context, String url, Map<String, String> params, Success success) {
		postWhithParamNetwork(context, url, params, success);
	}

	/** GET of url; the request is returned so the caller can set its retry policy. */
	public static Request<String> getNetWork(Context context, String url, Success success) {
		// add hands back the request it was given, so the caller can still change its retry policy
		// before it goes out.
		return queue(context).add(new TextRequest(Request.Method.GET, url, null, success));
	}

	/**
	 * Registers the phone's push id with the vendor server: 2005 with the signed-in user's id,
	 * 2007 without one.
	 */
	public static void sendJPushRegistertionID(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		String userId = PersonModel.getSingleton().getUserId();
		// Both "0" and null count as no signed-in user, and user_id is then left out of the form.
		boolean withId = !"0".equals(userId) && userId != null;
		params.put("app_action", withId ? Connect.Send_JpushID : Connect.Send_JpushIDWithoutId);
		params.put("app_version", Connect.getAppVersion());
		params.put("app_platform", Connect.getAppPlatform());
		params.put("registration_id", JPushInterface.getRegistrationID(context));
		if (withId) {
			params.put("user_id", userId);
		}
		// The signature covers only the fields put before this line, so any field added after it
		// would be sent unsigned. Connect.code is used as the charset name for the MD5 input.
		params.put("app_sign", Tools.makeApiSign(Connect.newKey, params, Connect.code));
		postWhithParamNetwork(context, Const.newUrl, params, new Success() {
			@Override
			public void run(String response) {
				Log.i(TAG, "push registration: " + response);
			}
		});
	}

	/** A request whose body is read as UTF-8 unless the reply names its charset. */
	private static class TextRequest extends StringRequest {
		/**
		 * Null for GET requests, in which case Volley sends no form body.
		 */
		private final Map<String, String> params;

		TextRequest(int method, final String url, Map<String, String> params, final Success success) {
			super(method, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					success.run(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i(TAG, url + " failed: " + error);
					// A failure reaches the same callback as a success, so callers must treat ""
					// as an error.
					success.run("");
				}
			});
			this.params = params;
			// Caching is off, so every call goes to the network.
			setShouldCache(false);
		}

		@Override
		protected Map<String, String> getParams() {
			return params;
		}
	}
}
