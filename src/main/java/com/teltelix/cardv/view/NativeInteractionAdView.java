/*
 * Gets a TTAdNative from the shared TTAdManagerHolder manager, requests one express ad at the
 * given size, renders it and shows the rendered view in a dialog without a title bar. Everything
 * after loadExpressAd happens in SDK callbacks. mDialog holds at most one dialog: a new render
 * replaces the old one, and a dislike choice closes it.
 */
package com.teltelix.cardv.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.teltelix.cardv.utils.TTAdManagerHolder;

import java.util.List;

/**
 * An interstitial (interaction) express ad: loads one ad for the activity and, once it has
 * rendered, shows it in a dialog over the screen. A failed load shows nothing.
 */
public class NativeInteractionAdView {
	private static final String TAG = "NativeInteractionAdView";
	private final Activity mActivity;
	private final TTAdNative mTTAdNative;
	private Dialog mDialog;

	public NativeInteractionAdView(Activity activity) {
		mActivity = activity;
		// Each instance makes its own TTAdNative for its own activity.
		mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);
	}

	public void loadExpressAd(String codeId, int expressViewWidth, int expressViewHeight) {
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(codeId)
				.setAdCount(1)
				.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
				.build();
		mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int code, String message) {
				Log.i(TAG, "interaction ad load error: " + code + ", " + message);
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				// An empty result is handled like a load error, and nothing is shown.
				if (ads == null || ads.isEmpty()) {
					return;
				}
				TTNativeExpressAd ad = ads.get(0);
				ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
					@Override
					public void onAdClicked(View view, int type) {
					}

					@Override
					public void onAdShow(View view, int type) {
					}

					@Override
					public void onRenderFail(View view, String msg, int code) {
						Log.i(TAG, "interaction ad render fail: " + code + ", " + msg);
					}

					@Override
					public void onRenderSuccess(View view, float width, float height) {
						// The dialog is shown only after a successful render, so it never appears
						// empty.
						show(view);
					}
				});
				// The dislike options are tied to this activity, and picking any of them closes
				// the ad dialog.
				ad.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
					@Override
					public void onSelected(int position, String value, boolean enforce) {
						dismiss();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onShow() {
					}
				});
				// Rendering is asynchronous; the result arrives in onRenderSuccess or onRenderFail
				// above.
				ad.render();
			}
		});
	}

	private void show(View adView) {
		// A finishing activity can no longer host a dialog window, and showing one could throw.
		if (mActivity.isFinishing()) {
			return;
		}
		// Closes any earlier ad dialog so that at most one is showing.
		dismiss();
		// A view can have only one parent, and setContentView throws if it still has one.
		if (adView.getParent() instanceof ViewGroup) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		mDialog = new Dialog(mActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(adView);
		mDialog.show();
	}

	private void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so a later call does nothing.
		mDialog = null;
	}
}
