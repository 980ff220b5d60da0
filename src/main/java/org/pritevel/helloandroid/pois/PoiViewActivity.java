/*
 * Shows the full details of one point of interest in two tabs, attributes and descriptions,
 * fetched through the bound WalkingService. onCreate reads the point's id from the intent, and
 * onResume registers a broadcast receiver and binds the service. The connection callback starts a
 * request and stores its id in pCurrReq. The receiver fills the tabs on an update broadcast or
 * shows an error on a matching failure, and onPause undoes both registrations. pCurrReq survives
 * recreation through the saved state.
 */
package org.pritevel.helloandroid.pois;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;
import java.util.Set;

import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.service.WalkingService;

public class PoiViewActivity extends TabActivity
{
	public static final String INTENT_POIID = "I_POIID"; 
	public static final String BUNDLE_CURRREQ = "B_CURRREQ";
	int pPoiId=0;
	boolean pIsLoading = false;
	/**
	 * A value of -1 means no request is pending. Any other value is the id returned by
	 * requestFullPOI.
	 */
	int pCurrReq = -1;  
	private BroadcastReceiver pIntentReceiver  = new BroadcastReceiver()
	{
		//riceve i broadcast inviati dal servizio
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d("walking", "PoiViewActivity received intent " + intent.getAction());
			// An update broadcast is accepted whatever request produced it. A failure only counts
			// when its Request extra equals pCurrReq.
			if (action.equals("org.pritevel.helloandroid.WA_INTENT_FULLPOI_UPDATE")) { pCurrReq = -1; onPoiLoaded(); }
			if (action.equals("org.pritevel.helloandroid.WA_REQUEST_FAIL") && (intent.getIntExtra("Request", 0) == pCurrReq))
			{
				pCurrReq = -1;
				setLoadingStatus(false, "Errore ricezione dati!");				
			}
			
		}
	};
	private WalkingService pServ = null;
	private ServiceConnection pServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			pServ = ((WalkingService.WalkingBinder) service).getService();
			// Each bind, which onResume repeats, starts a fresh request for the stored id.
			onLoadPoi(pPoiId);
		}
		public void onServiceDisconnected(ComponentName className)
		{
			pServ = null;
		}
	};
	private ProgressDialog pProgressDialog = null;
	
	protected void onCreate(android.os.Bundle b)
	{
		super.onCreate(b);
		
		setContentView(R.layout.poiview);
		TabHost th = getTabHost();
		//TODO: va cambiato il TAB Test!
		th.addTab(th.newTabSpec("tab_test1").setIndicator("Attributi").setContent(R.id.PoiViewTab1));
		th.addTab(th.newTabSpec("tab_test2").setIndicator("Descrizione").setContent(R.id.PoiViewTab2));
		th.setCurrentTab(0);
		
		//legge l'id del poi richiesto
		if (getIntent().getExtras() != null)
		{
			Bundle b1 = getIntent().getExtras();
			if (b1.containsKey(INTENT_POIID))
			{
				// Without this extra, pPoiId stays 0 and that id is requested.
				pPoiId = b1.getInt(INTENT_POIID);
			}
		}
	}
	protected void onRestoreInstanceState(android.os.Bundle b)
	{
		pCurrReq = b.getInt(BUNDLE_CURRREQ);
		// A request still pending before recreation reopens the progress dialog, and its result
		// arrives through the receiver registered in onResume.
		if (pCurrReq != -1) setLoadingStatus(true, null);
		super.onRestoreInstanceState(b);
	}
	
	protected void onResume()
	{
		Log.d("walking", "PoiViewActivity is going onRseume");
		//Register IntentReceiver x FULLPOI_UPDATE e REQUEST_FAIL
		IntentFilter myFilter = new IntentFilter ("org.pritevel.helloandroid.WA_INTENT_FULLPOI_UPDATE"); 
		// The same receiver is registered for both actions, so the single unregisterReceiver call
		// in onPause removes both.
		registerReceiver (pIntentReceiver, myFilter );
		myFilter = new IntentFilter ("org.pritevel.helloandroid.WA_REQUEST_FAIL"); 
		registerReceiver (pIntentReceiver, myFilter );
		//bind al servizio
		Intent appo = new Intent(this, WalkingService.class);
		bindService(appo,pServiceConnection, Context.BIND_AUTO_CREATE);
		super.onResume();
	}
	
	protected void onSaveInstanceState(android.os.Bundle b)
	{
		b.putInt(BUNDLE_CURRREQ, pCurrReq);
		super.onSaveInstanceState(b);
	}
	
	protected void onPause()
	{
		Log.d("walking", "PoiViewActivity is going onPause");
		//release del servizio
		unbindService(pServiceConnection);
		//stop dell'IntentReceiver
		unregisterReceiver(pIntentReceiver);
		super.onPause();
	}
	
	//richiede al servizio i dati completi del poi
	private void onLoadPoi(int poiid)
	{
		clearViews();
		setLoadingStatus(true, null);
		pCurrReq = pServ.srvPois.requestFullPOI(poiid); 
	}
	
	private void onPoiLoaded()
	{
		Poi poi = pServ.srvPois.getFullPoi();
		if (poi != null)
		{
			this.setTitle(poi.getTitle());
			//attributi
			String text = "Lat:" + poi.getLocation().getLatitude() + " Lon:" + poi.getLocation().getLongitude() + "\n";
			Set<String> keys = poi.getAttributes().keySet();
			Collection<String> vals = poi.getAttributes().values();
			
			// Each line pairs the i-th key with the i-th value of the same map, so key x with
			// value y gives "x: y".
			for (int i = 0 ; i < poi.getAttributes().size() ; i++)
				text += keys.toArray()[i] + ": " + vals.toArray()[i] + "\n";   
				
			TextView tv = (TextView) findViewById(R.id.PoiViewTab1);
			if (tv != null) tv.setText(text);
			//descrizioni
			text = "";
			text += poi.getShortDescr() + "\n";
			// The HTML is parsed and then turned back into plain text by the string concatenation.
			text += Html.fromHtml(poi.getDescription()) + "\n";					
				
			TextView tv1 = (TextView) findViewById(R.id.PoiViewTab2);
			if (tv1 != null) tv1.setText(text);
			
			//TODO: controllare chiusura dialog
			setLoadingStatus(false, null);	
		}
	}
	
	private void setLoadingStatus(boolean status, String result)
	{
		if (status == true)
		{
			pIsLoading = true;
			// The dialog is created only once, and further true calls while it exists just set the
			// flag.
			if (pProgressDialog == null)
				pProgressDialog = ProgressDialog.show(this,    "" , "Loading. Please wait...", true);
		}
		else
		{
			pIsLoading = false;			
			if (result != null) Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show(); 
			if (pProgressDialog != null)
			{
				pProgressDialog.dismiss();
				pProgressDialog = null;
			}
		}
	}
	
	private void clearViews()
	{
		TextView tv = (TextView) findViewById(R.id.PoiViewTab1);
		// Only the attributes tab is emptied here.
		tv.setText("");
	}

}
