package org.pritevel.helloandroid.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pritevel.helloandroid.HelloAndroid;
import org.pritevel.helloandroid.Host;
import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.pois.PoiViewActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Rule
	public Host host = new Host("src/test/resources/site-test.json");

	HelloAndroid online() {
		host.prefs().edit().putString("W_SearchDistance", "1000").commit();
		return host.start("anna@test.example", "segreta", 45.0, 9.0);
	}

	@Test
	public void mapShowsMeAndFriendsTapsModesCallAndTag() {
		HelloAndroid main = online();
		main.findViewById(R.id.MainGpsStatus).performClick();
		MyMapActivity map = (MyMapActivity) host.next(main);
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		assertEquals(45000000, mv.getMapCenter().getLatitudeE6());
		assertEquals(9000000, mv.getMapCenter().getLongitudeE6());
		assertEquals(16, mv.getZoomLevel());
		assertTrue(mv.getOverlays().get(0) instanceof MyLocationOverlay);
		FriendsOverlay friends = (FriendsOverlay) mv.getOverlays().get(1);
		assertEquals(2, friends.size());

		friends.onTap(0);
		assertEquals(View.VISIBLE, map.findViewById(R.id.MapDettContain).getVisibility());
		assertEquals("Carla Ciano", ((TextView) map.findViewById(R.id.MapDettText)).getText().toString());
		map.findViewById(R.id.MapDettIcon).performClick();
		assertNull(shadowOf(map).getNextStartedActivity());

		host.menu(map, MyMapActivity.MNU_SATELLITE);
		host.menu(map, MyMapActivity.MNU_TRAFFIC);
		assertTrue(mv.isSatellite() && mv.isTraffic());
		host.menu(map, MyMapActivity.MNU_REQCALL);
		host.runUntil(() -> host.logged(",RC,7002,9.0,45.0,"));
		host.menu(map, MyMapActivity.MNU_TAGPOINT);
		assertEquals(map.getString(R.string.MainPointTagged), host.toast());
		host.runUntil(() -> host.logged(",TG,7002,9.0,45.0,"));
	}

	@Test
	public void mapGoesToAFriend() {
		HelloAndroid main = online();
		MyMapActivity map = (MyMapActivity) host.launch(new Intent(main, MyMapActivity.class).putExtra("SelectedFriend", 1));
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		assertEquals(45.01, mv.getMapCenter().getLatitudeE6() / 1e6, 1e-5);
	}

	@Test
	public void mapGoesToAPoiWhoseDetailOpensThePoiView() {
		HelloAndroid main = online();
		main.findViewById(R.id.WhatIsButton).performClick();
		Activity pois = host.next(main);
		ListView lv = (ListView) pois.findViewById(R.id.PoisListView);
		host.runUntil(() -> lv.getAdapter().getCount() > 0);
		host.longClick(pois, R.id.PoisListView, 0);
		host.clickDialogItem(0);
		MyMapActivity map = (MyMapActivity) host.next(pois);
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		assertEquals(9002000, mv.getMapCenter().getLongitudeE6());
		PoisOverlay overlay = (PoisOverlay) mv.getOverlays().get(2);
		overlay.onTap(0);
		assertEquals("Fontana", ((TextView) map.findViewById(R.id.MapDettText)).getText().toString());
		map.findViewById(R.id.MapDettIcon).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(PoiViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(66, detail.getIntExtra("I_POIID", -1));
	}
}
