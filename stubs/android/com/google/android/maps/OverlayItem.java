// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// one marked point of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint pPoint;
	private final String pTitle;
	private final String pSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		pPoint = point;
		pTitle = title;
		pSnippet = snippet;
	}

	public GeoPoint getPoint() { return pPoint; }
	public String getTitle() { return pTitle; }
	public String getSnippet() { return pSnippet; }
}
