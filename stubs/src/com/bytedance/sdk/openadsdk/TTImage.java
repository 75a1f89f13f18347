/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

public class TTImage {
	private final String imageUrl;

	public TTImage(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isValid() {
		return imageUrl != null && imageUrl.length() > 0;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
