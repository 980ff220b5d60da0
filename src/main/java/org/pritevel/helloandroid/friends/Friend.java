/*
 * Holds one friend's id, name, icon, status and map position, as read from server JSON records.
 * The previous status and location are kept next to the current ones. A bitmask records which
 * parts changed since it was last cleared. fromJson clears that mask and then sets bits through
 * setStatus and setLocation, so isChanged and getDataChanged should be read after each fromJson
 * call and before the next one.
 */
package org.pritevel.helloandroid.friends;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend
{
	/**
	 * Bit flags for the changed-data mask; DATA_ALL sets every bit of the low byte, so
	 * getDataChanged answers true for any flag after a full load.
	 */
	public static final int DATA_EMPTY=0;
	public static final int DATA_NAME=(1<<0);
	public static final int DATA_STATUS=(1<<1);
	public static final int DATA_POSITION=(1<<2);
	public static final int DATA_ALL=255;

	/**
	 * Status codes; the string setter maps only these three names and anything else becomes
	 * STATUS_UNKONOW.
	 */
	public static final int STATUS_OFFLINE=0;
	public static final int STATUS_ONLINE=1;
	public static final int STATUS_TRACKING=2;
	public static final int STATUS_UNKONOW=3;


	private String pName="";
	private Bitmap pIcon=null;
	private int pIconId=0;
	private boolean pIconReq=false;
	private int pChangedData=0;

	private int pOldStatus=STATUS_UNKONOW;
	private int pStatus=STATUS_UNKONOW;
	private Location pOldLocation=null;
	private Location pLocation=null;
	private int pLocationTime=0;
	private int pId=0;

	public Friend(int id) // Build by id
	{
		pId=id;
	}

	/**
	 * Treats two locations as the same when both latitude and longitude differ by less than
	 * 0.00001 degrees, e.g. 45.000000 and 45.000004 match, 45.00000 and 45.00002 do not.
	 */
	public static final boolean compareLocation(Location loc1, Location loc2)
	{
		double dlat,dlng;
		dlat=loc2.getLatitude()-loc1.getLatitude();
		dlng=loc2.getLongitude()-loc1.getLongitude();
		return (Math.abs(dlat)<(1.0/100000.0)) && (Math.abs(dlng)<(1.0/100000.0));

	}
	public int getId()
	{
		return pId;
	}
	//
	// Set/get status
	//
	public void setStatus(int status)
	{
		// Only a real change moves the current status into pOldStatus and raises DATA_STATUS, so
		// repeated identical updates leave the flag clear.
		if(pStatus!=status)
		{
			pOldStatus=pStatus;
			pStatus=status;
			setDataChanged(DATA_STATUS);
		}
	}
	public void setStatus(String status)
	{
		int stsid=STATUS_UNKONOW;
		if(status.compareTo("offline")==0)
			stsid=STATUS_OFFLINE;
		else if(status.compareTo("online")==0)
			stsid=STATUS_ONLINE;
		else if(status.compareTo("tracking")==0)
			stsid=STATUS_TRACKING;
		if(stsid!=pStatus)
		{
			pOldStatus=pStatus;
			pStatus=stsid;
			pChangedData|=DATA_STATUS;
		}
	}
	/**
	 * true returns the current status, false the one it replaced.
	 */
	public int getStatus(boolean current)
	{
		return (current?pStatus:pOldStatus);
	}
	public String getStatusString(boolean current)
	{
		String[] conv={"offline","online","tracking","unknow"};
		return conv[current?pStatus:pOldStatus];
	}		
	//
	// Set/get name
	//
	public void setName(String name)
	{
		pName=name;
	}
	public String getName()
	{
		return pName;
	}
	//
	// Set/get icon
	//
	public void setIcon(Bitmap icon)
	{
		pIcon=icon;
	}
	public Bitmap getIcon()
	{
		return pIcon;
	}
	public int getIconId()
	{
		return pIconId;
	}
	public boolean getIconReq()
	{
		return pIconReq;
	}
	public void setIconReq(boolean req)
	{
		pIconReq=req;
	}
	
	//
	// Set/get location
	//
	public void setLocation(String location, int time)
	{
		Location newloc=null;
		if(location!=null)
		{
			newloc=new Location("WA");
			String[] parts=location.split(",");
			newloc.setLatitude(Float.parseFloat(parts[1]));
			newloc.setLongitude(Float.parseFloat(parts[0]));
		}
		// A change is recorded when exactly one side is null, or when both exist and differ by at
		// least the compareLocation threshold; the time is updated only on a change.
		if(newloc!=null || pLocation!=null)
			if(newloc==null || pLocation==null)
			{
				pOldLocation=pLocation;
				pLocation=newloc;
				pLocationTime=time;
				setDataChanged(DATA_POSITION);
			}
			else if(!compareLocation(pLocation,newloc))
			{
				pOldLocation=pLocation;
				pLocation=newloc;
				pLocationTime=time;
				setDataChanged(DATA_POSITION);
			}
	}
	public Location getLocation(boolean current)
	{
		return (current?pLocation:pOldLocation);
	}
	public int getLocationTime()
	{
		return pLocationTime;
	}
	/**
	 * Converts to microdegrees, e.g. latitude 45.4642 becomes 45464200; needs a current location,
	 * as there is no null check.
	 */
	public GeoPoint getPoint()
	{
        return new GeoPoint((int) (pLocation.getLatitude()*1e6),(int) (pLocation.getLongitude()*1e6));
	}

	public boolean isChanged()
	{
		return pChangedData!=DATA_EMPTY;
	}
	public void clearDataChanged()
	{
		pChangedData=DATA_EMPTY;
	}
	public void setDataChanged(int type)
	{
		pChangedData|=type;		
	}
	public boolean getDataChanged(int type)
	{
		return (pChangedData&type)!=0;		
	}
	
	public boolean parseServerResponse()
	{
		return true;
	}
	
	/**
	 * With synt true only status and track are read, updating an existing friend; with synt false
	 * the id, name ("nome" + " " + "cognome") and icon id are also read and every change flag is
	 * raised.
	 */
	public void fromJson(JSONObject jfriend, boolean synt) throws JSONException
	{
		clearDataChanged();
		if(!synt)
		{
			pId=jfriend.getInt("id");
			pName=jfriend.getString("nome")+" "+jfriend.getString("cognome");
			pIconId=jfriend.getInt("logo_t");
		}
		setStatus(jfriend.getInt("status"));
		// A null "track" leaves the stored position untouched rather than clearing it.
		if(!jfriend.isNull("track"))
		{
			setLocation(jfriend.getJSONObject("track").getString("trkPosition"),jfriend.getInt("usrTrackTime"));
		}
		if(!synt)
		{
			setDataChanged(DATA_ALL);
		}
	}
}
