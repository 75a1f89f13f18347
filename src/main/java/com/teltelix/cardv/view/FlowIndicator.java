package com.teltelix.cardv.view;

/**
 * Gets view-switch events from the parent listener and raw scroll offsets, so it can track
 * position between switches.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	/**
	 * Set the current ViewFlow.
	 */
	public void setViewFlow(ViewFlow view);
	/**
	 * Inform the indicator about scrolling of the ViewFlow.
	 * @param h Current horizontal scroll origin.
	 * @param v Current vertical scroll origin.
	 * @param oldh Previous horizontal scroll origin.
	 * @param oldv Previous vertical scroll origin.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);
	
}
