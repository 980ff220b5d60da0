/*
 * Keeps the service's single status-bar notification up to date from a bit mask of status flags.
 * Callers set or clear one flag at a time, and each change rebuilds the icon and text by priority:
 * logged in, then GPS, then plain running. The Notification object is created once and reused, and
 * it is always posted under NOT_SERVICE_RUNNING, so each update replaces the previous one.
 */
package org.pritevel.helloandroid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.pritevel.helloandroid.HelloAndroid;
import org.pritevel.helloandroid.R;

public class Notify
{
	public static final int NOT_SERVICE_RUNNING=1;
	
	/**
	 * STS_SERVICE_RUNNING is 0, so setting or clearing it leaves pStatus unchanged. The other
	 * flags are distinct bits that can be combined.
	 */
	public static final int STS_SERVICE_RUNNING=0;
	public static final int STS_GPS_AVAILABLE=1;
	public static final int STS_NETWORK_AVAILABLE=2;
	public static final int STS_USER_LOGGED_IN=4;

	private int pStatus=0;
	
	WalkingService pService=null;
	NotificationManager pManager=null;
	Notification pNotification=null;
	
	public Notify(WalkingService service, NotificationManager manager)
	{
		pService = service;
		pManager = manager;
	}
	public void onDestroy()
	{
		pManager.cancelAll();
	}
	/**
	 * Example: status 0, set GPS (1) gives 1; set logged in (4) gives 5; clear GPS gives 4. A
	 * refresh follows every call.
	 */
	public void notifyStatusChange(int flag, boolean set)
	{
		if (set)
			pStatus |= flag;
			else
				pStatus &= (~flag);  
		
		notifyStatusChange();
	}
	public void notifyStatusChange()
	{
		String message;
		int icon;
		
		if ((pStatus & STS_USER_LOGGED_IN) != 0)
		{
			icon = R.drawable.icona_wa_1;
			message = pService.getResources().getString(R.string.StatusBarLogged); 
		}
		else if ((pStatus & STS_GPS_AVAILABLE) != 0)
		{
			icon = R.drawable.icona_wa_2;
			message = pService.getResources().getString(R.string.StatusBarWithGps); 
		}
		else
		{
			icon = R.drawable.icona_wa_3;
			message = pService.getResources().getString(R.string.StatusBarRunning);
		}
		// The raw mask is shown after the text, e.g. " (5)".
		message += " ("+pStatus+")";
		
   		PendingIntent contentIntent=null;
    	// The first call creates the notification with an intent that opens HelloAndroid. Later
    	// calls reuse that intent and change only the icon and text.
    	if (pNotification != null)
    	{
    		contentIntent = pNotification.contentIntent;
    	}
    	else
    	{
    		pNotification = new Notification(icon,null,System.currentTimeMillis());
    	    Intent notificationIntent = new Intent(pService, HelloAndroid.class);
    	    contentIntent = PendingIntent.getActivity(pService, 0, notificationIntent, 0);
    	}
   		
    	pNotification.icon = icon;
    	pNotification.setLatestEventInfo(pService.getApplicationContext(), "WA", message, contentIntent);
    	pManager.notify(NOT_SERVICE_RUNNING, pNotification);

	}
}
