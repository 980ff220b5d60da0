/*
 * Collects orientation-sensor readings and location fixes for the walking service, keeps the
 * latest of each in public fields, and announces each change as a broadcast intent. onCreate
 * registers this object with the legacy sensor API and registers two location listeners, one fine
 * and one coarse. onDestroy removes them and assumes onCreate already ran. Both listeners feed the
 * shared common handlers, which keep the provider mask, status and velocity up to date, raise the
 * distance "bubble" alarm, and vibrate when the device points at a target azimuth.
 */
package org.pritevel.helloandroid.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import org.pritevel.helloandroid.Orientation;
import org.pritevel.helloandroid.utils.Angle;

public class SrvSensors implements SensorListener {
	private WalkingService pServ = null;
	
	// some events raised as intents
	public static final String INTENT_ORIENTATION_CHANGED="org.pritevel.helloandroid.WA_INTENT_ORIENTATION_CHANGED";
	public static final String INTENT_LOCATION_CHANGED="org.pritevel.helloandroid.WA_INTENT_LOCATION_CHANGED";
	public static final String INTENT_LOCATION_STATUS="org.pritevel.helloandroid.WA_INTENT_LOCATION_STATUS";
	public static final String INTENT_LOCATION_ERROR="org.pritevel.helloandroid.WA_INTENT_LOCATION_ERROR";
	public static final String INTENT_BUBBLE_OUT="org.pritevel.helloandroid.WA_INTENT_BUBBLE_OUT";
	
	long pLocationsCounter = 0;

	LocationManager pLocaManager = null;
	public int locationStatus = LocationProvider.TEMPORARILY_UNAVAILABLE;
	public Location location = null;

	// GPS/network connected mask for FINE and COARSE providers
	public static final int FINE_PROV = 1;
	public static final int COARSE_PROV = 2;
	/**
	 * Bit mask of the providers whose last status was AVAILABLE: FINE_PROV is bit 1 and
	 * COARSE_PROV is bit 2, so both up gives 3.
	 */
	public int pLocProvider = 0;
	public float velocity = 0;   // expressed in m/s

	// private helper listeners for GPS details
	private LocationListener pListFine = 
		new LocationListener() {
			public void onLocationChanged(Location location) { onLocationChangedCommon(location);}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// AVAILABLE sets the fine bit and any other status clears it. The decrement by 1
				// clears only that bit because the bit is checked as set first, so 3 becomes 2.
				if (status==LocationProvider.AVAILABLE)
					pLocProvider |= FINE_PROV;
				else if ((pLocProvider & FINE_PROV)!=0)
					pLocProvider--;
				onStatusChangedCommon(provider, status, extras);
			}
		};
	private LocationListener pListCoarse = 
			new LocationListener() {
				public void onLocationChanged(Location location) { onLocationChangedCommon(location);}
				public void onProviderDisabled(String provider) {}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// Same as the fine listener, but subtracts 2 only when the coarse bit is set,
					// so 3 becomes 1.
					if (status==LocationProvider.AVAILABLE)
						pLocProvider |= COARSE_PROV;
					else if ((pLocProvider & COARSE_PROV)!=0)
						pLocProvider -= COARSE_PROV;
					onStatusChangedCommon(provider, status, extras);
				}
			};

	SensorManager pSensManager = null;
	public Orientation orientation = null;

	// to compute speed...
	private long lasttime=0;

	// mechanism to raise notifications on the bubble
	private Location bubbleLocation=null;
	/**
	 * Radius in metres used until setBubble is called. It is consulted only while bubbleLocation
	 * is non-null.
	 */
	private float bubbleDistance=1000;
	
	// for the direction detection mechanism
	private Vibrator pVibratorService = null;
	 
	/**
	 * When true, onSensorChanged vibrates as the reported azimuth nears pVibrAzimuth.
	 */
	private boolean pCheckAziumth = false;
	private float pVibrAzimuth = 0;


	// Constructor - requires service to signal events back
	public SrvSensors(WalkingService serv) {
		super();
		pServ = serv;
	}

	/*--------------------------------------------------------------------------------
	 * Service management and setup (thread or resource)
	 *--------------------------------------------------------------------------------*/

	public void onCreate() {
		// Start Orientation sensors mechanism
		pSensManager = (SensorManager)pServ.getSystemService(Context.SENSOR_SERVICE);
		if(!pSensManager.registerListener(this, SensorManager.SENSOR_ORIENTATION))
			Log.e("walking", "SensorManager registerListener failed.");

		// Start Location services
		pLocaManager = (LocationManager) pServ.getSystemService(Context.LOCATION_SERVICE);
		// Any exception here, such as having no enabled provider, skips the remaining requests. It
		// is logged and broadcast as INTENT_LOCATION_ERROR carrying its message.
		try {
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			Criteria crit2 = new Criteria();
			crit2.setAccuracy(Criteria.ACCURACY_COARSE);

			// Seeds location with the last fix of the best enabled fine provider, so
			// isLocationAvailable can be true before the first callback.
			Location loc = pLocaManager.getLastKnownLocation(pLocaManager.getBestProvider(crit,true));
			location = loc;

			// Both registrations ask for updates at least 15000 ms and 1000 m apart. The coarse
			// listener is registered first.
			pLocaManager.requestLocationUpdates(
					pLocaManager.getBestProvider(crit2, true), 
					15000, 
					1000, 
					pListCoarse);
			pLocaManager.requestLocationUpdates(
					pLocaManager.getBestProvider(crit, true), 
					15000, 
					1000,
					pListFine);
		}
		catch(Exception e) {
			Log.e("walking", e.getMessage());
			pServ.sendBroadcast(new Intent(INTENT_LOCATION_ERROR).putExtra("message", e.getMessage()));
		}

		// Fetched after the try block, so the vibrator is set even when location setup failed.
		pVibratorService = (Vibrator)pServ.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void onDestroy() {
		// unregister the orientation sensors
		pSensManager.unregisterListener(this);

		// unregister the location callback
		pLocaManager.removeUpdates(pListCoarse);
		pLocaManager.removeUpdates(pListFine);
	}


	/*--------------------------------------------------------------------------------
    * Services interface
    *--------------------------------------------------------------------------------*/
	
	public boolean isLocationAvailable() {
		return location!=null;
	}

	public boolean isOrientationAvailable() {
		return orientation!=null;
	}

	public void clearBubble() {
		bubbleLocation=null;
		// With bubbleLocation null the bubble check in onLocationChangedCommon is skipped, so the
		// zero radius has no effect.
		bubbleDistance=0;
	}

	public void setBubble(Location loc, float distance) {
		bubbleLocation=loc;
		bubbleDistance=distance;
	}

	/**
	 * value is compared in degrees with values[0] of the orientation sensor, the azimuth.
	 */
	public void setVibrateOnAzimuth(boolean status, float value) {
		pCheckAziumth=status;
		pVibrAzimuth=value;
	}


	/*--------------------------------------------------------------------------------
	 * Callback
	 ---------------------------------------------------------------------------------*/

	// Location change notifier
	public void onLocationChangedCommon(Location location) {
		pLocationsCounter+=1;
		Log.d("walking", "Location changed "+location.toString());
		
		long currtime = System.currentTimeMillis();
		
		// Calculate instantaneous velocity only for GPS
		if (location==null || this.location==null || !LocationManager.GPS_PROVIDER.equals(location.getProvider()))
			velocity = 0; 
		else {
			// Metres over milliseconds, times 1000, gives m/s. For example, 30 m over 15000 ms
			// gives 2.0 m/s. Only GPS fixes with a previous fix get here; all other fixes give 0.
			long time = currtime-lasttime;
			float dist = this.location.distanceTo(location);
			velocity = dist/time*1000.0f; 
		}

		// Check if an Automatic Tag must be created
		if (pServ.srvAutoPois.isEnabled())
			pServ.srvAutoPois.onLocationChanged(location);

		// set last values in the activity
		pServ.sendBroadcast(new Intent(INTENT_LOCATION_CHANGED));
		
		// check bubble
		if (bubbleLocation!=null && bubbleLocation.distanceTo(location)>bubbleDistance) {
			// raise notification
			pServ.sendBroadcast(new Intent(INTENT_BUBBLE_OUT));
		}

		// The previous fix and time are replaced only after the velocity step has used them.
		// INTENT_BUBBLE_OUT is sent on every fix beyond the radius, not only on the first one.
		this.location = location;
		lasttime = currtime;
	}

	// Location status change notifier
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}

	public void onStatusChangedCommon(String provider, int status, Bundle extras) {
		Log.d("walking", "Location status changed: provider:"+provider+" status:"+status);
		// Holds the status from whichever provider reported last, fine or coarse.
		locationStatus = status;
		pServ.sendBroadcast(new Intent(INTENT_LOCATION_STATUS));
		// The GPS-available flag is true only when this report is AVAILABLE.
		pServ.pNotify.notifyStatusChange(Notify.STS_GPS_AVAILABLE, status==LocationProvider.AVAILABLE);
	}


	public void onAccuracyChanged(int sensor, int accuracy) {}

	// Orientation change notifier
	public void onSensorChanged(int sensor, float[] values) {
		// Other sensor ids are ignored. While azimuth checking is on, each reading less than 5
		// degrees from the target, as measured by Angle.rotation, vibrates for 250 ms, so the
		// vibration repeats while the device stays pointed there.
		if (sensor==SensorManager.SENSOR_ORIENTATION) {
			// check here if we are in a proximity case and issue Vibrator service
			if (pCheckAziumth)
				if (Math.abs(Angle.rotation(values[0],pVibrAzimuth))<5)
					pVibratorService.vibrate(250);

			// Created lazily, so isOrientationAvailable stays false until the first reading.
			if (orientation==null)
				orientation = new Orientation();
			orientation.setFromSensors(values);

			pServ.sendBroadcast(new Intent(INTENT_ORIENTATION_CHANGED));
		}
	}

}
