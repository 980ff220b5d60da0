/*
 * Shows a searchable list of points of interest held by the bound WalkingService, sorted against
 * the user's current location and orientation. onResume registers the update and failure broadcast
 * receivers and binds the service. onServiceConnected then either submits a new search or redraws
 * the list the service already holds. A search shows a progress dialog, sends the request through
 * srvPois and keeps its id; an update broadcast re-sorts the list, speaks nearby POIs by direction
 * and redraws it, while a failure broadcast with the matching id ends loading with a toast. A
 * one-second Handler timer re-sorts the shown list and ends a load that runs past 20 seconds, and
 * a long click opens a dialog of actions for the pressed POI.
 */
package org.pritevel.helloandroid.pois;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Collections;

import org.pritevel.helloandroid.Costants;
import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.map.MyMapActivity;
import org.pritevel.helloandroid.service.WalkingService;

//--------------------------------------------------------------
// Poi Activity object
//
//--------------------------------------------------------------
public class PoisActivity extends Activity {
  /**
   * Key of the Intent extra that onCreate reads into pSearchType; the INTENT_* constants are its
   * values.
   */
  public static final String   INTENT_KEY = "SearchType";
  public static final int      INTENT_NONE = 0;
  public static final int      INTENT_WHATIS = 1;
  public static final int      INTENT_WHEREIS = 2;

  /**
   * Keys of the Bundle written in onSaveInstanceState and read back in onRestoreInstanceState.
   */
  public static final String BUNDLE_STOPPED = "B_STOPPED";
  public static final String BUNDLE_SEARCH_KEY = "B_SEARCH_KEY";
  public static final String BUNDLE_SEARCH_DIST = "B_SEARCH_DIST";

  /**
   * Period of the refresh timer in milliseconds; the 20-second loading timeout is only checked on
   * these ticks, so it ends up to one period late.
   */
  private static final int   UPDATE_TIME_MS       = 1000;

  /**
   * Filled in onCreate from the INTENT_KEY extra.
   */
  private int                pSearchType          = 0;                             // What search action
                                                            // is requested
  private int []             pDistances           = null;  // Search distances

  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; the search button and the
   * timer check it for null before using the service.
   */
  private WalkingService        pServ                = null;                          // The WalkingService Object
  private PoiAdapter             pPoiAdapter          = null;                          // ArrayAdapter

  /**
   * True from setLoadingStatus(true) to setLoadingStatus(false); the start time feeds the timeout
   * in onTimerTimeout, and the request id is the value sendRequest returned, reset to -1 once the
   * request is answered.
   */
  private boolean             pIsLoading           = false;                         // Is list in
                                                            // loading status
  private long               pLoadingStartTime    = 0;                             // When request
                                                            // was made
  private int                pLoadingRequestId    = -1;                            // Loading
                                                            // request ID

  private ListView           pListFrame           = null;                          // List Frame
                                                            // Object
  private ImageView          pLoadingFrame        = null;                          // Searching
                                                            // frame
  private EditText           pSearchKey           = null;                          // Search Key
  /**
   * Its selected position indexes pDistances, so position i sends pDistances[i] as the search
   * distance.
   */
  private Spinner            pSearchDist          = null;                          // Search Max
                                                            // distance
  private ProgressDialog     pProgressDialog      = null;                          // Progress
                                                            // dialog on
                                                            // loading

  private boolean            pOldStateStopped     = true;

  //--------------------------------------------------------------
  // List long click listener
  //--------------------------------------------------------------
  private AdapterView.OnItemLongClickListener pPoisLongClickListener = new AdapterView.OnItemLongClickListener() {
    // Stores the pressed position in the adapter because the dialog's actions receive no position
    // and read it back through getSelected; returning true consumes the long click.
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      Log.d("walking", "MyPoisActivity: Long Clicked User " + id + " at position " + position);
      pPoiAdapter.setSelected(position);
      buildPoiChoices();
      return true;
    }
  };
  //--------------------------------------------------------------
  //
  // Intents receiver
  //
  // Dispatch local intents received by the application
  //
  //--------------------------------------------------------------
  private BroadcastReceiver          pIntentReceiver = new BroadcastReceiver() {

    @Override
                                                 public void onReceive(Context context, Intent intent) {
                                                   String action = intent.getAction();
                                                   Log.d("walking", "MyPoisActivity received intent " + intent.getAction());

                                                   // Any update broadcast is taken as the answer to the
                                                   // pending request, without comparing ids.
                                                   if (action.equals("org.pritevel.helloandroid.WA_POIS_UPDATE")) {
                                                     pLoadingRequestId = -1;
                                                     onPoisRefresh();
                                                   }

                                                   // Gesting a failed request
                                                   if (action.equals("org.pritevel.helloandroid.WA_REQUEST_FAIL")) {
                                                     // Failures of other requests are ignored; only a
                                                     // "Request" extra equal to the stored id ends
                                                     // loading, and a missing extra reads as 0.
                                                     if (intent.getIntExtra("Request", 0) != pLoadingRequestId)
                                                       return;
                                                     pLoadingRequestId = -1;
                                                     setLoadingStatus(false, "Errore ricezione dati!");
                                                   }
                                                 }
                                               };
  //--------------------------------------------------------------
  //
  // Define the Service connection
  //
  //--------------------------------------------------------------
  private ServiceConnection          pServiceConnection = new ServiceConnection() {
    @Override
                                                 public void onServiceConnected(ComponentName name, IBinder service) {
                                                   pServ = ((WalkingService.WalkingBinder) service).getService();

                                                   // pOldStateStopped is false after a fresh onCreate,
                                                   // so binding in onResume submits a new search; after
                                                   // a restore it is true, and the service's list is
                                                   // reused, showing the progress dialog if it is still
                                                   // loading and drawing it otherwise.
                                                   if (!pOldStateStopped) {
                                                     // Execute a new search only if old
                                                     // stuff is invalidated
                                                     onSubmitSearch();
                                                   } else {
                                                     // Just draw list
                                                     setLoadingStatus(pServ.srvPois.getList().isLoading(), null);
                                                     if (!pServ.srvPois.getList().isLoading())
                                                       onPoiListDraw();
                                                   }

                                                   Log.d("walking", "PoisActivity connected to service WalkingService");
                                                 }

                                                 @Override
                                                 public void onServiceDisconnected(ComponentName name) {
                                                   Log.d("walking", "PoisActivity disconnetced from service WalkingService");
                                                   // With pServ null, the timer skips its refresh and
                                                   // the search button does nothing until the service
                                                   // binds again.
                                                   pServ = null;
                                                 }
                                               };
  private Handler                    pTimerHandler   = null;
  /**
   * Reposts itself after each onTimerTimeout call, giving one tick per UPDATE_TIME_MS until
   * onDestroy removes it.
   */
  private Runnable                   pTimerUpdateTask = new Runnable() {
                                                 public void run() {
                                                   onTimerTimeout();
                                                   pTimerHandler.postDelayed(this, UPDATE_TIME_MS);
                                                 }
                                               };

  //--------------------------------------------------------------
  //	Called when activity is created
  //--------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pois);

    // Marks a fresh start so the first service connection searches; onRestoreInstanceState runs
    // after onCreate and can overwrite it.
    pOldStateStopped = false;

    pSearchKey = (EditText) findViewById(R.id.PoisSearchKey);
    pSearchDist = (Spinner) findViewById(R.id.PoisMaxDistance);
    pDistances = getResources().getIntArray(R.array.PoisDistancesValues);

    // The extra is removed once read, so later reads of the same intent no longer find it.
    pSearchType = getIntent().getExtras().getInt(INTENT_KEY);
    getIntent().removeExtra(INTENT_KEY);

    Log.d("walking", "MyPoisActivity.onCreate intent " + pSearchType);

    pLoadingFrame = (ImageView) findViewById(R.id.PoisLoading);
    pLoadingFrame.setImageDrawable(getResources().getDrawable(android.R.drawable.star_on));
    pListFrame = (ListView) findViewById(R.id.PoisListView);
    // The adapter only gets the list view here; the POI data reaches it later through setPoisList.
    pPoiAdapter = new PoiAdapter(this, pListFrame);
    pListFrame.setOnItemLongClickListener(pPoisLongClickListener);

    // Search button
    Button b = (Button) findViewById(R.id.PoiWhatIsButton);
    // Clicks are ignored until the service is bound and srvServer reports a login.
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (pServ == null || !pServ.srvServer.isLoggedIn())
          return;
        onSubmitSearch();
      }
    });
    // Only on a fresh start does the spinner take the position whose value equals the
    // "W_SearchDistance" preference; on restore the saved position is applied instead. For
    // example, a preference of "500" with pDistances {100, 500, 1000} stops the loop at i = 1; a
    // value not in the array leaves i equal to the length and the selection unchanged.
    if (savedInstanceState == null) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

      String val = sharedPref.getString("W_SearchDistance", "0");
      Log.d("walking", "Preferences " + val);
      int i;
      for (i = 0; i < pDistances.length; i++)
        if (Integer.parseInt(val) == pDistances[i])
          break;

      if (i < pDistances.length)
        pSearchDist.setSelection(i);
    }

    // The timer starts once per creation, and its first tick runs one period later.
    pTimerHandler = new Handler();
    pTimerHandler.postDelayed(pTimerUpdateTask, UPDATE_TIME_MS);
  }

  //--------------------------------------------------------------
  //	Called when activity becomes in background
  //--------------------------------------------------------------
  @Override
  protected void onPause() {
    Log.d("walking", "MyPoisActivity is going onPause");

    // Pairs with onResume, so the service and the broadcasts are used only while the activity is
    // in front.
    unbindService(pServiceConnection);
    unregisterReceiver(pIntentReceiver);
    super.onPause();
  }

  //--------------------------------------------------------------
  //	Called when activity becomes in front
  //--------------------------------------------------------------
  @Override
  protected void onResume() {
    Log.d("walking", "MyPoisActivity is going onRseume");

    // Register a local intents receiver
    registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_POIS_UPDATE"));
    // The same receiver is registered a second time, with a filter for the failure action.
    registerReceiver(pIntentReceiver, new IntentFilter("org.pritevel.helloandroid.WA_REQUEST_FAIL"));

    // Bind the service
    bindService(new Intent(this, WalkingService.class), pServiceConnection, Context.BIND_AUTO_CREATE);

    super.onResume();
  }

  //--------------------------------------------------------------
  //	Called when activity is destroyed: the timer stops
  //--------------------------------------------------------------
  @Override
  protected void onDestroy() {
    // Removes the pending tick; the task reposts itself, so without this the timer keeps running
    // after destruction.
    pTimerHandler.removeCallbacks(pTimerUpdateTask);
    super.onDestroy();
  }

  //--------------------------------------------------------------
  //	Saving state for later use
  //--------------------------------------------------------------
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Always stores true, so a recreated activity reuses the service's list instead of sending a
    // new search.
    outState.putBoolean(BUNDLE_STOPPED, true);
    outState.putString(BUNDLE_SEARCH_KEY, pSearchKey.getText().toString());
    outState.putInt(BUNDLE_SEARCH_DIST, pSearchDist.getSelectedItemPosition());

    super.onSaveInstanceState(outState);
  }

  //--------------------------------------------------------------
  //	Restoring the last state
  //--------------------------------------------------------------
  @Override
  protected void onRestoreInstanceState(Bundle b) {
    // Runs after onCreate and before onResume, so the flag is set before the service connects.
    if (b != null) {
      pOldStateStopped = b.getBoolean(BUNDLE_STOPPED);

      pSearchKey.setText(b.getString(BUNDLE_SEARCH_KEY));
      pSearchDist.setSelection(b.getInt(BUNDLE_SEARCH_DIST));

      Log.d("walking", "PoisActivity.onRestoreInstanceState " + b.getBoolean(BUNDLE_STOPPED));

    }
    super.onRestoreInstanceState(b);
  }

  //--------------------------------------------------------------
  // Draw loaded poi List
  //--------------------------------------------------------------
  protected void onPoiListDraw() {
    // setReference updates the list with the current location and orientation before it is sorted
    // in its natural order.
    pServ.srvPois.getList().setReference(pServ.srvSensors.location, pServ.srvSensors.orientation);
    Collections.sort(pServ.srvPois.getList());
    pPoiAdapter.setPoisList(pServ.srvPois.getList());
    pPoiAdapter.notifyDataSetChanged();
  }

  //--------------------------------------------------------------
  // Refresh list of POIs
  //--------------------------------------------------------------
  protected void onPoisRefresh() {
    // Does the same work as onPoiListDraw, but also speaks the results and ends the loading state.
    Location myloc;
    PoiList pois;
    myloc = pServ.srvSensors.location;
    pois = pServ.srvPois.getList();
    pois.setReference(myloc, pServ.srvSensors.orientation);
    Collections.sort(pois);

    // Bearing differences are in degrees and both bounds are inclusive: -45..45 is ahead,
    // -135..-45 left and 45..135 right, so a POI at exactly 45 is announced both ahead and on the
    // right, and POIs beyond ±135 are not spoken.
    speakPois(pois, "Davanti a te trovi", -45, 45);
    speakPois(pois, "Alla tua sinistra trovi", -135, -45);
    speakPois(pois, "Alla tua destra trovi", 45, 135);

    pPoiAdapter.setPoisList(pois);
    setLoadingStatus(false, null);
    pPoiAdapter.notifyDataSetChanged();
  }

  //--------------------------------------------------------------
  // This function is called when a new search is submitted
  //--------------------------------------------------------------
  private void onSubmitSearch() {
    // Send the new request
    setLoadingStatus(true, null);
    // The second sendRequest argument is always 0 here, and the returned id is kept so the failure
    // receiver can match its broadcast.
    int dist = pDistances[pSearchDist.getSelectedItemPosition()];
    pLoadingRequestId = pServ.srvPois.sendRequest(dist, 0, pSearchKey.getText().toString());
  }

  //--------------------------------------------------------------
  // Launch Map Activity
  //--------------------------------------------------------------
  private void onShowMapActivity(int poi) {
    // The map activity receives the adapter position of the chosen POI as the "SelectedPoi" extra.
    Intent i = new Intent().setClass(this, MyMapActivity.class).putExtra("SelectedPoi", poi);
    startActivity(i);
  }

  //--------------------------------------------------------------
  // User has selected a new target POI
  //--------------------------------------------------------------
  private void onSetNewTarget(int poi) {
    // The position refers to the adapter's current list, which the timer and broadcasts may have
    // re-sorted since the long click.
    pServ.srvPois.setTargetPoi(pPoiAdapter.getList().get(poi));
  }

  //--------------------------------------------------------------
  // 	Drive to POI
  //--------------------------------------------------------------
  private void onDriveTo(int selected) {
    // Check if this selection is still valid (list could be
    // updated while we were choosing)
    Poi sel = pPoiAdapter.getList().get(selected);
    // A null entry ends the action without navigating.
    if (sel == null)
      return;
    Location loc = sel.getLocation();
    // Here we have a destination to drive to
    Log.d("walking", "PoiActivity.onDriveTo: " + sel.getTitle());

    // Builds a google.navigation query from the POI's latitude and longitude; for example 45.1 and
    // 7.6 give "google.navigation:q=45.1,7.6".
    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + loc.getLatitude() + "," + loc.getLongitude()));
    startActivity(i);

  }

  //--------------------------------------------------------------
  // Called periodically for refresh
  //--------------------------------------------------------------
  private void onTimerTimeout() {

    // Refres list only if not loading and something to show... !
    if (!pIsLoading && pPoiAdapter.getCount() > 0 && pServ != null) {

      // Reached only when no load is pending, the adapter shows items and the service is bound;
      // the list is re-sorted in place as the user moves, without speaking.
      PoiList pois;
      pois = pServ.srvPois.getList();

      pois.setReference(pServ.srvSensors.location, pServ.srvSensors.orientation);
      Collections.sort(pois);

      pPoiAdapter.notifyDataSetChanged();

      // Timeout search operations
    } else if (pIsLoading && (System.currentTimeMillis() - pLoadingStartTime) > 20000) {
      // Reached when a load has lasted over 20000 ms; a load started at 0 is still pending on the
      // tick at 21000 ms, so it ends there with a toast.
      setLoadingStatus(false, "Tempo scaduto");
    }
  }

  //--------------------------------------------------------------
  // Build a POI choice alert
  //--------------------------------------------------------------
  private void buildPoiChoices() {

    // Positions in R.array.PoisActions map to the switch cases: 0 shows the map, 1 sets the target
    // and closes this activity, 2 starts navigation.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple, getResources().getStringArray(R.array.PoisActions));

    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle("POI action");
    alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
          onShowMapActivity(pPoiAdapter.getSelected());
          break;
        case 1:
          onSetNewTarget(pPoiAdapter.getSelected());
          // Closing the activity after setting the target returns the user to the previous screen.
          finish();
          break;
        case 2:
          onDriveTo(pPoiAdapter.getSelected());
          break;
        }
      }
    });
    // The Close button does nothing beyond the dialog's own dismissal.
    alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });
    alert.show();
  }

  //--------------------------------------------------------------
  // Set loading status
  //--------------------------------------------------------------
  private void setLoadingStatus(boolean status, String result) {
    if (status) {
      pIsLoading = true;
      findViewById(R.id.PoiWhatIsButton).setEnabled(false);
      // At most one progress dialog exists even across repeated calls, but the start time resets
      // on each call.
      if (pProgressDialog == null)
        pProgressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
      pLoadingStartTime = System.currentTimeMillis();
    } else {
      pIsLoading = false;
      // The search button is disabled while loading, so a second request can't be sent until this
      // runs.
      findViewById(R.id.PoiWhatIsButton).setEnabled(true);

      // Status is finished
      if (result != null)
        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

      // The dialog is cleared after dismissal so the next load creates a new one.
      if (pProgressDialog != null) {
        pProgressDialog.dismiss();
        pProgressDialog = null;
      }

    }
  }

  /**
   * Speaks the heading text once, before the first POI in the [min, max] bearing range, then each
   * matching POI as title, " a " and spoken distance in list order; if none match, nothing is
   * spoken.
   */
  private void speakPois(PoiList pois, String text, float min, float max) {
    boolean first = true;
    for (int i = 0; i < pois.size(); i++) {
      Poi poi = pois.get(i);
      if (poi.getDeltaBearingFromRef() >= min && poi.getDeltaBearingFromRef() <= max) {
        String speak = pois.get(i).getTitle() + " a " + Costants.speakDistance(pois.get(i).getDistanceFromRef()) + ".";
        if (first) {
          pServ.srvTts.speak(text);
          first = false;
        }
        pServ.srvTts.speak(speak);
      }
    }  
  }
}
