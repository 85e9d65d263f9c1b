// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

public class MapController {

	GeoPoint center;
	int zoom;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setZoom(int zoomLevel) {
		zoom = zoomLevel;
	}
}
