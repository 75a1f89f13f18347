/* Stand-in for the AMap location SDK class of the same name: not served by any registry. A location fix as AMap reports it. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(String provider) {
		super(provider);
	}
}
