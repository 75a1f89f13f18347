/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface TTNativeAd {
	interface ExpressRenderListener {
		void onRenderSuccess(View view, float width, float height, boolean isExpress);
	}

	interface AdInteractionListener {
		void onAdClicked(View view, TTNativeAd ad);

		void onAdCreativeClick(View view, TTNativeAd ad);

		void onAdShow(TTNativeAd ad);
	}

	void setExpressRenderListener(ExpressRenderListener listener);

	void render();

	String getTitle();

	String getDescription();

	List<TTImage> getImageList();

	TTImage getIcon();

	int getInteractionType();

	void setActivityForDownloadApp(Activity activity);

	void setDownloadListener(TTAppDownloadListener listener);

	Bitmap getAdLogo();

	void registerViewForInteraction(ViewGroup container, List<View> imageViews, List<View> clickViews,
			List<View> creativeViews, View dislikeView, AdInteractionListener listener);
}
