// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
