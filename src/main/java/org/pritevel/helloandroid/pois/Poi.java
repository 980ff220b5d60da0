/*
 * Holds one point of interest parsed from a JSON object: an id, a title, two descriptions, a
 * Location and a name-to-text attribute map. The constructor creates the Location before calling
 * fromJson, because fromJson writes into it. setReference then caches the distance, bearing and
 * bearing delta from a reference position. compareTo orders points by that cached distance and
 * puts unreferenced points last.
 */
package org.pritevel.helloandroid.pois;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.Orientation;
import org.pritevel.helloandroid.utils.Angle;

/**
 * Punto di interesse, stuttura dati e metodi 
 * relativi
 */
public class Poi implements Comparable<Poi>
{
	private int pId;
	private String pTitle = "";
	private String pDescr1 = "";
	private String pDescr = "";
	private Location pLocation  = null;
	//distanza e bearing dal punto di riferimento
	private boolean pReferenced = true;
	/**
	 * Distance in metres, rounded to a whole number. It stays 0, or keeps its last value, until
	 * setReference gets a non-null location.
	 */
	private float pDistanceFrom = 0;
	private float pDeltaBeringFrom = 0;
	private float pBearingFrom = 0;
	
	//parametri aggiuntivi
	private Map<String, String> pAttributes = new HashMap<String, String>();
	
	public Poi(JSONObject pointOfInterest) throws JSONException
	{
		pLocation = new Location("WA");
		fromJson(pointOfInterest);
	}
	
	/*
	 * Setta la posizione di riferimento per il calcolo della distanza e del bearing
	 */	
	public void setReference(Location loc, Orientation ori)
	{
		// A null location marks the point unreferenced but leaves the cached distance and bearings
		// from the previous call untouched. A null orientation leaves only the delta untouched.
		pReferenced = (loc != null);
		if (loc != null)
		{
			pDistanceFrom = Math.round(loc.distanceTo(pLocation));
			pBearingFrom = loc.bearingTo(pLocation);
			if (ori != null) pDeltaBeringFrom = Angle.rotation(ori.getAzimuth(), pBearingFrom);
		}
	}
	
	// costruisce la lista degli attributi
	private boolean fromJsonAttrs(JSONArray attrs) throws JSONException
	{
		for (int i = 0 ; i < attrs.length() ; i++)
		{
			JSONObject attr = attrs.getJSONObject(i);
			String name = attr.getString("atnText");
			String text = attr.getString("attText");
			
			// A repeated attribute name overwrites the earlier text. The map is never cleared
			// here, so parsing twice merges the entries.
			pAttributes.put(name, text);
		}
		return true;
	}
	
	public boolean fromJson(JSONObject pointOfInterest) throws JSONException
	{
		// getInt, getString and getDouble throw JSONException when poiId, nome, longitudine or
		// latitudine is missing. The two descriptions are optional and otherwise keep their empty
		// default.
		pId = pointOfInterest.getInt("poiId");
		pTitle = pointOfInterest.getString("nome");
		if (pointOfInterest.has("descrizione")) pDescr1 = pointOfInterest.getString("descrizione");
		if (pointOfInterest.has("descrizione2")) pDescr = pointOfInterest.getString("descrizione2");
		pLocation.setLongitude(pointOfInterest.getDouble("longitudine"));
		pLocation.setLatitude(pointOfInterest.getDouble("latitudine"));
		
		// A missing or null quota gives an altitude of 0.
		if (pointOfInterest.isNull("quota")) pLocation.setAltitude(0);
		else pLocation.setAltitude(pointOfInterest.getDouble("quota"));
		
		if (!pointOfInterest.isNull("attrs"))
		{
			JSONArray attrs = pointOfInterest.getJSONArray("attrs");
			fromJsonAttrs(attrs);
		}
		
		return true;
	}
	//get & set
	public int getId() { return pId; }
	public String getTitle() { return pTitle; }
	public String getShortDescr() {return pDescr1; }
	public String getDescription() {return pDescr; }
	//TODO getIcon
	public Bitmap getIcon(){ return null; }
	public Location getLocation() { return pLocation;}
	public GeoPoint getGeoPoint()
	{
		// GeoPoint takes integer microdegrees, so latitude 45.123456 becomes 45123456; the cast
		// truncates toward zero.
		return new GeoPoint((int)(pLocation.getLatitude()*1000000), (int)(pLocation.getLongitude()*1000000));
	}
	public int getDistanceFrom(Location loc) { return Math.round(loc.distanceTo(getLocation()));}
	public boolean getIsReferenced(){ return pReferenced; }
	//distanza e bearing dal punto di riferimento
	public float getDistanceFromRef() { return pDistanceFrom; } 
	public float getBearingFromRef() { return pBearingFrom; } 
	public float getDeltaBearingFromRef() { return pDeltaBeringFrom; } 
	
	//get poi attributes
	public Map<String, String> getAttributes() { return pAttributes; }
	
	//interfaccia Comparable
	public int compareTo(Poi other) 
	{
		int result = 0;
		// Referenced points sort before unreferenced ones, and two unreferenced points compare
		// equal. Two referenced points compare by cached distance, so 120 sorts before 300.
		if (getIsReferenced() || other.getIsReferenced()) //se almeno uno dei due e' referenziato..
		{
			if (!getIsReferenced()) result = 1;
			else 
			{
				if (!other.getIsReferenced()) result = -1;
				else result = Float.compare(pDistanceFrom, other.pDistanceFrom); 
			}
		}
		return result;
	}
}
