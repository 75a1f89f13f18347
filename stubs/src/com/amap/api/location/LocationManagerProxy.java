/* Stand-in for the AMap location SDK's LocationManagerProxy: not served by any registry. Called members only; it requests no location. */
package com.amap.api.location;

public class LocationManagerProxy {
	/**
	 * This destroy does nothing, unlike AMap's, which ends location updates and frees the proxy.
	 */
	public void destroy() {
	}
}
