// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// a layer drawn over the map. This stand-in renders nothing.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
