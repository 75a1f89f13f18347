/* Stand-in for the ByteDance (Pangle) ad SDK class of the same name: not served by any registry. Called members only; no ad is ever loaded or shown. */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

	/**
	 * Setters here ignore their arguments, unlike Pangle's builder, which stores each value in the
	 * built slot.
	 */
	public static class Builder {
		private final AdSlot slot = new AdSlot();

		public Builder setCodeId(String codeId) {
			return this;
		}

		public Builder setAdCount(int count) {
			return this;
		}

		public Builder setDownloadType(int type) {
			return this;
		}

		public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
			return this;
		}

		public Builder setImageAcceptedSize(int width, int height) {
			return this;
		}

		public Builder supportRenderControl() {
			return this;
		}

		public Builder setNativeAdType(int type) {
			return this;
		}

		public Builder setAdLoadType(TTAdLoadType type) {
			return this;
		}

		public AdSlot build() {
			return slot;
		}
	}
}
