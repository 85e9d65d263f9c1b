// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}
}
