// Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves:
// follows the phone's position through the LocationManager's fixes.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager pManager;
	private final List<Runnable> pOnFirstFix = new ArrayList<Runnable>();
	private Location pLocation = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		pManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		pManager.removeUpdates(this);
		if (pLocation == null)
			pLocation = pManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		pManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		if (pLocation != null)
			runFirstFix();
		return true;
	}

	public void disableMyLocation() {
		pManager.removeUpdates(this);
	}

	public boolean enableCompass() { return true; }
	public void disableCompass() { }

	public boolean runOnFirstFix(Runnable runnable) {
		if (pLocation != null) {
			runnable.run();
			return true;
		}
		pOnFirstFix.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		if (pLocation == null)
			return null;
		return new GeoPoint((int) (pLocation.getLatitude() * 1e6), (int) (pLocation.getLongitude() * 1e6));
	}

	private void runFirstFix() {
		while (!pOnFirstFix.isEmpty())
			pOnFirstFix.remove(0).run();
	}

	public void onLocationChanged(Location location) {
		pLocation = location;
		runFirstFix();
	}
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
