// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

import android.view.MotionEvent;

public abstract class Overlay {

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
