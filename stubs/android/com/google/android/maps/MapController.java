// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView pMap;

	MapController(MapView map) {
		pMap = map;
	}

	public void animateTo(GeoPoint point) {
		pMap.pCenter = point;
		pMap.postInvalidate();
	}

	public int setZoom(int zoomLevel) {
		pMap.pZoom = Math.max(1, Math.min(21, zoomLevel));
		pMap.postInvalidate();
		return pMap.pZoom;
	}
}
