// Stand-in for Google Maps v1, the map renderer that the device image provides: only the members
// that Spector and CustomItemizedOverlay call. It draws no tiles, markers or projection.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	// Takes the items from createItem, as the real overlay does before it draws them.
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	// The map calls this for the marker that a tap hits.
	protected boolean onTap(int index) {
		return false;
	}
}
