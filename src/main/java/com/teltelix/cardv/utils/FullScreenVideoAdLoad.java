/*
 * Requests a reward-video ad through the openadsdk TTAdNative created in the constructor and plays
 * it once the SDK reports that it is cached. The load listener stores the ad in mAd and attaches
 * an interaction listener that passes show, click, close, completion, skip and playback errors on
 * to mInterface. Both cache callbacks lead to showCached, which plays mAd at most once and then
 * clears it. Every hand-off checks mInterface for null, so events that arrive before setmInterface
 * is called are dropped.
 */
package com.teltelix.cardv.utils;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * Loads a full-screen video ad for the given activity and shows it as soon as it is cached.
 * Each step is reported to the FullScreenVideoAdInterface set with setmInterface (it may be set
 * after loadExpressAd: the SDK answers later on the main thread).
 */
public class FullScreenVideoAdLoad {

	public interface FullScreenVideoAdInterface {
		void onError(int code, String message);

		void onFullScreenVideoAdLoad();

		void onFullScreenVideoCached();

		void onAdShow();

		void onAdVideoBarClick();

		void onAdClose();

		void onVideoComplete();

		void onSkippedVideo();
	}

	private final Activity mActivity;
	private final TTAdNative mTTAdNative;
	private FullScreenVideoAdInterface mInterface;
	private TTRewardVideoAd mAd;

	public FullScreenVideoAdLoad(Activity activity) {
		mActivity = activity;
		mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);
	}

	public void setmInterface(FullScreenVideoAdInterface anInterface) {
		mInterface = anInterface;
	}

	public void loadExpressAd(String codeId, int expressViewWidth, int expressViewHeight) {
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(codeId)
				.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
				.setAdLoadType(TTAdLoadType.LOAD)
				.build();
		mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				if (mInterface != null) {
					mInterface.onError(code, message);
				}
			}

			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				mAd = ad;
				ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
					@Override
					public void onAdShow() {
						if (mInterface != null) {
							mInterface.onAdShow();
						}
					}

					@Override
					public void onAdVideoBarClick() {
						if (mInterface != null) {
							mInterface.onAdVideoBarClick();
						}
					}

					@Override
					public void onAdClose() {
						if (mInterface != null) {
							mInterface.onAdClose();
						}
					}

					@Override
					public void onVideoComplete() {
						if (mInterface != null) {
							mInterface.onVideoComplete();
						}
					}

					@Override
					public void onVideoError() {
						if (mInterface != null) {
							// Playback errors go through the same onError that load failures use,
							// with code -1 and a fixed message.
							mInterface.onError(-1, "video error");
						}
					}

					@Override
					public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
					}

					@Override
					public void onSkippedVideo() {
						if (mInterface != null) {
							mInterface.onSkippedVideo();
						}
					}
				});
				// Reported only after the interaction listener is attached, so every show, close
				// or skip of this ad is passed on to mInterface.
				if (mInterface != null) {
					mInterface.onFullScreenVideoAdLoad();
				}
			}

			// Both overloads of the cache callback lead to showCached; which one fires is up to
			// the SDK.
			@Override
			public void onRewardVideoCached() {
				showCached();
			}

			@Override
			public void onRewardVideoCached(TTRewardVideoAd ad) {
				showCached();
			}
		});
	}

	private void showCached() {
		// Reported on every cache callback, even when nothing is shown after it.
		if (mInterface != null) {
			mInterface.onFullScreenVideoCached();
		}
		// Skipped if no ad has been stored yet or the activity is finishing, since showing needs a
		// live activity. Clearing mAd afterwards means a second cache callback does not play the
		// same ad again.
		if (mAd != null && !mActivity.isFinishing()) {
			mAd.showRewardVideoAd(mActivity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, null);
			mAd = null;
		}
	}
}
