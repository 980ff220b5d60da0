/*
 * Tracks automatic points of interest around the user. sendRequest queues a server search centred
 * on the current location. parseResponse replaces the list and broadcasts an update.
 * onLocationChanged measures the list against each new fix and announces a POI once it comes
 * within pNearDistance. Preferences supply the enabled flag and the near distance.
 */
package org.pritevel.helloandroid.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.pois.Poi;
import org.pritevel.helloandroid.pois.PoiList;

public class SrvAutoPois {

	public static final String INTENT_AUTOPOIS_UPDATE = "org.pritevel.helloandroid.WA_INTENT_AUTOPOIS_UPDATE";
	public static final String INTENT_AUTOPOIS_REACHED = "org.pritevel.helloandroid.WA_INTENT_AUTOPOIS_REACHED";
		
	public static final String PREFS_ENABLED = "W_AutoPoiEnabled";
	public static final String PREFS_DISTANCE = "W_AutoPoiDistance";

	
	private boolean  pEnabled=true;
	
	/**
	 * Id of the last announced POI. It stops the same POI from being announced again on every fix
	 * while the user stays near it.
	 */
	private int   pLastId=0;
	private Poi   pNearPoi=null;
	
	
	private WalkingService pServ=null;
	private PoiList pList=new PoiList();
	
	/**
	 * Search radius sent as "dis"; no setter changes it. pNearDistance is compared with
	 * Poi.getDistanceFromRef.
	 */
	private int pSearchDistance=5000;
	private int pNearDistance=50;
	private boolean pFirstTime=true;
	
	public static final int REQTYP_GETAUTOPOIS = 1;
	public static final int REQGRP_AUTOPOIS = 21;

	public SrvAutoPois(WalkingService serv)
	{
		pServ = serv;
	}
	public boolean isFirstTime()
	{
		return pFirstTime;
	}
	public boolean isEnabled()
	{
		return pEnabled;
	}
	public void setEnabled(boolean value)
	{
		pEnabled = value;
	}
	public Poi getNearPoi()
	{
		return pNearPoi;
	}
	public void setNearDistance(int dist)
	{
		pNearDistance = dist;
	}
	/**
	 * Needs srvSensors.location to be non-null, which sendRequest checks through
	 * isLocationAvailable. Yields text such as "lat=..&lng=..&dis=5000".
	 */
	private String buildUrl(int maxdistance)
	{
		String param="";
		param += "lat="+pServ.srvSensors.location.getLatitude();
		param += "&lng="+pServ.srvSensors.location.getLongitude();
		param += "&dis="+maxdistance;
		return param;		
	}
	public void sendRequest()
	{
		if (pServ.srvSensors.isLocationAvailable())
		{
			Log.d("walking","AutoPois.sendRequest "+pSearchDistance);
			
			MyHttpRequest req = new MyHttpRequest(REQTYP_GETAUTOPOIS,REQGRP_AUTOPOIS);
			req.setCallParameters("geolocalize", "fpoisauto");
			req.setExtra(buildUrl(pSearchDistance));
			pServ.srvServer.appendHiRequest(req);
		}
	}
	/**
	 * The near POI and last id are cleared before parsing, so a failed parse still forgets them.
	 * pFirstTime and the broadcast change only on success.
	 */
	public void parseResponse(JSONObject json)
	{
		Log.d("walking","AutoPois.parseResponse");
		
		try {
			pNearPoi = null;
			pLastId = 0;
			
			pList.fromJson(json.getJSONArray("pois"));
			
			pFirstTime=false;
			pServ.sendBroadcast(new Intent(INTENT_AUTOPOIS_UPDATE));
			
		} catch (JSONException e) {
			Log.d("walking","JSONException: "+e.toString());
		}
	}
	/**
	 * Example: the nearest POI has id 7 at distance 30, with the limit 50 and pLastId 0. This
	 * broadcasts, speaks and sets pLastId to 7. A later fix at 20 from the same POI announces
	 * nothing.
	 */
	public void onLocationChanged(Location loc)
	{
		pList.setReference(loc, null);
		Poi near = pList.findNearestPoi();
		if (   near != null 
			&& near.getDistanceFromRef() < pNearDistance
		    && pLastId != near.getId())
		{
			//
			// AutoPoi reached
			//
			pServ.sendBroadcast(new Intent(INTENT_AUTOPOIS_REACHED));
			pServ.srvTts.speak("Poi automatico raggiunto:"+near.getTitle());
			pLastId = near.getId();
			pNearPoi = near;
		}
	}
	public void initPreferences(SharedPreferences.Editor editor)
	{
		editor.putBoolean(PREFS_ENABLED, true);
		editor.putString(PREFS_DISTANCE, "50");
	}
	/**
	 * The key argument is ignored. A non-numeric distance keeps the previous value.
	 */
	public void fromPreferences(SharedPreferences prefs, String key)
	{
		setEnabled(prefs.getBoolean(PREFS_ENABLED, true));
		try {
			setNearDistance(Integer.parseInt(prefs.getString(PREFS_DISTANCE, "50")));
		} catch (NumberFormatException e) {}
	}

	
}
