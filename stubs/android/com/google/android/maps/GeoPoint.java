// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// a point in micro-degrees.
package com.google.android.maps;

public class GeoPoint {
	private final int pLatitudeE6;
	private final int pLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		pLatitudeE6 = latitudeE6;
		pLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() { return pLatitudeE6; }
	public int getLongitudeE6() { return pLongitudeE6; }
}
