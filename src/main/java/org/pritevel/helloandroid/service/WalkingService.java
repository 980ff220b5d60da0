/*
 * Runs as a bound Android service that drives periodic communication with a remote server. A
 * handler re-posts a task every 2 seconds. Each tick sends UDP tracking packets through a
 * WalkingClient and queues HTTP requests on srvServer, each gated by the loop timeout from shared
 * preferences. It then drains srvServer's failed and processed queues and dispatches each JSON
 * response by request group to the helper modules or the friends list. Preference changes and
 * connectivity broadcasts update shared fields (server address, timeout, network flag) that the
 * tick reads, so onCreate must set these up before the first tick.
 */
package org.pritevel.helloandroid.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.friends.Friend;
import org.pritevel.helloandroid.friends.FriendsList;

public class WalkingService extends Service {

	/**
	 * Group and type codes compared with req.getGroup() and req.getType() during dispatch;
	 * REQTYP_FR_IMAGE shares value 2 with REQTYP_FSTATUS, but it is only used with
	 * REQGRP_WARESOURCES, which is routed away before the type switch.
	 */
	public static final int REQGRP_WASITECOMM = 1;
	public static final int REQGRP_WARESOURCES = 2;
	public static final int REQTYP_USERLOGIN = 1;
	public static final int REQTYP_FSTATUS = 2;
	public static final int REQTYP_SEARCHPOI = 3;
	public static final int REQTYP_FR_IMAGE = 2;
	
	/**
	 * Each helper module gets this service at construction; onCreate, initPreferences and the tick
	 * call into them, so they exist before onCreate runs.
	 */
	public SrvServer srvServer = new SrvServer(this);
	public SrvSensors srvSensors = new SrvSensors(this);
	public SrvAutoPois srvAutoPois = new SrvAutoPois(this);
	public SrvMails srvMails = new SrvMails(this);
	public SrvTts srvTts = new SrvTts(this);
	public SrvPois srvPois = new SrvPois(this);
	/**
	 * Assigned in onCreate; the connectivity receiver and onDestroy dereference it.
	 */
	Notify pNotify = null;
	private FriendsList pFriends = new FriendsList();
	
	private SharedPreferences pPreferences = null;
	/**
	 * Both values go into the client header; the PIN stays empty until a tick finds the server
	 * logged in and copies the user id.
	 */
	private String pServerAddr = "";
	private String pUserPIN = "";
	
	/**
	 * Milliseconds between UDP tracking sends and between HTTP batches; preferences store seconds,
	 * so "60" becomes 60000.
	 */
	private int pLoopTimeout = 60000;
	private boolean pNetworkPresent = false;
	/**
	 * Epoch-millisecond stamps of the last UDP send and last HTTP batch; starting at 0 means the
	 * first tick with all conditions met sends at once.
	 */
	private Long	pLastLocationData = 0l;
	private Long	pLastHttpRequest = 0l;
	/**
	 * Raised per HTTP batch and reset after reaching 5, so values run 1,2,3,4,5,0,1... and the
	 * status request at value 1 goes out on every fifth batch.
	 */
	private int	pTimerCounter = 0;
	private Handler pTimerHandler = new Handler();
	/**
	 * Number of bound clients; HTTP batches are only queued while it is above zero.
	 */
	private int	pCountBinder = 0;
	private final IBinder pBinder = new WalkingBinder();

    public static final String INTENT_REQUEST_FAIL = "org.pritevel.helloandroid.WA_REQUEST_FAIL";
	
	/**
	 * A missing EXTRA_NO_CONNECTIVITY counts as connected; the flag is pushed to srvServer and the
	 * notification. Other actions are only logged.
	 */
	private BroadcastReceiver pIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.d("walking","WalkingService received intent: "+intent.getAction());
			
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				pNetworkPresent = !(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
				srvServer.setIsNetworkAvailable(pNetworkPresent);
				pNotify.notifyStatusChange(Notify.STS_NETWORK_AVAILABLE, pNetworkPresent);
			}
		}
	};
	
	/**
	 * Forwards every preference change with its key; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener pSharedPrefsListener
		= new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
			Log.d("walking","Walkingabout shared prefs changed "+key);
			onSharedPrefsChange(sharedPreferences, key);
			
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		InitExternalStorage();
		
		// The first tick runs 2 seconds later, after the preferences, notifier and client below
		// are set up.
		pTimerHandler.postDelayed(pTimerUpdateTask, 2000L);
		
		initPreferences();
		pPreferences.registerOnSharedPreferenceChangeListener(pSharedPrefsListener);

		srvSensors.onCreate();
		
		pNotify  = new Notify(this, (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE));
		pNotify.notifyStatusChange();
		
		// pServerAddr, loaded by initPreferences above, goes into the header; a SocketException is
		// swallowed and leaves pWalkingClient unassigned.
		try {
			pWalkingClient = new WalkingClient();
			pWalkingClient.SetHeaderSection(pServerAddr, pUserPIN);
		} catch (SocketException e) {}

		registerReceiver(pIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_INTENT_BUBBLE_OUT"));

		srvServer.startThread();	
		
		Log.d("walking","End of WalkingService.onCreate");
	}
	
	/**
	 * First run is detected by the sentinel default "XXX"; defaults for this service and each
	 * helper are then written in one commit before everything is read back. Example: W_LoopTimeout
	 * "60" gives pLoopTimeout 60000, and a non-numeric value keeps the previous figure.
	 */
	public void initPreferences() {
		pPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (pPreferences.getString("W_ServerAddr", "XXX")=="XXX") {
			SharedPreferences.Editor ed = pPreferences.edit();
			ed.putString("W_ServerAddr", "203.0.113.10");
			ed.putString("W_LoopTimeout", "60");
			srvServer.initPreferences(ed);
			srvAutoPois.initPreferences(ed);
			srvTts.initPreferences(ed);
			ed.commit();
		}
		pServerAddr = pPreferences.getString("W_ServerAddr", "203.0.113.10");
		try {
			pLoopTimeout = Integer.parseInt(pPreferences.getString("W_LoopTimeout", "60"))*1000;
		} catch (NumberFormatException e) {}
		
		srvServer.fromPreferences(pPreferences, null);
		srvAutoPois.fromPreferences(pPreferences, null);
		srvTts.fromPreferences(pPreferences, null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		// Each bind raises the count that gates HTTP batches; all clients get the same binder.
		pCountBinder++;
		Log.d("walking","WalkingService onBind - binded "+pCountBinder+" times");
		return pBinder;
	}

	public boolean onUnbind(Intent intent) {
		
		pCountBinder--;
		Log.d("walking","WalkingService onUnbind - binded "+pCountBinder+" times");
		// Returning true makes later binds arrive through onRebind, which raises the count as
		// well.
		return true;
	}

	public void onRebind(Intent intent) {
		
		pCountBinder++;
		Log.d("walking","WalkingService onRebind - binded "+pCountBinder+" times");
        super.onRebind(intent);
	}

	/**
	 * Hands a bound client this service instance so it can call its public methods.
	 */
	public class WalkingBinder extends Binder {
		public WalkingService getService() { return WalkingService.this; }
	}

	@Override
	public void onDestroy() {
		Log.d("walking","WalkingService.onDestroy");
		// The tick is removed first so no tick runs against the server thread, client or notifier
		// stopped below.
		pTimerHandler.removeCallbacks(pTimerUpdateTask);
		pPreferences.unregisterOnSharedPreferenceChangeListener(pSharedPrefsListener);
		srvSensors.onDestroy();
		unregisterReceiver(pIntentReceiver);
		srvServer.stopThread();
		pWalkingClient.ThreadStop();
		pNotify.onDestroy();
		super.onDestroy();
	}
	
	// trigger preference
	private void onSharedPrefsChange(SharedPreferences sp, String key) {
		
		// Only the keys named here are acted on; an address change rebuilds the client header at
		// once, while credential, speech and auto-POI keys are passed to the owning helper with
		// the key.
		if ("W_ServerAddr".equals(key)) {
			pServerAddr = sp.getString(key, "");
			pWalkingClient.SetHeaderSection(pServerAddr, pUserPIN);
		}
		
		if ("W_LoopTimeout".equals(key)) {
			try {
				// Same seconds-to-milliseconds conversion as initPreferences; a bad value keeps
				// the previous timeout.
				pLoopTimeout = Integer.parseInt(sp.getString("W_LoopTimeout", "60"))*1000;
			} catch (NumberFormatException e) {}
		}
		
		if (key.equals("W_UserName")
				|| key.equals("W_UserPass")) {
			srvServer.fromPreferences(sp, key);
		}
			
		if (key.equals("W_WantTTS")) {
			srvTts.fromPreferences(sp, key);
		}
		
		if (key.equals("W_AutoPoiDistance")
				|| key.equals("W_AutoPoiEnabled")) {
			srvAutoPois.fromPreferences(sp, key);
		}
		
	}
	
	// ---------------------------------------------------------------------------------------------
	// Main event :
	// called every 2 seconds
	// sends UDP tracking data and HTTP requests based on loop timeout, then processes responses
	// ---------------------------------------------------------------------------------------------
	public void onTimerTimeout() {

		// One timestamp serves both interval checks in this tick.
		Long time = System.currentTimeMillis();
		
		// Runs until a login supplies the user id; after that the PIN is set and the header keeps
		// it.
		if (pUserPIN=="" && srvServer.isLoggedIn()) {
			pUserPIN = srvServer.getUserPid();
			pWalkingClient.SetHeaderSection(pServerAddr, pUserPIN);
		}
		
		// UDP Client update
		if (time-pLastLocationData > pLoopTimeout && srvSensors.isLocationAvailable() && pNetworkPresent) {
			
			// Stamped before sending, whatever SendPacket does, so the next TR waits a full
			// pLoopTimeout.
			pLastLocationData = time;
			
			if (srvSensors.location!=null) Log.d("walking","WalkingService "+srvSensors.location.toString());
			// Location and orientation are copied only when present; the TR packet goes out either
			// way.
			if (srvSensors.location!=null) pWalkingClient.SetGpsSection(srvSensors.location);
			if (srvSensors.orientation!=null) pWalkingClient.SetSensorsSection(srvSensors.orientation);
			pWalkingClient.SendPacket("TR");
		}
		
		// Http client update
		if (time-pLastHttpRequest > pLoopTimeout && pNetworkPresent && pCountBinder>0 && srvServer.isLoggedIn()) {
			
			// Also needs a bound client and a login; with pLoopTimeout 60000 and a 2 second tick,
			// a batch goes out on the first tick more than 60 s after the last.
			pLastHttpRequest = time;
			pTimerCounter++;
			
			if (srvAutoPois.isEnabled() && srvAutoPois.isFirstTime()) srvAutoPois.sendRequest();
			
			// every fifth loop: update server status
			if (pTimerCounter==1) srvMails.sendStatusRequest();			
			
			// every loop: update friends
			requestUpdateFriends();			
			
			if (pTimerCounter >= 5) pTimerCounter = 0;
			
		}
		
		// Failed requests are drained before responses, each clearing helper state and
		// broadcasting its id.
		while (srvServer.failedRequestsSize()>0) {
			MyHttpRequest req = srvServer.popFailedRequest();
			onRequestFailed(req);
		}
		// process response queue
		while (srvServer.processedReqestsSize()>0) {
			MyHttpRequest req = srvServer.popProcessedRequest();
			// resource requests carry images, not JSON
			if (req.getGroup()==REQGRP_WARESOURCES) {
				parseImageResponse(req);
				continue;
			} 
			// A null JSON body counts as a failure.
			JSONObject json = req.getJson();
			if (json==null) {
				Log.d("walking", "onTimerTimeout: Null JSON Response");
				onRequestFailed(req);
			} else
				try {
					// Only status OK is dispatched; the "module" object carries the payload the
					// helpers parse.
					if (json.getString("status").equals("OK")){
						boolean res = true;
						// Only the POI branch can set res to false; other groups count as handled,
						// and a default-group type other than REQTYP_FSTATUS is ignored.
						switch (req.getGroup()) {
						case SrvMails.REQGRP_MAILS:
							srvMails.parseResponse(req.getType(), json.getJSONObject("module"));
							break;
						case SrvPois.REQGRP_POI:
							res = srvPois.parseResponse(req.getType(), json.getJSONObject("module"), req.getId());
							break;
						case SrvAutoPois.REQGRP_AUTOPOIS:
							srvAutoPois.parseResponse(json.getJSONObject("module"));
							break;
						default:
							switch (req.getType()) {
							case REQTYP_FSTATUS:
								parseFriendsResponse(json);
								break;
							}
							break;
						}
						if (!res) onRequestFailed(req);
					} else {
						// Any other status fails this request, and the break leaves the loop, so
						// remaining processed responses wait for the next tick.
						onRequestFailed(req);
						Log.d("walking","onTimerTimeout: User logged out");
						break;
					}
				} catch (JSONException e) {
					// A missing "status" or "module" key lands here and counts as a failure.
					Log.d("walking","onTimerTimeout Json exception "+e.getMessage());
					onRequestFailed(req);
				}
		}
		
	}
	
	// a failed request no longer keeps its list loading
	private void onRequestFailed(MyHttpRequest req) {
		// POI and mail helpers clear state for the request type; every failed request, whatever
		// its group, broadcasts INTENT_REQUEST_FAIL with its id in the "Request" extra.
		if (req.getGroup()==SrvPois.REQGRP_POI) srvPois.responseFailed(req.getType());
		if (req.getGroup()==SrvMails.REQGRP_MAILS) srvMails.responseFailed(req.getType());
		sendBroadcast(new Intent(INTENT_REQUEST_FAIL)
			.putExtra("Request", req.getId()));
	}
	
	public boolean isNetworkPresent() {
		return pNetworkPresent;
	}
	
	// ---------------------------------------------------------------------------------------------
	// friends handling
	// ---------------------------------------------------------------------------------------------
	public FriendsList getFriends() {
		return pFriends;
	}
	
	public int getTotalFriends() {
		return pFriends.size();
	}
	
	// ---------------------------------------------------------------------------------------------
	// Walking client
	// ---------------------------------------------------------------------------------------------
	private WalkingClient pWalkingClient;
	
	public int getClientRx() {
		// These read straight from the client, so they need onCreate to have built it.
		return pWalkingClient.GetRxCounter();
	}
	
	public int getClientTx() {
		return pWalkingClient.GetTxCounter();
	}
	
	public int getClientTo() {
		return pWalkingClient.GetTimeouts();
	}
	
	// ---------------------------------------------------------------------------------------------
	// http requests
	// ---------------------------------------------------------------------------------------------
	public void sendRequest(MyHttpRequest request) {
		// Queued at high priority like friends updates, while friend images use the low-priority
		// queue.
		srvServer.appendHiRequest(request);
	}

	public void requestFriendImage(int imageid, int friendid) {
		// The image id becomes the call argument; the friend id travels in the ID parameter so
		// parseImageResponse can find the friend when the bitmap arrives.
		MyHttpRequest req = new MyHttpRequest(REQTYP_FR_IMAGE, REQGRP_WARESOURCES);
		req.setCallParameters(Integer.toString(imageid), "");
		req.getParameters().putInt("Type", 1);
		req.getParameters().putInt("ID", friendid);
		srvServer.appendLoRequest(req);
	}

	public void requestUpdateFriends() {
		Log.d("walking","WalkingService.requestUpdateFriends");
		MyHttpRequest req = new MyHttpRequest(REQTYP_FSTATUS, REQGRP_WASITECOMM);
		// An empty list asks for my_friends; once friends are known, my_friends_synt is used
		// instead.
		req.setCallParameters("geolocalize", pFriends.size()==0?"my_friends":"my_friends_synt");
		srvServer.appendHiRequest(req);
	}
	
	/**
	 * Merges the module into the friends list and broadcasts WA_FRIENDS_UPDATE when any item
	 * changed. When every friend changed, the count is spoken; each changed friend whose status
	 * changed to something other than offline is announced, with the status value used as an index
	 * into the SpeakFriendStatus array.
	 */
	private void parseFriendsResponse(JSONObject json){
		Log.d("walking","WalkingService.parseFriendsResponse");
		try {
			pFriends.parseServerResponse(json.getJSONObject("module"));

			Log.d("walking","parseFriendsResponse F:"+pFriends.size()+" C:"+pFriends.getChangedItems().size());
			
			if (pFriends.getChangedItems().size()>0) {
				
				sendBroadcast(new Intent("org.pritevel.helloandroid.WA_FRIENDS_UPDATE"));
				
				if (pFriends.getChangedItems().size() == pFriends.size()) {
					srvTts.speak("Sono presenti "+pFriends.size()+" contatti");
				}
				for (int i=0; i<pFriends.getChangedItems().size(); i++) {
					Friend f = pFriends.findById(pFriends.getChangedItems().get(i));
					if (f.getDataChanged(Friend.DATA_STATUS) && f.getStatus(true)!=Friend.STATUS_OFFLINE) {
						// speak
						String[] transl = getResources().getStringArray(R.array.SpeakFriendStatus);
						srvTts.speak(f.getName()+" è "+transl[f.getStatus(true)]);
					}
				}
			}
		
			// get new artwork
			for (int i=0; i<pFriends.size(); i++) {
				// Each friend without a pending icon request gets one and is flagged, so later
				// updates don't ask again; a null bitmap in parseImageResponse clears the flag so
				// the next update retries.
				if (!pFriends.get(i).getIconReq()) {
					requestFriendImage(pFriends.get(i).getIconId(), pFriends.get(i).getId());
					pFriends.get(i).setIconReq(true);
				}
			}
		} catch (JSONException e) {
			Log.d("walking","parseFriendsResponse json exception "+e.getMessage());
		}
	}
	
	private void parseImageResponse(MyHttpRequest req) {
		// The friend is found by the ID parameter set in requestFriendImage; when none matches,
		// the response is dropped.
		Bitmap bitmap = req.getBitmap();
		int frid = req.getParameters().getInt("ID", -1);
		Friend friend = pFriends.findById(frid);
		if (friend!=null)
			if (bitmap==null) friend.setIconReq(false);
				else {
					pFriends.findById(frid).setIcon(bitmap);
					sendBroadcast(new Intent("org.pritevel.helloandroid.WA_FRIENDS_UPDATE"));
				}
	}
	
	public void onRequestCall() {
		// Sends an RC packet at once, outside the timer's interval and without the location checks
		// sendUdpPacket makes.
		pWalkingClient.SendPacket("RC");
	}
	
	public boolean getTrackingMode() {
		return pWalkingClient.GetEnabled();
	}

	public void setTrackingMode(boolean enabled) {
		pWalkingClient.SetEnabled(enabled);
	}

	// ---------------------------------------------------------------------------------------------
	// immediate UDP packet
	// ---------------------------------------------------------------------------------------------
	public boolean sendUdpPacket(String type) {
		boolean sent = false;
		if (srvSensors.isLocationAvailable() && pNetworkPresent) { 
			pLastLocationData = System.currentTimeMillis();
			if (srvSensors.location!=null) pWalkingClient.SetGpsSection(srvSensors.location);
			if (srvSensors.orientation!=null) pWalkingClient.SetSensorsSection(srvSensors.orientation);
			pWalkingClient.SendPacket(type);
			sent=true;
		}
		return sent;
	}
	
	/**
	 * Re-posts itself after each tick, so ticks are 2 seconds apart plus the tick's own run time;
	 * onDestroy removes it.
	 */
	private Runnable pTimerUpdateTask = new Runnable() {
		@Override
		public void run() {
			onTimerTimeout();
			pTimerHandler.postDelayed(this, 2000L); // time before next timeout
		}
	};	

	// ---------------------------------------------------------------------------------------------
	// external storage
	// ---------------------------------------------------------------------------------------------

    public static File getExternalStorage() {
    	// Builds the app folder path without creating it and returns null when storage is not
    	// mounted; InitExternalStorage creates the same path.
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		File dir = Environment.getExternalStorageDirectory();
    		dir = new File(dir, "/Android/org.pritevel.helloandroid");
    		return dir;
    	}
    	return null;
	}
    
	private void InitExternalStorage() {
    	// Creates the Android folder, then the app folder inside it, one level per mkdir; nothing
    	// happens when storage is not mounted.
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		File dir = Environment.getExternalStorageDirectory();
    		dir = new File(dir, "/Android");
    		if (! dir.exists()) dir.mkdir();
    		dir = new File(dir, "/org.pritevel.helloandroid");
    		if (! dir.exists()) dir.mkdir();
    	}
    }
}
