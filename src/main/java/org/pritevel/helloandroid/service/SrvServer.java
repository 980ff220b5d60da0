package org.pritevel.helloandroid.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker thread that first logs in, then executes queued HTTP requests, high priority before low.
 * Results go to the OK or KO lists, which callers poll.
 */
public class SrvServer implements Runnable {
	public static final String PREFS_USERNAME="W_UserName";
	public static final String PREFS_USERPASS="W_UserPass";

	public static final int REQGRP_SERVERCOM=0x10;
	
	public static final int REQTYP_USERLOGIN = 1;

	public static final String INTENT_LOGINOK="org.pritevel.helloandroid.WA_LOGIN_OK";
	public static final String INTENT_LOGINKO="org.pritevel.helloandroid.WA_LOGIN_KO";
	
	private WalkingService pServ = null;

	public Thread pThread = null;

	/**
	 * pRequestMaxId is shared by both queues, so ids are unique across them and rise in submission
	 * order.
	 */
	private int pRequestCurId=0;
	private int pRequestMaxId=0;

	
	private DefaultHttpClient pClient = null;
	private List<MyHttpRequest> pHiRequests = new ArrayList<MyHttpRequest>();
	private List<MyHttpRequest> pLoRequests = new ArrayList<MyHttpRequest>();
	/**
	 * These two are synchronized lists because the worker adds while other threads pop. The two
	 * queues are guarded by this object's monitor instead.
	 */
	private List<MyHttpRequest> pOKRequests = Collections.synchronizedList(new ArrayList<MyHttpRequest>());
	private List<MyHttpRequest> pKORequests = Collections.synchronizedList(new ArrayList<MyHttpRequest>());

	private HttpGet  pGetReq = null;
	private HttpPost pPostReq = null;
	private HttpEntity pEntity = null;

	// user-related stuff
	private int pUserId = -1;
	private String pUserName = "";
	private String pUserPass = "";
	private String pUserPid = "";
	private String pUserDescr = "";

	// network management
	private boolean pIsNetworkAvailable = false;



	/*--------------------------------------------------------------------------------
	 * Service management and setup (thread or resource)
	 *--------------------------------------------------------------------------------*/
	public SrvServer(WalkingService service) {
		super();
		pClient = new DefaultHttpClient();
		pServ=service;
		pThread = new Thread(this);
	}

	public void startThread() {
		pThread.start();
	}

	public void stopThread() {
		Log.d("walking", "SrvServer.stopThread: interrupting...");
		pThread.interrupt();
		try {
			Log.d("walking", "SrvServer.stopThread: join...");
			pThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("walking", "SrvServer.stopThread: terminated");
	}

	public void setIsNetworkAvailable(boolean val) {
		pIsNetworkAvailable= val;
	}

	/*--------------------------------------------------------------------------------
	 * Interface
	 *--------------------------------------------------------------------------------*/
	public boolean isLoggedIn() {
		// User ids 0 and 1 count as not logged in, and parseLoginRequest maps them to -1.
		return pUserId>=2;
	}

	public boolean isLoginRequried() {
		return pUserId<2;
	}


	// add a request
	public synchronized int appendHiRequest(MyHttpRequest req) {
		req.setId(pRequestMaxId);
		pRequestMaxId++;
		pHiRequests.add(req);
		// Wakes the worker from getRequest or from any of the timed waits in run.
		notify();
		return req.getId();
	}
	public synchronized int appendLoRequest(MyHttpRequest req) {
		req.setId(pRequestMaxId);
		pRequestMaxId++;
		pLoRequests.add(req);
		notify();
		return req.getId();
	}

	// get the next request in the queues, or wait for one if they are empty
	public synchronized MyHttpRequest getRequest() throws InterruptedException {
		MyHttpRequest req = null;
		if (pHiRequests.size()>0) {
			// get head with ordered high priority
			req = pHiRequests.remove(0);
		} else if (pLoRequests.size()>0) {
			// get head with ordered low priority
			req = pLoRequests.remove(0);
		} else {
			Log.d("walking", "SrvServer.getRequest Queue is empty.");
			wait();
		}
		return req;
	}

	public String getUserPid() {
		return pUserPid;
	}

	public String getUserDescr() {
		return pUserDescr;
	}

	public int getUserId() {
		return pUserId;
	}

	public int getCurrentRequestId() {
		return pRequestCurId;
	}

	public int processedReqestsSize() {
		return pOKRequests.size();
	}
	public MyHttpRequest popProcessedRequest() {
		// Throws IndexOutOfBoundsException when the list is empty, so check processedReqestsSize
		// first.
		return pOKRequests.remove(0);
	}
	public MyHttpRequest popProcessedRequest(int reqid) {
		// find id in the list
		int r=-1;
		// Ids are unique, so at most one entry matches. null means the request is not there,
		// either still pending or failed.
		for (int i=0; i<pOKRequests.size(); i++) {
			if (pOKRequests.get(i).getId()==reqid)
				r = i;
		}
		return r<0 ? null : pOKRequests.remove(r);
	}
	public int failedRequestsSize() {
		return pKORequests.size();
	}
	public MyHttpRequest popFailedRequest() {
		return pKORequests.remove(0);
	}


	/*--------------------------------------------------------------------------------
	 * Preferences!
	 *--------------------------------------------------------------------------------*/
	public void initPreferences(SharedPreferences.Editor prefsedit) {
		// default account
		prefsedit.putString(PREFS_USERNAME,  "walker@mail.example");
		// fromPreferences reads these with "" as default. An empty user name makes run skip login
		// attempts altogether.
		prefsedit.putString(PREFS_USERPASS, "YOUR_PASSWORD");
	}

	public void fromPreferences(SharedPreferences prefs, String key) {
		Log.d("walking", "SrvServer::fromPreferences "+(key!=null ? key:"all"));
		// A null key reloads both values.
		if (key==null || key.equals(PREFS_USERNAME))
			pUserName = prefs.getString(PREFS_USERNAME, "");
		if (key==null || key.equals(PREFS_USERPASS))
			pUserPass = prefs.getString(PREFS_USERPASS, "");
		// no need to summon a retry - we will retry by ourselves if timer has
		// passed, e.g. Not Logged In.
		Log.d("walking", "SrvServer::fromPreferences Got user:"+pUserName);
	}
	
	/*--------------------------------------------------------------------------------
	 * Implementation
	 *--------------------------------------------------------------------------------*/

	// NOTE: this will run in the caller's thread or in another thread

	private void parseLoginRequest(MyHttpRequest req) {
		// Success needs status "OK" and a userid above 1. Pin and description keep earlier values
		// when the reply omits them.
		pUserId = -1;     // by default login fails...
		Log.d("walking", "SrvServer.sendLoginRequest");
		JSONObject json = req.getJson();
		if (json!=null) {
			try {
				// {"status":"OK","module":{"userpin":"00000","usertxt":"Visitatore","userid":6}}
				if (json.getString("status").equals("OK")) {
					pUserId = json.getJSONObject("module").getInt("userid");
					Log.d("walking", "SrvServer.sendLoginRequest UserId "+pUserId);
					if (pUserId<=1)
						pUserId=-1;
					else {
						if (!json.getJSONObject("module").isNull("userpin")) {
							pUserPid =  json.getJSONObject("module").getString("userpin");
							Log.d("walking", "SrvServer.sendLoginRequest Pin "+pUserPid);
						}
						if (!json.getJSONObject("module").isNull("usertxt")) {
							pUserDescr = json.getJSONObject("module").getString("usertxt");
							Log.d("walking", "WaServer.parseLoginRequest Name "+pUserDescr);
						}
						pServ.pNotify.notifyStatusChange(Notify.STS_USER_LOGGED_IN, true);
						pServ.srvTts.speak("Registrazione effettuata.");
						// raise intent login ok
						pServ.sendBroadcast(new Intent(INTENT_LOGINOK));
					}
				}
			} catch (JSONException e) {
				Log.d("walking", "SrvServer.sendLoginRequest Json ex "+e.getMessage());
			}
			// raise intent login failed
			if (pUserId==-1) {
				pServ.sendBroadcast(new Intent(INTENT_LOGINKO));
				Log.d("walking", "SrvServer.sendLoginRequest login failed");
			}
		}
	}


	// NOTE: this will run in the caller's thread or in another thread
	private void sendLoginRequest() {
		Log.d("walking", "SrvServer.sendLoginRequest");

		MyHttpRequest req = new MyHttpRequest(REQTYP_USERLOGIN, REQGRP_SERVERCOM);
		req.setCallParameters("userlogin", "login");
		req.setAction("login");
		// Credentials are URL-encoded so that '&' or '=' inside them cannot split the parameters.
		req.setExtra("username="+Uri.encode(pUserName)+
				"&password="+Uri.encode(pUserPass));

		// send & execute login
		execThreadRequest(req);
		parseLoginRequest(req);
	}

	

	// NOTE: this will run in the caller's thread or in another thread
	private boolean execThreadRequest(MyHttpRequest req) {
		boolean res=false;
		HttpResponse response = null;
		try {
			// set the right URI according to request group
			String uri;
			// Only REQGRP_WARESOURCES uses getUri2. Every other group, including REQGRP_SERVERCOM,
			// uses getUri.
			switch(req.getGroup()) {
			case WalkingService.REQGRP_WARESOURCES:
				uri = req.getUri2();
				break;
			default:
				uri = req.getUri();
				break;
			}
			// set request type according to request method
			switch(req.getMethod()) {
			case MyHttpRequest.METHOD_GET:
				pGetReq = new HttpGet(uri);
				response = pClient.execute(pGetReq);
				break;
			case MyHttpRequest.METHOD_POST:
				pPostReq = new HttpPost(uri);
				pPostReq.setEntity(new UrlEncodedFormEntity(req.getPostEntity()));
				response = pClient.execute(pPostReq);
				break;
			default:
				break;
			}

			// true only when an entity arrived. Protocol and IO exceptions are only logged,
			// leaving the request without an error text. IllegalArgumentException (for example a
			// bad URI) records its message.
			pEntity = response.getEntity();
			if (pEntity==null) {
				req.SetError("Null entity recived");
			} else {
				req.setEntity(pEntity);
				res=true;
			}
		} catch (ClientProtocolException e) {
			Log.d("walking", e.getMessage());
		} catch (IOException e) {
			Log.d("walking", e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("walking", e.getMessage());
			req.SetError(e.getMessage());
		}
		return res;
	}



	// NOTE: this will run in a separate thread
	public void run() {
		boolean threadrunning = true;

		// Exits on the interrupt flag or on an InterruptedException from any wait.
		while(!pThread.isInterrupted() && threadrunning) {

			// if we aren't connected there is no point to do anyting
			if (!pIsNetworkAvailable)
				try {
					// setIsNetworkAvailable does not notify, so a change is noticed within 5 s or
					// on the next appended request.
					synchronized(this) { wait(5*1000); }
				} catch (InterruptedException e) {
					threadrunning = false;
					Log.d("walking", "SrvServer.run interrupted "+e.getMessage());
				}
			else
				try {
					// if not logged in try yet...
					if (isLoginRequried()) {
						// Reset on every pass so that the check after the login attempt sees only
						// this attempt's result.
						pUserId=-1;
						if (pUserName.length()>0) {
							// send request
							sendLoginRequest();
							// Waits 5 s before the next login try. An appended request's notify
							// cuts this short.
							if (pUserId==-1) {
								// retry the login after a while in case the server was down
								synchronized(this) { wait(5*1000); }
							}
						}
					} else {

						// pick request and process it
						MyHttpRequest req = getRequest();
						if (req!=null) {
							Log.d("walking", "SrvServer.run a new request is present");
							pRequestCurId=req.getId();
							if (execThreadRequest(req)) {						
								// add
								pOKRequests.add(req);
							} else {
								// keep the failed request
								pKORequests.add(req);								
							}
						}
						// woken up without a request: wait a bit
						else
							synchronized(this) { wait(1*1000); }
					}
				} catch (InterruptedException e) {
					threadrunning = false;
					Log.d("walking", "SrvServer.run interrupted "+e.getMessage());
				}
		}
		Log.d("walking", "SrvServer.run thread exiting");
	}

}
