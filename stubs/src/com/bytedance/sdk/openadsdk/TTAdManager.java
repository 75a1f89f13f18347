/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdManager {
	/** Error code the stand-in gives every load: no ad to fill the slot. */
	private static final int NO_AD = 20001;

	public TTAdNative createAdNative(Context context) {
		return new NoAdNative();
	}

	/**
	 * Asks for nothing here, unlike Pangle's, which may prompt the user for the permissions the
	 * SDK uses.
	 */
	public void requestPermissionIfNecessary(Context context) {
	}

	/** Every load ends in its error callback, delivered later on the main thread as a network answer would be. */
	private static class NoAdNative implements TTAdNative {
		private final Handler handler = new Handler(Looper.getMainLooper());

		private void fail(final CommonListener listener) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(NO_AD, "no ad");
				}
			});
		}

		@Override
		public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
			fail(listener);
		}

		@Override
		public void loadNativeAd(AdSlot slot, NativeAdListener listener) {
			fail(listener);
		}

		@Override
		public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
			fail(listener);
		}

		@Override
		public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
			fail(listener);
		}
	}
}
