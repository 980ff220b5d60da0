/*
 * A list of Poi objects that can be rebuilt from a JSON array, given one reference position for
 * every element, and searched by id or by smallest cached distance. It also carries a loading flag
 * that callers set and read.
 */
package org.pritevel.helloandroid.pois;

import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.Orientation;

public class PoiList extends ArrayList<Poi>
{
	private static final long serialVersionUID = 1L;
	private boolean pIsLoading = false; // status loading dei poi
	
	public void setIdLoading(boolean isloading)  { pIsLoading = isloading;  }
	public boolean isLoading() {return pIsLoading; }
	public Poi findById(int id)
	{
		Poi poi = null;
		for (int i = 0 ; i < this.size() ; i++)
			if (this.get(i).getId() == id) poi = this.get(i);
		return poi;
	}
	public void fromJson(JSONArray pois) throws JSONException
	{
		this.clear();
		for (int i = 0 ; i< pois.length() ; i++)
		{
			JSONObject poi = pois.getJSONObject(i);
			
			// Entries whose poiId is absent or null are skipped.
			if (!poi.isNull("poiId"))
			{
				Poi newpoi = new Poi(poi);
			
				this.add(newpoi);
			}	
		}		
	}
	
	public void setReference(Location loc, Orientation ori)
	{
		for (int i = 0 ; i < this.size() ; i++)
			this.get(i).setReference(loc, ori);
	}
	
	public Poi findNearestPoi()
	{
		// Only distances below this starting bound count, so an empty list, or one where every
		// point is at 1000000 or more, returns null.
		float mindist = 1000000;
		Poi poi = null;
		for (int i = 0 ; i < this.size() ; i++)
		{
			if (this.get(i).getDistanceFromRef() < mindist)
			{
				poi = this.get(i);
				mindist = poi.getDistanceFromRef();
			}				
		}
		return poi;
	}
}
