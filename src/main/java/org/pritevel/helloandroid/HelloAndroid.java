/*
 * Drives the app's main screen: it starts the long-running WalkingService, binds to it while the
 * screen is in the foreground, and refreshes the status icons, the friends list and the target POI
 * renderer from the service's state. Control arrives three ways: button and menu handlers, the
 * ServiceConnection callback that sets pServ, and two broadcast receivers that map action strings
 * to the update methods. pServ is null until binding completes, so most actions first go through
 * basicChecks or test pServ directly. onResume binds and registers the receivers and onPause
 * undoes both, so the two must stay paired. A recorded voice note returns through onActivityResult
 * and is sent as a multi-attachment e-mail through a chooser.
 */
package org.pritevel.helloandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.pritevel.helloandroid.friends.Friend;
import org.pritevel.helloandroid.friends.FriendsAdapter;
import org.pritevel.helloandroid.map.MyMapActivity;
import org.pritevel.helloandroid.messages.MessagesActivity;
import org.pritevel.helloandroid.pois.PoiRenderer;
import org.pritevel.helloandroid.pois.PoiViewActivity;
import org.pritevel.helloandroid.pois.PoisActivity;
import org.pritevel.helloandroid.service.WalkingService;

/**
 * Main activity: shows the status icons, the friends list and the target POI.
 */
public class HelloAndroid extends Activity {

	/**
	 * Menu items indexes. 
	 */
	public static final int MNU_EXIT = 0; 
	/**
	 * These values are both the item ids added in onCreateOptionsMenu and the switch cases in
	 * onMenuItemSelected, so each must stay distinct.
	 */
	public static final int MNU_PREFERENCES = 1;
	public static final int MNU_MAP = 2;
	public static final int MNU_MESSAGES = 3;
	public static final int MNU_TAGPOINT = 4;
	public static final int MNU_CAMTEST = 5;
	public static final int MNU_ACTIVITY = 6;
	public static final int MNU_SHOWDEBUG = 7;

	/**
	 * Android activity constants for invoking inter-activity calls.  
	 */
	private static final int ACTIVITY_RECORD_SOUND=1;

	/**
	 * Holds the last request number assigned 
	 */
	private int pCurrReqId = -1; 


	/**
	 * Indicate if network (GRPS o WiFi) is currently active  
	 */
	private boolean pIsNetActive = false;

	/**
	 * Reference to the ConnectionManager 
	 */
	private ConnectivityManager pConMan = null;

	/**
	 * Reference to the service interconnection.
	 */
	private WalkingService pServ = null;

	/**
	 * Reference to the UI renderer for the POI currently selected
	 */
	private PoiRenderer pUITargetPoi = null;
	
	/**
	 * Backs the friends ListView; it is created in onCreate only when the list view is found, and
	 * is then read by the long-click handler, the friend dialog and the location updates.
	 */
	private FriendsAdapter pFriendsModel; 

	/**
	 * Long click on friends list; pops up the friend actions dialog 
	 */
	private AdapterView.OnItemLongClickListener pFriendsLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			Log.d("walking",  "Long Clicked User " + id +" at position "+ position); 
			// The row is stored in the adapter before the dialog opens because the dialog's
			// handlers read it back through getSelected instead of receiving the position;
			// returning true consumes the long click.
			pFriendsModel.setSelected(position); 
			buildFriendDialog();
			return true;
		}
	};
	
	/**
	 * Handle calls to the service 
	 */
	private ServiceConnection pServiceConnection = new ServiceConnection() {
		// Runs once bindService from onResume completes; it is the only place pServ gets a
		// non-null value. It then pulls the current mail, target POI and friends state, since the
		// receivers were unregistered while paused and missed any broadcasts sent meanwhile.
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This the only use of service interface ...
			pServ = ((WalkingService.WalkingBinder)service).getService(); 
			// Now we have access to all services
			onMailStatusChanged();
			// Who is the target POI ?
			if (pServ.srvPois.getTargetPoi()==null) {
				// With no target, the travel icon shows off and the renderer is set to GONE, so it
				// takes no space in the layout.
				ImageView tname = (ImageView)findViewById(R.id.MainTravelStatus);
				tname.setImageResource(R.drawable.travel_off);
				pUITargetPoi.setVisibility(View.GONE);
			} else {
				ImageView tname = (ImageView)findViewById(R.id.MainTravelStatus);
				tname.setImageResource(R.drawable.travel_on);
				// The same refresh call, with the same prefix string, is used by the sensor and
				// location updates to redraw the target.
				pUITargetPoi.refresh(pServ.srvPois.getTargetPoi(), getResources().getString(R.string.MainTargetPrefix));
				pUITargetPoi.setVisibility(View.VISIBLE);
			}
			// Who are my friends?
			onFriendsUpdate(true);
			// Eveything is connected now.
			Log.d("walking", "HelloAndroid connected to service WalkingService");
		}
		// Android calls this when the connection to the bound service drops; clearing pServ sends
		// later handlers into their null checks.
		public void onServiceDisconnected(ComponentName name) {
			Log.d("walking", "HelloAndroid disconnetced from service WalkingService");
			pServ = null;  
		}
	};

	/**
	 * Receiver for Intent broadcast messages
	 */
	private BroadcastReceiver pIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// The action is compared against each known string in turn; a string only arrives here
			// if it matches one of the filters registered in onResume.
			String intentname = i.getAction();
			if (intentname.equals("org.pritevel.helloandroid.WA_FRIENDS_UPDATE")) 
				onFriendsUpdate(false); 
			if (intentname.equals("org.pritevel.helloandroid.WA_INTENT_MAIL_STATUS")) 
				onMailStatusChanged();
			if (intentname.equals("org.pritevel.helloandroid.WA_INTENT_LOCATION_ERROR")) 
				onLocationError(i.getStringExtra("message"));
			if (intentname.equals("org.pritevel.helloandroid.WA_INTENT_LOCATION_CHANGED")) 
				onLocationChanged();
			if (intentname.equals("org.pritevel.helloandroid.WA_INTENT_LOCATION_STATUS")) 
				onLocationStatusChanged();
			if (intentname.equals("org.pritevel.helloandroid.WA_CAMERA_PRESSED"))
				onCameraPressed(); 
			if (intentname.equals("org.pritevel.helloandroid.WA_LOGIN_KO")) 
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.AppLoginFailed), Toast.LENGTH_LONG).show();
			if (pCurrReqId != -1) { 
				if (intentname.equals("org.pritevel.helloandroid.WA_REQUEST_FAIL") && 
						( i.getIntExtra("Request", 0 )== pCurrReqId)) 
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.AppNetworkError), Toast.LENGTH_SHORT).show();
				pCurrReqId = -1;  // Ready for new commands
			}
		}
	};


	/**
	 * Second broadcast Intent receiver, dedicated to the high
	 * frequency orientation messages.     
	 */
	private BroadcastReceiver pIntentReceiver2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// Only the orientation action is registered for this receiver, so each intent costs
			// one comparison before onSensorChanged runs.
			String intentname = i.getAction();
			if (intentname.equals("org.pritevel.helloandroid.WA_INTENT_ORIENTATION_CHANGED")) 
				onSensorChanged();
		}
	};

	/**
	 * Create the activity when it is launched; this is the initial entry point. This means the service is not yet
	 * running, so we activate service too .
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("walking", "HelloAndroid is going onCreate");
		super.onCreate(savedInstanceState);
		// setContentView must run before any findViewById below, otherwise every lookup returns
		// null.
		setContentView(R.layout.main);

		// Assign the POI Renderer 
		this.pUITargetPoi = (PoiRenderer)findViewById(R.id.MainTargetRender);

		// Now start the main service; called also if already started.  
		Intent intent = new Intent(this, WalkingService.class);
		// startService keeps WalkingService running apart from the bindings made in onResume; the
		// Exit menu item is the path in this class that stops it.
		startService(intent);

		Button whatIsButton = (Button)findViewById(R.id.WhatIsButton);
		whatIsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When pServ is null the POI list is still requested, and basicChecks inside
				// onShowPoisActivity shows the network error toast; only a bound but logged-out
				// service answers with speech.
				if (pServ==null || pServ.srvServer.isLoggedIn()) {
					onShowPoisActivity();
				} else {
					// The spoken message is a fixed literal, not a resource string.
					pServ.srvTts.speak("Il server non \u00e8 connesso.");   // No localization here
				}
			}
		});
		
		// Set on regtime tracking status change 
		ImageButton tstatus = (ImageButton)findViewById(R.id.MainTrackStatus);
		// Each button is optional in the layout; when a view is missing, that action simply gets
		// no listener.
		if (tstatus != null) 
			tstatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When unbound, the tap is ignored without a toast; otherwise
					// actToggleTracking still runs its own basicChecks.
					if (pServ != null) 
						actToggleTracking(); 
				}
			});

		// Show map with current GPS position
		ImageButton gstatus = (ImageButton)findViewById(R.id.MainGpsStatus);
		if (gstatus != null)
			gstatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					actShowMapActivity(); 
				}
			});
			

		// Now Mails status
		ImageButton mstatus = (ImageButton)findViewById(R.id.MainMailStatus);
		if (mstatus != null) 
		{
			mstatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					actShowEmailActivity();
				}
			});
		}

		// Stop target travel
		ImageButton bstop = (ImageButton)findViewById(R.id.MainTravelStatus);
		if (bstop != null) {
			bstop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// MainTravelStatus is both the travel icon set when the service connects and
					// the button that clears the target.
					actChangeTravelStatus();
				}
			});
		}
		
		// Voice note
		ImageButton vnote = (ImageButton)findViewById(R.id.MainVocalNote);
		if (vnote != null) {
			vnote.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					actSendVocalNote();
				}
			});
		}

		
		// Navigator
		ImageButton navb = (ImageButton)findViewById(R.id.MainNavigator);
		if (navb != null) {
			navb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onNavigator(); 
				}
			});
		}
			
		// Bind default model adapter  + click 
		ListView lv = (ListView)findViewById(R.id.FriendsList);
		if (lv != null) {
			// The adapter receives both the activity and the list view it fills.
			pFriendsModel= new FriendsAdapter(this, lv); 
			lv.setOnItemLongClickListener(pFriendsLongClickListener); 
		}
		
		// Report network status on debug purposes
		initNet(); 
	}
	
	/**
	 * Activity goes to background: disconnect service and receivers
	 */
	@Override
	protected void onPause() {
		Log.d("walking", "HelloAndroid is going onPause");
		// unbindService and unregisterReceiver throw if there is no matching bind or register, so
		// these calls depend on onResume having run first. A single unregisterReceiver removes
		// every filter registered for that receiver.
		unbindService(pServiceConnection);            // Disconnect from Walking service
		unregisterReceiver(this.pIntentReceiver);     // Disconnect all broadcast intent receivers
		unregisterReceiver(this.pIntentReceiver2);   
		super.onPause();
	}

	/**
	 * Application back, rebind everything
	 */
	@Override
	protected void onResume() {
		Log.d("walking", "HelloAndroid is going onRseume");
		// Reconnect to service
		Intent intent = new Intent(this, WalkingService.class);        
		// BIND_AUTO_CREATE creates the service if it is not running; pServ is filled
		// asynchronously by the connection callback, so it can still be null right after onResume.
		bindService(intent, pServiceConnection, Context.BIND_AUTO_CREATE);
		// setup receiver for intents
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_LOGIN_OK"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_LOGIN_KO"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_FRIENDS_UPDATE"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_INTENT_MAIL_STATUS"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_INTENT_LOCATION_STATUS"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_INTENT_LOCATION_ERROR"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_INTENT_LOCATION_CHANGED"));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_CAMERA_PRESSED"));
		// Register alternate intent receiver for high frequence intents
		registerReceiver(pIntentReceiver2, new IntentFilter("org.pritevel.helloandroid.WA_INTENT_ORIENTATION_CHANGED"));
		super.onResume();
	}

	/**
	 * Build the menu. 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument sets display order, so Exit (0) appears before Preferences (1)
		// although it is added second, and the test, activity and debug items (97 to 99) sort
		// last.
		menu.add(Menu.NONE, MNU_PREFERENCES, 1, "Preferences").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MNU_EXIT, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);  
		menu.add(Menu.NONE, MNU_MAP, 2, "Mappa").setIcon(android.R.drawable.ic_menu_mapmode);  
		menu.add(Menu.NONE, MNU_MESSAGES, 3, "Posta").setIcon(android.R.drawable.ic_menu_today);
		menu.add(Menu.NONE, MNU_TAGPOINT, 4, "Marca con TAG").setIcon(android.R.drawable.ic_menu_compass);  
		menu.add(Menu.NONE, MNU_CAMTEST, 97, "Test").setIcon(android.R.drawable.ic_menu_camera);

		menu.add(Menu.NONE, MNU_ACTIVITY, 98, "Activity").setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MNU_SHOWDEBUG, 99, "Debug").setIcon(android.R.drawable.ic_menu_call);
		return true;
	}

	/**
	 * Called when a menu item is selected
	 */
	@Override
	public boolean onMenuItemSelected(int featuretype, MenuItem it) {
		// Exit, Preferences, Map and Messages return true; tag, test, activity and debug break out
		// to the final return false even though they were handled.
		switch (it.getItemId()) {
		case MNU_EXIT:
			// Leaving by any other path keeps the service running, since onCreate started it with
			// startService.
			stopService(new Intent(this, WalkingService.class));
			this.finish();
			return true; 
		case MNU_PREFERENCES:
			onShowPreferencesActivity();
			return true;
		case MNU_MAP: 
			// Passes -1 as SelectedFriend, whereas the friend dialog passes a list index.
			onShowMapActivity(-1);
			return true;
		case MNU_MESSAGES:
			onShowMessagesActivity(false, 0, null);
			return true;
		case MNU_TAGPOINT:
			onTagPoint();
			break;
		case MNU_ACTIVITY:
			// Opens the POI view for a fixed POI id rather than one the user picked.
			startActivity(new Intent().setClass(this, PoiViewActivity.class).putExtra("I_POIID", 66 )); 
			break;
		case MNU_CAMTEST:
			startActivity(new Intent().setClass(this, MakePoiActivity.class)); 
			break; 
		case MNU_SHOWDEBUG:
			startActivity(new Intent().setClass(this, DebugActivity.class));
			break;
		} 
		return false;
	}

	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    case ACTIVITY_RECORD_SOUND:
	    	// Recording cancelled: nothing to attach
	    	if (data == null) break;
	    	// Reached only when the recorder returned data; getDataString is the recording's URI.
	    	Log.d("walking", "TravellerNeeds.onActivityResult: attach: " + data.getDataString());
	    	// The body is built from the logged-in user's id and description, the stored
	    	// destination address and the service's last known location.
	    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
	    	String userid = String.valueOf(pServ.srvServer.getUserId());
	    	String usertext = pServ.srvServer.getUserDescr();
	    	String emaildest = p.getString(getString(R.string.PrefsEmailDestKey), getString(R.string.PrefsEmailDestDef));
	    	Location l = pServ.srvSensors.location;
	    	
	    	Log.d("walking", "TravellerNeeds.onActivityResult: Mail to " + emaildest );
	    	String mailtext = "Acoustic Mail from Laura Bianchi NO SPAM, NO VIRUS,"; 
	    	mailtext += "Visualizza il comunicato stampa al link seguente: http://www.vocalguide.example/?m=welcome&p=cstampa\n"; 
	    	mailtext += "Se hai ricevuto questo messaggio su un telefono Android, basta fare un click su Anteprima per ascoltare la mia e-mail vocale\n\n";
	    	mailtext += "Se sei al PC, basta un click su Download per ascoltare il messaggio con VLC (se non ce l\u2019hai, puoi installarlo da: http://www.softonic.it/s/vlc/italiano).\n\n";
	    	mailtext += "Anche tu puoi inviare e-mail vocali contemporaneamente a piu' Smartphone e/o PC e\nPUOI FARE MOLTE ALTRE COSE ANCORA.\nDownload WalkingAbout per Android a questo indirizzo.\nhttp://www.vocalguide.example/?m=welcome&p=android\n\n";
	    	mailtext += "-------------------------------------\n\n";
	    	mailtext += "Id: " + userid + "\n"; 
	    	mailtext += "Nome utente: " + usertext + "\n";
	    	mailtext += "Coordinate: \n"; 
	    	// Without a location the coordinates header is still written but left empty; with
	    	// latitude 45.0 and longitude 9.0 the body gets a map link with ll=45.0,9.0, then one
	    	// latitude line and one longitude line.
	    	if (l!=null) {
	    		mailtext +=  "http://maps.google.it/?ie=UTF8&hq=&ll="+  	l.getLatitude() +"," + 
	    				l.getLongitude() + "&spn=0.008243,0.021136&t=h&z=16\n";
	    		mailtext += "Latiudine: " 	+ l.getLatitude() + "\n";
	    		mailtext += "Longitudine: " + l.getLongitude() + "\n";
	    	} 
	    	// Two attachments are sent: a fixed file path on external storage and the recording
	    	// URI, each parsed into a Uri in the loop below.
	    	ArrayList<Uri> uris = new ArrayList<Uri>();
	    	List<String> files = new ArrayList<String>();

	    	files.add("file:///sdcard/walkingabout/vocalnote.pdf"); 
	    	files.add(data.getDataString()); 

	    	// ACTION_SEND_MULTIPLE with an EXTRA_STREAM list lets the chosen mail app attach both
	    	// files; createChooser asks the user which app to use each time.
	    	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
	    	sendIntent.setType("plain/text");
	    	sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emaildest});
	    	sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nota vocale da " + usertext);
	    	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailtext);

	    	for (String file : files) { uris.add(Uri.parse(file)); }
	    	sendIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
	    	startActivity(Intent.createChooser(sendIntent, "Email file"));
	    	
	    	break;
	    }
	}

	/**
	 * Verify service/network status for all activities
	 */
	private boolean basicChecks(boolean location) {
		// Checks run in a fixed order and report only the first failure: unbound service, then not
		// logged in, then no location fix only if the caller asks for one. For example, logged in
		// without a GPS fix, basicChecks(false) returns true, while basicChecks(true) shows the
		// GPS toast and returns false.
		boolean ok = true;
		if (pServ==null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.AppNetworkError), Toast.LENGTH_SHORT).show();
			ok = false;
		} else  if (! pServ.srvServer.isLoggedIn() ) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.AppLoginFailed), Toast.LENGTH_SHORT).show();
			ok = false;
		} else if ( ! pServ.srvSensors.isLocationAvailable() && location ) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.AppGpsMissing), Toast.LENGTH_SHORT).show();
			ok = false;
		}
		return ok; 
	}

	/**
	 * Show messages activity
	 */
	private void onShowMessagesActivity(boolean autoedit, int destid, String destname) {
		// With autoedit the messages screen also gets the recipient's id and name; without it only
		// the screen opens.
		if (basicChecks(false)) {
			Intent i = new Intent().setClass(this, MessagesActivity.class);
			if (autoedit) {
				i.putExtra("Autoedit", true); 
				i.putExtra("DestId", destid); 
				i.putExtra("DestName", destname);
			}
			startActivity(i);
		}
	}

	/**
	 * Show POIs activity selecting "nearest" to walker position
	 */
	private void onShowPoisActivity() {
		if (basicChecks(true)) {
			// SearchType tells PoisActivity which search to run; here it is the INTENT_WHATIS
			// search.
			Intent i = new Intent().putExtra("SearchType", PoisActivity.INTENT_WHATIS).setClass(this, PoisActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Show Google Navigator  
	 */
	private void onNavigator() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q"));
		startActivity(i);
	}

	/**
	 * Show application preferences activity
	 */
	private void onShowPreferencesActivity() {
		Intent i =  new Intent().setClass(this, Preferences.class);
		startActivity(i);
	}

	/**
	 * Show google map
	 */
	private void onShowMapActivity(int friend) {
		if (basicChecks(true)) {
			Intent i = new Intent().setClass(this,MyMapActivity.class).putExtra("SelectedFriend", friend);
			startActivity(i);
		}
	}

	/**
	 * Tag the current POI 
	 */
	private void onTagPoint() {
		// basicChecks(true) has confirmed service, login and a location fix before the packet is
		// sent; the toast appears only when sendUdpPacket returns true.
		if (basicChecks(true)) 
		{
			// Here we are logged in for sure!
			if (pServ.sendUdpPacket("TG")) 
				Toast.makeText(getApplicationContext(), R.string.MainPointTagged, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Check network devices for their status  
	 */
	private void initNet() {
		// Logs every network the ConnectivityManager reports and writes a summary into the
		// NetworkActive view; pIsNetActive becomes true if at least one network is available and
		// is not reset here, so it reflects the state seen at creation.
		pConMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] ni = pConMan.getAllNetworkInfo();
		if ( ni != null) {
			Log.d("initNet", "Info items: " + ni.length); 
			String text = "Stato rete: "; 
			for (int i=0; i< ni.length; i++) {
				Log.d("initNet", ni[i].toString()); 
				if (ni[i].isAvailable()) {
					pIsNetActive = true;
					// The text grows by one entry per available network, so two available networks
					// give two entries, each followed by its type name.
					text += " Rete attiva " + ni[i].getTypeName(); 
				}
			}
			if ( ! pIsNetActive )
				text += "Rete non disponibile";
			TextView tv = (TextView)findViewById(R.id.NetworkActive); 
			if (tv != null) tv.setText(text);
		} else {
			Log.d("initNet", "Non network info aviable"); 
		}
	}
	/**
	 * Pop up a menu with action for the selected friend 
	 */
	private void buildFriendDialog() {
		// Rows come from the FriendsActions string array, and the clicked position (which) selects
		// the case below, so the array order must match cases 0 to 3.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple,getResources().getStringArray(R.array.FriendsActions)); 
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Friend action");
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				// The adapter item at the selected row is cast to a friend id. It is turned into
				// that friend's index in the service's list for the map, or into the Friend object
				// for messaging.
				case 0: onShowMapActivity(pServ.getFriends().findIndexById((Integer)pFriendsModel.getItem(pFriendsModel.getSelected()))); 
				break; 
				case 1: Friend f = pServ.getFriends().findById((Integer)pFriendsModel.getItem(pFriendsModel.getSelected())); 
						onShowMessagesActivity(true, f.getId(), f.getName()); 
						break; 
				// Choices 2 and 3 close the dialog without any action.
				case 2: 
						break; 
				case 3: break; 
				}
			} 
		});
		// The listener is empty; the dialog dismisses itself when Close is pressed.
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			} 
		}
				);
		alert.show();		
	}

	public void onTimerTimeout() {
	}

	/**
	 * Receive updated friends list from the service. 
	 */
	public void onFriendsUpdate(boolean force) {
		// Rebuilds only when the service reports a change or the caller forces it. Broadcasts pass
		// false, so an update with no change is skipped, while the first refresh after binding
		// passes true.
		if ( (pServ!=null) && ((pServ.getFriends().isChanged()) || force) )
		{
			pFriendsModel.setMyLocation(pServ.srvSensors.location); 
			pFriendsModel.setFriendsList(pServ.getFriends()); 
			pFriendsModel.notifyDataSetChanged();  
		}
	}


	private void onSensorChanged() {   // All got from service
		// Sets the target's reference from the latest location and orientation before reading
		// getBearingFromRef and redrawing, because both read the reference just set.
		if ( (pServ!=null) && (pServ.srvPois.getTargetPoi()!=null) )  {
			pServ.srvPois.getTargetPoi().setReference( pServ.srvSensors.location, pServ.srvSensors.orientation  );
			pServ.srvSensors.setVibrateOnAzimuth(true, pServ.srvPois.getTargetPoi().getBearingFromRef() );
			pUITargetPoi.refresh(pServ.srvPois.getTargetPoi(),  getResources().getString(R.string.MainTargetPrefix));
		}
	}

	private void onLocationError(String message) {
		// Every location error is reported with the same travel-disabled message.
		Toast.makeText(getApplicationContext(), R.string.MainTravelDisabled, Toast.LENGTH_SHORT).show();
	}

	private void onLocationChanged() { 
		// Does the same target update as onSensorChanged, then hands the new location to the
		// friends adapter and redraws it without checking isChanged, and finally updates the GPS
		// icon.
		if (pServ==null) return;
		if (pServ.srvPois.getTargetPoi()!=null) {
			pServ.srvPois.getTargetPoi().setReference( pServ.srvSensors.location, pServ.srvSensors.orientation  );
			pServ.srvSensors.setVibrateOnAzimuth(true, pServ.srvPois.getTargetPoi().getBearingFromRef() );
			pUITargetPoi.refresh(pServ.srvPois.getTargetPoi(),  getResources().getString(R.string.MainTargetPrefix));
		}
		pFriendsModel.setMyLocation(pServ.srvSensors.location); 
		pFriendsModel.notifyDataSetChanged(); 
		onLocationStatusChanged();
	}

	private void onLocationStatusChanged() {
		// The GPS icon simply mirrors isLocationAvailable on each call.
		if (pServ!=null)
			if (pServ.srvSensors.isLocationAvailable()) {
				ImageButton gstatus = (ImageButton)findViewById(R.id.MainGpsStatus);
				gstatus.setImageResource(R.drawable.gps_on);
			} else {
				ImageButton gstatus = (ImageButton)findViewById(R.id.MainGpsStatus);
				gstatus.setImageResource(R.drawable.gps_off);
			}
	}

	private void onMailStatusChanged() {
		if (pServ==null) return;
		// Zero unread gives the off icon; for example, 3 unread gives the on icon plus a toast,
		// which repeats on every call with unread mail, including each reconnection in
		// onServiceConnected.
		int ur = pServ.srvMails.getList().getStatusUnreaded(); 
		if (ur== 0) {
			((ImageButton) findViewById(R.id.MainMailStatus)).setImageResource(R.drawable.email_off);
		} else {  
			((ImageButton) findViewById(R.id.MainMailStatus)).setImageResource(R.drawable.email_on);
			
			Toast.makeText(getApplicationContext(), R.string.MainMailUnread, Toast.LENGTH_SHORT).show();
		}
	}   

	/**
	 * Playing with camera key 
	 */
	private void onCameraPressed() {
		// The camera key opens the same POI list as the WhatIs button, behind the same location
		// check.
		this.onShowPoisActivity(); 
	}

	/**
	 * Toggle the tracking mode on/off
	 */
	private void actToggleTracking() {
		if (basicChecks(true)) 
		{
			// status holds the mode before the toggle, so each choice below describes the new
			// state: if tracking was on (true), it is now off, giving the track_off icon and the
			// disabled message, both shown and spoken.
			boolean status =  pServ.getTrackingMode(); 
			pServ.setTrackingMode( ! status );
			// Update icon 
			ImageButton b = (ImageButton)findViewById(R.id.MainTrackStatus);
			b.setImageResource( status ? R.drawable.track_off : R.drawable.track_on );
			Toast.makeText(getApplicationContext(), 
					status ? R.string.MainTrackDisabled : R.string.MainTrackEnabled, Toast.LENGTH_SHORT).show();
			pServ.srvTts.speak(getResources().getString(
					status ? R.string.MainTrackDisabled : R.string.MainTrackEnabled));
		}
	}

	/**
	 * Show the e-mail activity
	 */
	private void actShowEmailActivity() {
		// Opens the messages screen without a recipient and, unlike the map, does not require a
		// location fix.
		if (basicChecks(false)) {
			startActivity(new Intent().setClass(this, MessagesActivity.class));
		}
	}

	/**
	 * Show the interactive map activity 
	 */
	private void actShowMapActivity() {
		if (basicChecks(true)) {
			// Starts the map without a SelectedFriend extra, unlike the menu path, which passes
			// -1.
			startActivity(new Intent().setClass(this, MyMapActivity.class));
		}
	}
	/**
	 * Ends travel toward the target: it clears the target POI in the service, stops the azimuth
	 * vibration and hides the renderer, all behind the full location check.
	 */
	private void actChangeTravelStatus() {
		if (basicChecks(true)) {
			pServ.srvPois.setTargetPoi(null);
			pServ.srvSensors.setVibrateOnAzimuth(false, 0.0f);
			pUITargetPoi.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), R.string.MainTravelDisabled, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Launch the Android voice tape  
	 */
	void actSendVocalNote() {
		// Before to start, verify if e-mail destination is configured
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this); 
		// Reads the destination from the default shared preferences, falling back to a resource
		// default. An empty value stops here with a toast, so the recorder is never launched
		// without an address. Otherwise the recording comes back to onActivityResult under
		// ACTIVITY_RECORD_SOUND.
		String emaildest = p.getString(getString(R.string.PrefsEmailDestKey), getString(R.string.PrefsEmailDestDef)); 
		if (emaildest.length()== 0) {
			Toast.makeText(getApplicationContext(), R.string.MainNoNoteMail, Toast.LENGTH_SHORT).show();
		} else { 
			Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
			startActivityForResult(intent, ACTIVITY_RECORD_SOUND); 
		}
	}

}
