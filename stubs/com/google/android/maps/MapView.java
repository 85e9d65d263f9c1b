// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return controller.center;
	}

	public int getZoomLevel() {
		return controller.zoom;
	}

	// As the real map does, each touch goes to the overlays until one takes it.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		return true;
	}
}
