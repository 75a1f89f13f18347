/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface TTAdNative {

	interface CommonListener {
		void onError(int code, String message);
	}

	interface NativeExpressAdListener extends CommonListener {
		void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
	}

	interface NativeAdListener extends CommonListener {
		void onNativeAdLoad(List<TTNativeAd> ads);
	}

	interface RewardVideoAdListener extends CommonListener {
		void onRewardVideoAdLoad(TTRewardVideoAd ad);

		void onRewardVideoCached();

		void onRewardVideoCached(TTRewardVideoAd ad);
	}

	interface SplashAdListener extends CommonListener {
		void onTimeout();

		void onSplashAdLoad(TTSplashAd ad);
	}

	void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener);

	void loadNativeAd(AdSlot slot, NativeAdListener listener);

	void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener);

	void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout);
}
