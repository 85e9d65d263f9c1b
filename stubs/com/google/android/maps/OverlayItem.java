// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final String title, snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
