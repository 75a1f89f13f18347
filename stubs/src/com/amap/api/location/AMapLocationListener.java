/* Stand-in for the AMap location SDK listener of the same name: not served by any registry. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
