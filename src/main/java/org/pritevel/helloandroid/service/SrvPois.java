/*
 * Searches for points of interest and fetches single full POIs through srvServer.appendHiRequest
 * under REQGRP_POI. sendRequest builds the query from the current sensors and marks the list as
 * loading, so a second search is refused until a reply or a failure clears the flag. parseResponse
 * sends each reply to the search or full-POI parser by its type. Both broadcasts carry the request
 * id that appendHiRequest returned. The class also holds a target POI set by callers.
 */
package org.pritevel.helloandroid.service;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.pois.Poi;
import org.pritevel.helloandroid.pois.PoiList;

public class SrvPois
{
	public static final String INTENT_POIS_UPDATE = "org.pritevel.helloandroid.WA_POIS_UPDATE";
	public static final String INTENT_POIS_UPDATE_FAIL = "org.pritevel.helloandroid.WA_POIS_UPDATE_FAIL";

	public static final String INTENT_FULLPOI_UPDATE = "org.pritevel.helloandroid.WA_INTENT_FULLPOI_UPDATE";
	
	public static final int REQTYP_SEARCH = 1;
	public static final int REQTYP_FULLPOI = 2;
	public static final int REQGRP_POI = 20;
	
	/**
	 * A single Poi that is reused: the first full reply creates it and later ones refill it.
	 */
	private Poi pFullPOI=null;
	private Poi pTarget=null;
	
	private WalkingService pServ=null;
	private PoiList pList=new PoiList();
	
	public SrvPois(WalkingService serv)
	{
		pServ = serv;
	}
	
	public PoiList getList()
	{
		return pList;
	}
	public Poi getTargetPoi()
	{
		return pTarget;
	}
	public void setTargetPoi(Poi target)
	{
		pTarget = target;
	}
	public Poi getFullPoi()
	{
		return pFullPOI;
	}
	
	public boolean parseResponse(int type, JSONObject json,int reqid)
	{
		boolean res=false;
		switch (type)
		{
		case REQTYP_SEARCH:
			res = parseSearchPOIs(json,reqid);
			break;
		case REQTYP_FULLPOI:
			res = parseFullPOI(json,reqid);
			break;
		default:
			Log.d("walking","SrvPois.parseResponse: Unkonow response type "+type);
			break;
		}
		return res;
	}
	
	/**
	 * Example: a location is known, there is no orientation, maxdistance is 1000, direction is 0
	 * and key is "old mill". The result is "dummy=1&lat=..&lng=..&dis=1000&key=old%20mill", with
	 * lat/lng included only when a location exists.
	 */
	private String buildUrl(int maxdistance,int direction, String key)
	{
		String param="dummy=1";   // Just to avoid  "?&"
		
		if (pServ.srvSensors.location!=null)
		{
			param += "&lat="+pServ.srvSensors.location.getLatitude();
			param += "&lng="+pServ.srvSensors.location.getLongitude();
		}
		if (pServ.srvSensors.orientation!=null)
		{
			param += "&dir="+pServ.srvSensors.orientation.getAzimuth();
		}
		param += "&dis="+maxdistance;
		
		// A direction of 0 leaves out the bea parameter.
		if (direction!=0)
			param += "&bea="+direction;
		
		if (key != null)
		{
			param += "&key="+Uri.encode(key);
		}
		
		return param;		
	}

	/**
	 * Returns -1 while an earlier search is still loading. Otherwise returns the id from
	 * appendHiRequest, which is later sent as the "Request" extra of the broadcast.
	 */
	public int sendRequest(int maxdistance,int direction, String key)
	{
		if (pList.isLoading())
			return -1;
		
		MyHttpRequest req = new MyHttpRequest(REQTYP_SEARCH,REQGRP_POI);
		req.setCallParameters("geolocalize", "fpois");
		req.setExtra(buildUrl(maxdistance,direction,key));
		pList.setIdLoading(true);
		Log.d("walking","SrvPois.sendRequest("+maxdistance+","+direction+","+key+")");
		return pServ.srvServer.appendHiRequest(req);
	}

	/**
	 * Clears only the loading flag; the failure broadcast is sent by requestFailed.
	 */
	public void responseFailed(int type)
	{
		pList.setIdLoading(false);
	}

	
	/**
	 * Loading is cleared before parsing, so even a malformed reply lets new searches through.
	 * Returns true only when the "pois" array was read.
	 */
	public boolean parseSearchPOIs(JSONObject json, int reqid)
	{
		Log.d("walking","SrvPois.parseResponse");
		pList.setIdLoading(false);
		
		boolean res=false;
		try {
			JSONArray pois = json.getJSONArray("pois");
			pList.fromJson(pois);
			pServ.sendBroadcast(new Intent(INTENT_POIS_UPDATE).putExtra("Request", reqid));
			res=true;
		} catch (JSONException e) {
			Log.d("walking","JSONException: "+e.toString());
		}
		return res;
	}
	public void requestFailed(int type)
	{
		pServ.sendBroadcast(new Intent(INTENT_POIS_UPDATE_FAIL));
	}
	
	public int requestFullPOI(int id)
	{
		MyHttpRequest req = new MyHttpRequest(REQTYP_FULLPOI,REQGRP_POI);
		req.setCallParameters("geopoi", "fpoi");
		req.setExtra("d1="+id);
		Log.d("walking","SrvPois.requestFullPOI("+id+")");
		return pServ.srvServer.appendHiRequest(req);
	}
	/**
	 * Updates pFullPOI in place after the first reply, so holders of getFullPoi see the new data.
	 * It does not touch the list's loading flag.
	 */
	public boolean parseFullPOI(JSONObject json, int reqid)
	{
		boolean res=false;
		
		try {
			JSONObject jpoi = json.getJSONObject("poi");

			if (pFullPOI == null)
				pFullPOI = new Poi(jpoi);
			else
				pFullPOI.fromJson(jpoi);

			// Comunica che i dati sono arrivati!
			pServ.sendBroadcast(new Intent(INTENT_FULLPOI_UPDATE).putExtra("Request", reqid));
			res = true;

		} catch (JSONException e) {
			Log.d("walking","SrvPois.parseFullPOI: JSONException: "+e.toString());
		}
		return res;
	}
}
