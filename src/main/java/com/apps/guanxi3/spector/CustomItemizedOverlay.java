/*
 * Keeps a list of map markers for the ItemizedOverlay base and shows the tapped marker's title and
 * snippet in a balloon view laid over the map. addOverlay appends and repopulates, so the base
 * reads every item again through size and createItem. onTap fills and shows the balloon, and
 * hideAllBalloons hides it until the next tap.
 */
package com.apps.guanxi3.spector;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

// The markers of one report type, and the balloon of the one that was tapped.
public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private MapView mapView;

	// one balloon per overlay, made on the first tap and reused
	private View balloon;

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// Without this the base keeps its earlier copy, so getItem and taps would not reach the
		// new marker.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);

		if (balloon == null) {
			// attachToRoot is false so the MapView supplies layout params while the view is added,
			// once, just below.
			balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			mapView.addView(balloon);
		}

		((TextView) balloon.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloon.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		balloon.setVisibility(View.VISIBLE);
		return true;
	}

	public void hideAllBalloons() {
		// Before any tap there is no balloon, so this does nothing.
		if (balloon != null) {
			balloon.setVisibility(View.GONE);
		}
	}
}
