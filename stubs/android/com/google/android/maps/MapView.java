// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// keeps the overlays, centre, zoom and map modes; it draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint pCenter = new GeoPoint(0, 0);
	int pZoom = 1;
	private final MapController pController = new MapController(this);
	private final List<Overlay> pOverlays = new ArrayList<Overlay>();
	private boolean pSatellite = false;
	private boolean pTraffic = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() { return pController; }
	public List<Overlay> getOverlays() { return pOverlays; }
	public GeoPoint getMapCenter() { return pCenter; }
	public int getZoomLevel() { return pZoom; }

	public void setBuiltInZoomControls(boolean on) { }
	public void displayZoomControls(boolean takeFocus) { }

	public boolean isSatellite() { return pSatellite; }
	public void setSatellite(boolean on) { pSatellite = on; }
	public boolean isTraffic() { return pTraffic; }
	public void setTraffic(boolean on) { pTraffic = on; }
}
