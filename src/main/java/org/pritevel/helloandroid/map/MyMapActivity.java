/*
 * Map screen that shows the user's position and compass, a marker overlay for friends and one for
 * points of interest, and a detail panel for the tapped marker. Friend and POI data come from the
 * bound WalkingService. onResume binds it and registers for its update broadcasts, and onPause
 * undoes both. The connection callback and each broadcast rebuild the matching overlay. Intent
 * extras SelectedFriend and SelectedPoi give an index into the service's lists, and the map is
 * centred on that entry once the service connects. Tapping the detail icon opens the POI view for
 * a tapped POI.
 */
package org.pritevel.helloandroid.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.friends.Friend;
import org.pritevel.helloandroid.pois.Poi;
import org.pritevel.helloandroid.pois.PoiViewActivity;
import org.pritevel.helloandroid.service.WalkingService;

public class MyMapActivity extends MapActivity
{
	private static final int DIALOG_NOT_IMPLEMENTED=0;
	private static final int DIALOG_POI_CHOICES=1;

	/**
	 * Menu ids start at Menu.FIRST so they do not clash with the base class's items.
	 */
	public static final int MNU_SATELLITE=Menu.FIRST;
	public static final int MNU_TRAFFIC=Menu.FIRST+1;
	public static final int MNU_REQCALL=Menu.FIRST+2;
	public static final int MNU_TAGPOINT=Menu.FIRST+3;

	private MapView pMap=null;
	private MapController pMapController=null;
	private MyLocationOverlay pMyLocation=null;
	private LinearLayout pDettContain=null;
	
	private FriendsOverlay pFriendsOverlay=null;
	private PoisOverlay pPoisOverlay=null;
	/**
	 * Id of the POI shown in the detail panel, or -1 when the panel shows a friend or nothing;
	 * onPoiDettClicked acts only on values of 0 or more.
	 */
	private int pDettPoiId=-1;
	/**
	 * Pending index to centre on once the service connects, -1 when none.
	 */
	private int pGotoFriend=-1;
	private int pGotoPoi=-1;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		Log.d("walking","MyMapActivity is going onCreate");
		super.onCreate(icicle);
		setContentView(R.layout.map);

		pDettContain=(LinearLayout) findViewById(R.id.MapDettContain);
		
		pMap=(MapView) findViewById(R.id.mapView);

		pMapController=pMap.getController();
		pMap.setBuiltInZoomControls(true);
		pMap.displayZoomControls(true);

		pMyLocation=new MyLocationOverlay(this,pMap);
		pMap.getOverlays().add(pMyLocation);
		pMyLocation.enableMyLocation();
		pMyLocation.enableCompass();
		if(getIntent().getExtras()!=null)
		{
			if(getIntent().getExtras().containsKey("SelectedFriend"))
				pGotoFriend=getIntent().getExtras().getInt("SelectedFriend");
			if(getIntent().getExtras().containsKey("SelectedPoi"))
				pGotoPoi=getIntent().getExtras().getInt("SelectedPoi");
		}
		// The map centres on the first GPS fix only when no friend or POI was requested; otherwise
		// the service connection handler centres it on the target.
		if(pGotoFriend==-1 && pGotoPoi==-1)
		{
			pMyLocation.runOnFirstFix(new Runnable(){
				public void run()
				{
					pMapController.animateTo(pMyLocation.getMyLocation());
					pMapController.setZoom(16);
				}
			});
		}

		ImageButton ib=(ImageButton)findViewById(R.id.MapDettIcon);
		ib.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onPoiDettClicked();
			}
		});

	}
	

	@Override
	protected void onResume()
	{
		Log.d("walking","MyMapActivity is going onResume");
		super.onResume();
		// One receiver is registered for both update actions; the single unregisterReceiver call
		// in onPause removes both filters.
		registerReceiver(pIntentReceiver,new IntentFilter("org.pritevel.helloandroid.WA_FRIENDS_UPDATE"));
		registerReceiver(pIntentReceiver,new IntentFilter("org.pritevel.helloandroid.WA_POIS_UPDATE"));
		// BIND_AUTO_CREATE starts the service if needed; pServ is set only later, in
		// onServiceConnected, so the handlers below check it for null.
		bindService(new Intent(MyMapActivity.this,WalkingService.class),pServiceConnection,Context.BIND_AUTO_CREATE);
		pMyLocation.enableMyLocation();
		pMyLocation.enableCompass();
	}

	@Override
	protected void onPause()
	{
		Log.d("walking","MyMapActivity is going onPause");
		super.onPause();
		// Releases the binding made in onResume, keeping binds and unbinds paired over each resume
		// and pause.
		unbindService(pServiceConnection);		
		unregisterReceiver(pIntentReceiver);
		pMyLocation.disableMyLocation();
		pMyLocation.disableCompass();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_NOT_IMPLEMENTED:
	    	dialog = new AlertDialog.Builder(this)
	            .setTitle("This function is not yet implemented!")
	            .setNeutralButton("Close", null)
	           .create();
	        break;
	    case DIALOG_POI_CHOICES:
	        ArrayAdapter<String> adapter = 
	        	new ArrayAdapter<String>(this,
	        		R.layout.simple,
	        		getResources().getStringArray(R.array.MapActions));
	        dialog = new AlertDialog.Builder(this)
	            	.setTitle("")
	            	.setAdapter(
	        		adapter, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .create();
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Check marks show the map mode at the time the menu is built; selection keeps them in
		// step.
		menu.add(0,MNU_SATELLITE,1,"Satelliti").setIcon(android.R.drawable.ic_menu_mapmode).setCheckable(true).setChecked(pMap.isSatellite());
		menu.add(0,MNU_TRAFFIC,2,"Traffico").setIcon(android.R.drawable.ic_menu_today).setCheckable(true).setChecked(pMap.isTraffic());
		menu.add(0,MNU_REQCALL,3,"Nota vocale").setIcon(android.R.drawable.ic_menu_agenda).setCheckable(false);
		menu.add(0,MNU_TAGPOINT,4,"Marca con TAG").setIcon(android.R.drawable.ic_menu_compass).setCheckable(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean res=true;
		switch(item.getItemId())
		{
			case MNU_SATELLITE:
				// Toggles the mode, then reads it back so the check mark matches the map's real
				// state.
				pMap.setSatellite(!pMap.isSatellite());
				item.setChecked(pMap.isSatellite());
				break;
			case MNU_TRAFFIC:
				pMap.setTraffic(!pMap.isTraffic());
				item.setChecked(pMap.isTraffic());
				break;
			case MNU_REQCALL:
				// The request is sent only while the service is bound; otherwise selecting the
				// item does nothing.
				if(pServ!=null)
					pServ.sendUdpPacket("RC");
				break;
			case MNU_TAGPOINT:
				onTagPoint();
				break;
			default:
				// Returning false for other ids lets the framework handle the selection.
				res=false;
				break;
		}
		return res;
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * Removes the old POI overlay and adds a new one built from the service's current list.
	 * postInvalidate asks for a redraw without needing the UI thread. Does nothing while the
	 * service is unbound.
	 */
	public void onPoisChanged()
	{
		if(pServ!=null)
		{
			if(pPoisOverlay!=null)
				pMap.getOverlays().remove(pPoisOverlay);
			Drawable marker=getResources().getDrawable(R.drawable.yellowdot);
			pPoisOverlay=new PoisOverlay(this,pServ.srvPois.getList(),marker);
			pMap.getOverlays().add(pPoisOverlay);
			pMap.postInvalidate();
		}		
	}
	private void onTagPoint()
	{
		if(pServ!=null)
		{
			// The confirmation toast appears only when sendUdpPacket reports success.
			if(pServ.sendUdpPacket("TG"))
				Toast.makeText(getApplicationContext(),R.string.MainPointTagged,Toast.LENGTH_SHORT).show();
		}		
	}
	/**
	 * Same rebuild as onPoisChanged, but for friends; FriendsOverlay keeps only friends who have a
	 * position.
	 */
	public void onFriendsChanged()
	{
		if(pServ!=null)
		{
			if(pFriendsOverlay!=null)
				pMap.getOverlays().remove(pFriendsOverlay);
			Drawable marker=getResources().getDrawable(R.drawable.marker);
			pFriendsOverlay=new FriendsOverlay(this,pServ.getFriends(),marker);
			pMap.getOverlays().add(pFriendsOverlay);
			pMap.postInvalidate();
		}		
	}
	public void onPoiTapped(Poi poi)
	{
		// Remembering the id makes a later tap on the detail icon open this POI.
		pDettPoiId=poi.getId();
		TextView tv=(TextView)findViewById(R.id.MapDettText);
		ImageButton ib=(ImageButton)findViewById(R.id.MapDettIcon);

		tv.setText(poi.getTitle());
		if(poi.getIcon()==null)
			ib.setImageResource(R.drawable.icon);
		else
			ib.setImageBitmap(poi.getIcon());
		pDettContain.setVisibility(View.VISIBLE);
	}
	public void onFriendTapped(Friend friend)
	{
		// Resetting to -1 stops the detail icon from opening a POI while a friend is shown.
		pDettPoiId=-1;
		TextView tv=(TextView)findViewById(R.id.MapDettText);
		ImageButton ib=(ImageButton)findViewById(R.id.MapDettIcon);

		tv.setText(friend.getName());
		if(friend.getIcon()==null)
			ib.setImageResource(R.drawable.icon);
		else
			ib.setImageBitmap(friend.getIcon());
		pDettContain.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens PoiViewActivity with the POI id in the I_POIID extra; does nothing when the panel
	 * shows a friend.
	 */
	private void onPoiDettClicked()
	{
		if(pDettPoiId>=0)
		{
			Intent i=new Intent()
			.setClass(this,PoiViewActivity.class)
			.putExtra("I_POIID",pDettPoiId);
			startActivity(i);
		}
	}

	//
	// IPC from the WalkingService
	//
	private BroadcastReceiver pIntentReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("walking","MyMapActivity received intent "+intent.getAction());
			String action=intent.getAction();
			// Compares the action names the receiver was registered for and refreshes only the
			// matching overlay.
			if(action.equals("org.pritevel.helloandroid.WA_FRIENDS_UPDATE"))
				onFriendsChanged();
			if(action.equals("org.pritevel.helloandroid.WA_POIS_UPDATE"))
				onPoisChanged();
		}
	};

	private WalkingService pServ=null;
	private ServiceConnection pServiceConnection=new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			Log.d("walking","MyMapActivity connected to service WalkingService");
			// The cast relies on the service returning a WalkingBinder from its bind call.
			pServ=((WalkingService.WalkingBinder) service).getService();
			onFriendsChanged();
			onPoisChanged();
			// The requested target is used once and both indexes are then reset, so later
			// reconnects on each resume do not centre the map again.
			if(pGotoFriend>=0 || pGotoPoi>=0)
			{
				GeoPoint pos;
				if(pGotoFriend>=0)
				{
					// pGotoFriend indexes the service's full friend list, and getPoint needs that
					// friend to have a location.
					pos=pServ.getFriends().get(pGotoFriend).getPoint();
				}
				else 
				{
					pos=pServ.srvPois.getList().get(pGotoPoi).getGeoPoint();
				}
				if(pos!=null)
					pMapController.animateTo(pos);
				pGotoFriend=-1;
				pGotoPoi=-1;
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.d("walking","MyMapActivity disconnetced from service WalkingService");
			// Clearing pServ makes the update handlers and menu actions skip their work until the
			// service is bound again.
			pServ=null;
		}
	};

}
