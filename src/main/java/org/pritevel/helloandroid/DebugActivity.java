package org.pritevel.helloandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import org.pritevel.helloandroid.service.SrvMails;
import org.pritevel.helloandroid.service.SrvSensors;
import org.pritevel.helloandroid.service.WalkingService;

/**
 * Debug screen that reads the bound WalkingService directly, so every refresh needs pServ to be
 * non-null.
 */
public class DebugActivity extends Activity  {

	private int pLocCounter  = 0;
	private int pOriCounter  = 0;
	private WalkingService pServ = null;
	
	private ServiceConnection pServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	        pServ = ((WalkingService.WalkingBinder)service).getService();
	        // Fills the views once on connect, since broadcasts that arrive before binding are
	        // ignored by the receiver.
	        onLocationChanged();
	        onMailStatusChanged();
	        Log.d(Costants.APP_LOG_NAME, "DebugActivity connected to service WalkingService");
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        // Because it is running in our same process, we should never
	        // see this happen.
	    	Log.d(Costants.APP_LOG_NAME, "DebugActivity disconnetced from service WalkingService");
	        pServ = null;
	    }
	};

	private BroadcastReceiver pIntentReceiver = new BroadcastReceiver()  {	
		public void onReceive(Context ctx, Intent t) {
			String str = t.getAction();
			if (pServ==null) return;   // not bound yet: the connection shows it all
			if  ( str.equals(SrvMails.INTENT_STATUS_UPDATE) ) onMailStatusChanged();
			if  ( str.equals(SrvSensors.INTENT_LOCATION_CHANGED) ) onLocationChanged();
			// A status change refreshes the same views as a new location.
			if  ( str.equals(SrvSensors.INTENT_LOCATION_STATUS) ) onLocationChanged();
			if  ( str.equals(SrvSensors.INTENT_ORIENTATION_CHANGED) ) onOrientationChanged();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(Costants.APP_LOG_NAME, "DebugActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug);
	}
	
	//--------------------------------------------------------------------------
		// :: On pause
		//--------------------------------------------------------------------------
		@Override 
		protected void onPause () {
			Log.d(Costants.APP_LOG_NAME, "DebugActivity.onPause");
			// Mirrors onResume, which registers and binds again on every resume, so each pause
			// must undo both to keep them balanced.
			unregisterReceiver(pIntentReceiver);
			unbindService(pServiceConnection);
			super.onPause();
		}

		//--------------------------------------------------------------------------
		// :: On resume 
		//--------------------------------------------------------------------------
		@Override
		protected void onResume() {
			Log.d(Costants.APP_LOG_NAME, "DebugActivity.onRseume");
			bindService(new Intent(this, WalkingService.class), pServiceConnection, Context.BIND_AUTO_CREATE);
			// -------- register intents
			registerReceiver( pIntentReceiver, new IntentFilter(SrvMails.INTENT_STATUS_UPDATE) );
			registerReceiver( pIntentReceiver, new IntentFilter(SrvSensors.INTENT_LOCATION_CHANGED) );
			registerReceiver( pIntentReceiver, new IntentFilter(SrvSensors.INTENT_LOCATION_STATUS) );
			registerReceiver( pIntentReceiver, new IntentFilter(SrvSensors.INTENT_ORIENTATION_CHANGED) );
			super.onResume();
		}

		private void onOrientationChanged() {
			// Counts broadcasts received, not distinct readings.
			pOriCounter++;
			TextView tv = (TextView) findViewById(R.id.DebugOrientation);
			String txt = "";
			// Null until the service has a first orientation reading.
			Orientation o = pServ.srvSensors.orientation;
			if (o==null) {
				txt = "is null";
			} else {
				txt=	"Az:"+o.getAzimuth()+
						" Pi:"+o.getPitch()+
						" Ro:"+o.getRoll()+
						" Cn:"+pOriCounter;
			}
			tv.setText(txt);
			
		}
		
		
		private void onLocationChanged() {
			// ----------------------- status
			TextView tv;
			String txt;
			txt = "Gps status: ";
			tv = (TextView) findViewById(R.id.DebugGpsStatus);
			// Values other than the three LocationProvider constants show "Errore interno".
			switch (pServ.srvSensors.locationStatus) {
				case LocationProvider.OUT_OF_SERVICE : txt += "Non disponibile"; break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE : txt += "Temporaneamete non disponibile"; break;
				case LocationProvider.AVAILABLE : txt += "Disponibile"; break;
				default: txt += "Errore interno";
			}
			tv.setText( txt );
			// ----------------------- coods
			txt = "Location: ";
			// Also counts refreshes from status broadcasts and from the connect call, not only new
			// fixes.
			pLocCounter++;
			tv = (TextView) findViewById(R.id.DebugGpsCoords);
			Location loc = pServ.srvSensors.location;
			if (loc==null) {
				txt += "is null!";
			}else{
				// Longitude comes before latitude.
				txt += Costants.round6(loc.getLongitude())+","
					+  Costants.round6(loc.getLatitude())+","
					+  pServ.srvSensors.velocity+","
					+  pLocCounter;
			}
			tv.setText( txt );
		}
		
		private void onMailStatusChanged() {
			TextView tv;
			String txt;
			tv = (TextView) findViewById(R.id.DebugMailStatus);
			txt = "Mail status: Unread:"+pServ.srvMails.getList().getStatusUnreaded();
			tv.setText( txt );
		}
		
}
