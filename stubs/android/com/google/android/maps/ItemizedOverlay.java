// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// a layer of marked items, which populate() reads from the subclass.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable pDefaultMarker;
	private final List<Item> pItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		pDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		pItems.clear();
		for (int i = 0; i < size(); i++)
			pItems.add(createItem(i));
	}

	public Item getItem(int i) {
		return pItems.get(i);
	}

	// Called by the map when the item at index is tapped
	protected boolean onTap(int index) {
		return false;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
