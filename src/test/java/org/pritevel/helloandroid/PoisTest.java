/*
 * Tests the POI screens and the service's POI parts around a fix at 45, 9 with a set orientation.
 * It covers row text and spoken sides, long-click actions, and target tracking on the main screen.
 * It also covers a detail screen, error and resume cases, and automatic POIs reached by moving.
 * The search helper keeps the main activity in main so tests can go back to it.
 */
package org.pritevel.helloandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pritevel.helloandroid.map.MyMapActivity;
import org.pritevel.helloandroid.service.SrvAutoPois;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PoisTest {

	@Rule
	public Host host = new Host("src/test/resources/site-test.json");

	/**
	 * Set by search and by the tests that launch directly; read again after host.back returns to
	 * it.
	 */
	HelloAndroid main;

	static String text(View v) {
		return ((TextView) v.findViewById(R.id.PoiItemText)).getText().toString();
	}

	static String row(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.PoisListView);
		// Builds the row with no convertView, so each call renders afresh from the adapter's
		// current list.
		return text(lv.getAdapter().getView(i, null, lv));
	}

	// POI search from the main screen, facing azimuth, within 1 km
	Activity search(float azimuth) {
		host.login("anna@test.example", "segreta");
		// A search radius of 1000, which reaches the site as dis; it is stored before launch.
		host.prefs().edit().putString("W_SearchDistance", "1000").commit();
		main = host.launch();
		// The orientation comes before the fix, so the first search already knows where the walker
		// faces.
		host.orientation(azimuth);
		host.online(45.0, 9.0);
		main.findViewById(R.id.WhatIsButton).performClick();
		Activity pois = host.next(main);
		// Waits for the first result, because the search reply arrives on a later tick.
		host.runUntil(() -> ((ListView) pois.findViewById(R.id.PoisListView)).getAdapter().getCount() > 0);
		return pois;
	}

	// facing east: Fontana (east) ahead, Torre (north) on the left, Ponte Vecchio (west) behind
	@Test
	public void searchListsNearestFirstAndSpeaksBySide() {
		Activity pois = search(90);
		assertTrue(host.logged("\"dis\":\"1000\",\"dummy\":\"1\",\"key\":\"\",\"lat\":\"45.0\",\"lng\":\"9.0\",\"m\":\"geolocalize\",\"p\":\"fpois\""));
		assertEquals(3, ((ListView) pois.findViewById(R.id.PoisListView)).getAdapter().getCount());
		// Bering is each POI's direction relative to the facing. With azimuth 90, Fontana to the
		// east gives 0, Torre to the north gives -90 and Ponte Vecchio to the west gives -180.
		assertEquals(" Fontana\nDist:158m Bering: 0°", row(pois, 0));
		assertEquals(" Torre\nDist:445m Bering: -90°", row(pois, 1));
		assertEquals(" Ponte Vecchio\nDist:788m Bering: -180°", row(pois, 2));
		String spoken = host.spoken().toString();
		// The last two spoken entries name the sides; Ponte Vecchio, which is behind, is not among
		// them.
		assertTrue(spoken, spoken.endsWith("Davanti a te trovi, Fontana a 158 metri., Alla tua sinistra trovi, Torre a 445 metri.]"));

		((EditText) pois.findViewById(R.id.PoisSearchKey)).setText("ponte vecchio");
		// A search key narrows the next search to one POI.
		pois.findViewById(R.id.PoiWhatIsButton).performClick();
		host.runUntil(() -> ((ListView) pois.findViewById(R.id.PoisListView)).getAdapter().getCount() == 1);
		assertEquals(" Ponte Vecchio\nDist:788m Bering: -180°", row(pois, 0));
	}

	@Test
	public void poiActionsShowMapAndNavigate() {
		Activity pois = search(0);
		host.longClick(pois, R.id.PoisListView, 1);
		host.clickDialogItem(0);
		Intent map = shadowOf(pois).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), map.getComponent().getClassName());
		// SelectedPoi is the clicked row's index, 1.
		assertEquals(1, map.getIntExtra("SelectedPoi", -1));
		host.longClick(pois, R.id.PoisListView, 0);
		// the walker goes north while choosing: the list sorts again, the action keeps Fontana
		host.gpsFix(45.01, 9.0);
		host.runUntil(() -> row(pois, 0).startsWith(" Torre"));
		host.clickDialogItem(2);
		assertEquals("google.navigation:q=45.0,9.002", shadowOf(pois).getNextStartedActivity().getDataString());
	}

	// the screen goes off and on twice while the search loads
	@Test
	public void searchAgainOnResumeLeavesNoLoadingDialog() {
		Activity pois = search(0);
		// Each resume searches again, and idling between them lets each search start. At the end
		// no loading dialog of this activity may still be showing.
		host.pauseResume();
		host.idle();
		host.pauseResume();
		host.idle();
		host.runUntil(() -> pois.findViewById(R.id.PoiWhatIsButton).isEnabled());
		assertEquals(0, Host.progressShown(pois));
	}

	// the site has forgotten the session: KO
	@Test
	public void failedSearchShowsErrorAndTheNextSearchStillGoes() throws Exception {
		Activity pois = search(0);
		// Resetting the site drops the app's session, so this search fails. A later search with
		// key Fon must still reach the site.
		Host.site.reset();
		pois.findViewById(R.id.PoiWhatIsButton).performClick();
		host.runUntil(() -> "Errore ricezione dati!".equals(host.toast()));
		((EditText) pois.findViewById(R.id.PoisSearchKey)).setText("Fon");
		pois.findViewById(R.id.PoiWhatIsButton).performClick();
		host.runUntil(() -> host.logged("\"key\":\"Fon\""));
	}

	@Test
	public void searchWithoutPositionSaysGpsMissing() {
		host.login("anna@test.example", "segreta");
		main = host.launch();
		host.networkUp();
		host.runUntil(() -> host.service.srvServer.isLoggedIn());
		main.findViewById(R.id.WhatIsButton).performClick();
		// Logged in but without a fix, the search is refused with a toast and no activity starts.
		assertEquals(main.getString(R.string.AppGpsMissing), host.toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void targetPoiFollowsMovesAndTurnsAndVibratesWhenFaced() {
		Activity pois = search(0);
		host.longClick(pois, R.id.PoisListView, 0);
		host.clickDialogItem(1);
		// Item 1 sets Fontana as the target and finishes the POI screen. back destroys it, and its
		// timer must then hold no update task.
		assertTrue(pois.isFinishing());
		host.back();
		Handler timer = ReflectionHelpers.getField(pois, "pTimerHandler");
		assertFalse(timer.hasCallbacks(ReflectionHelpers.getField(pois, "pTimerUpdateTask")));
		View target = main.findViewById(R.id.MainTargetRender);
		assertEquals(View.VISIBLE, target.getVisibility());
		// Facing north, Fontana to the east is at 90.
		assertEquals("Destinazione: Fontana\nDist:158m Bering: 90°", text(target));
		assertEquals("travel_on", MainScreenTest.icon(main, R.id.MainTravelStatus));

		host.gpsFix(45.0, 8.987);
		// Moving west raises the distance while the bearing stays 90, since Fontana is still due
		// east.
		assertEquals("Destinazione: Fontana\nDist:1km 183m Bering: 90°", text(target));
		host.orientation(80);
		// Turning to 80 leaves 10 degrees to go and no vibration. At 88, 2 degrees off, the phone
		// vibrates for 250 ms.
		assertEquals("Destinazione: Fontana\nDist:1km 183m Bering: 10°", text(target));
		Vibrator vib = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertFalse(shadowOf(vib).isVibrating());
		host.orientation(88);
		assertTrue(shadowOf(vib).isVibrating());
		assertEquals(250, shadowOf(vib).getMilliseconds());

		// Tapping the travel icon clears the target, hides the target row and shows a toast saying
		// so.
		main.findViewById(R.id.MainTravelStatus).performClick();
		assertEquals(View.GONE, target.getVisibility());
		assertNull(host.service.srvPois.getTargetPoi());
		assertEquals(main.getString(R.string.MainTravelDisabled), host.toast());
	}

	@Test
	public void poiDetailShowsAttributesAndDescription() {
		main = host.start("anna@test.example", "segreta", 45.0, 9.0);
		// The activity menu item opens the screen that next then launches.
		host.menu(main, HelloAndroid.MNU_ACTIVITY);
		host.next(main);
		// the phone turns while the POI loads
		Activity detail = host.recreate();
		host.runUntil(() -> "Fontana".equals(detail.getTitle().toString()));
		assertEquals(0, Host.progressShown(detail));
		assertEquals("Lat:45.0 Lon:9.002\nOrari: sempre\n", ((TextView) detail.findViewById(R.id.PoiViewTab1)).getText().toString());
		assertEquals("Acqua\nUna fontana\n", ((TextView) detail.findViewById(R.id.PoiViewTab2)).getText().toString());
	}

	@Test
	public void reachingAnAutomaticPoiIsAnnounced() {
		host.login("anna@test.example", "segreta");
		host.prefs().edit().putString("W_LoopTimeout", "1").commit();
		main = host.launch();
		host.online(45.0, 9.0);
		// Waits until the automatic POI request has run and the first pass is over, so the near
		// POI starts as null.
		host.runUntil(() -> host.logged("fpoisauto") && !host.service.srvAutoPois.isFirstTime());
		assertNull(host.service.srvAutoPois.getNearPoi());
		// Moving north to 45.01 reaches Chiesa. The service names it, speaks it and broadcasts
		// INTENT_AUTOPOIS_REACHED.
		host.gpsFix(45.01, 9.0);
		assertEquals("Chiesa", host.service.srvAutoPois.getNearPoi().getTitle());
		assertTrue(host.spoken().contains("Poi automatico raggiunto:Chiesa"));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> SrvAutoPois.INTENT_AUTOPOIS_REACHED.equals(i.getAction())));
	}
}
