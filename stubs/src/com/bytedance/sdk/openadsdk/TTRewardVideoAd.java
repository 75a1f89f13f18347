/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTRewardVideoAd {
	interface RewardAdInteractionListener {
		void onAdShow();

		void onAdVideoBarClick();

		void onAdClose();

		void onVideoComplete();

		void onVideoError();

		void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

		void onSkippedVideo();
	}

	void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scenesName);

	int getRewardVideoAdType();

	void setRewardAdInteractionListener(RewardAdInteractionListener listener);

	void setRewardPlayAgainInteractionListener(RewardAdInteractionListener listener);

	void setDownloadListener(TTAppDownloadListener listener);
}
