/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

public interface TTImage {
	boolean isValid();

	String getImageUrl();
}
