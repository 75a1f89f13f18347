/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {
	interface AdInteractionListener {
		void onAdClicked(View view, int type);

		void onAdShow(View view, int type);

		void onAdSkip();

		void onAdTimeOver();
	}

	View getSplashView();

	void setSplashInteractionListener(AdInteractionListener listener);

	int getInteractionType();

	void setDownloadListener(TTAppDownloadListener listener);
}
