package org.pritevel.helloandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.preference.PreferenceActivity;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pritevel.helloandroid.pois.PoiShowActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Rule
	public Host host = new Host("src/test/resources/site-test.json");

	HelloAndroid online() {
		host.login("anna@test.example", "segreta");
		HelloAndroid main = host.launch();
		host.orientation(90);
		host.online(45.0, 9.0);
		return main;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void trackingSendsPositionAndOrientationTagsAndToggles() {
		HelloAndroid main = online();
		host.runUntil(() -> host.logged("UDP WLKHDR,"));
		assertTrue(host.site.log().toString(), host.logged(",TR,7002,9.0,45.0,0.0,5.0,90.0,0.0,0.0,DA* -> WLKACK,TR,OK"));
		assertEquals(45.0, host.site.user(2).optJSONObject("track").optDouble("lat"), 1e-9);

		host.menu(main, HelloAndroid.MNU_TAGPOINT);
		assertEquals(main.getString(R.string.MainPointTagged), host.toast());
		host.runUntil(() -> host.logged(",TG,7002,9.0,45.0,"));

		main.findViewById(R.id.MainTrackStatus).performClick();
		assertFalse(host.service.getTrackingMode());
		assertEquals("track_off", MainScreenTest.icon(main, R.id.MainTrackStatus));
		assertEquals(main.getString(R.string.MainTrackDisabled), host.toast());
		assertTrue(host.spoken().contains("Tracciamento disattivato."));
	}

	@Test
	public void preferencesHoldEveryKeyAndApplyLive() {
		HelloAndroid main = online();
		host.menu(main, HelloAndroid.MNU_PREFERENCES);
		PreferenceActivity prefs = (PreferenceActivity) host.next(main);
		for (String key : new String[] { "W_ServerAddr", "W_LoopTimeout", "W_UserName", "W_UserPass", "W_WantTTS",
				"W_AutoPoiEnabled", "W_AutoPoiDistance", "W_SearchDistance", main.getString(R.string.PrefsEmailDestKey) })
			assertNotNull(key, prefs.findPreference(key));

		host.prefs().edit().putBoolean("W_AutoPoiEnabled", false).putBoolean("W_WantTTS", false).commit();
		assertFalse(host.service.srvAutoPois.isEnabled());
		host.service.srvTts.speak("prova");
		assertFalse(host.spoken().contains("prova"));
		// the user clears the update interval: the service keeps the one it has
		host.prefs().edit().putString("W_LoopTimeout", "").commit();
	}

	@Test
	public void debugScreenShowsGpsOrientationAndMail() {
		HelloAndroid main = online();
		host.menu(main, HelloAndroid.MNU_SHOWDEBUG);
		Activity debug = host.next(main);
		assertEquals("Gps status: Temporaneamete non disponibile", text(debug, R.id.DebugGpsStatus));
		assertTrue(text(debug, R.id.DebugGpsCoords).matches("Location: 9\\.0,45\\.0,[^,]+,1"));
		assertEquals("Mail status: Unread:1", text(debug, R.id.DebugMailStatus));
		host.orientation(45);
		assertEquals("Az:45.0 Pi:0.0 Ro:0.0 Cn:1", text(debug, R.id.DebugOrientation));
	}

	@Test
	public void makePoiTakesAPictureAndResumes() {
		HelloAndroid main = host.launch();
		host.menu(main, HelloAndroid.MNU_CAMTEST);
		Activity make = host.next(main);
		SurfaceView preview = (SurfaceView) ((FrameLayout) make.findViewById(R.id.MakePoiPreview)).getChildAt(0);
		host.surface(preview, true);
		Camera cam = ReflectionHelpers.getField(preview, "pCamera");
		assertTrue(shadowOf(cam).isPreviewing());
		Button click = (Button) make.findViewById(R.id.MakePoiClick), save = (Button) make.findViewById(R.id.MakePoiSave);
		assertFalse(save.isEnabled());
		click.performClick();
		assertTrue(save.isEnabled());
		assertEquals("Riprendi", click.getText().toString());
		click.performClick();
		assertFalse(save.isEnabled());
		assertEquals("Scatta", click.getText().toString());
		assertTrue(shadowOf(cam).isPreviewing());
		host.surface(preview, false);
		assertTrue(shadowOf(cam).isReleased());
	}

	@Test
	public void poiCameraViewPreviewsAndReleasesTheCamera() {
		Activity show = host.launch(new android.content.Intent(host.app, PoiShowActivity.class));
		SurfaceView surface = (SurfaceView) show.findViewById(R.id.PoiShowSurface);
		host.surface(surface, true);
		Camera cam = ReflectionHelpers.getField(show, "pCamera");
		assertTrue(shadowOf(cam).isPreviewing());
		host.surface(surface, false);
		assertTrue(shadowOf(cam).isReleased());
		assertNull(ReflectionHelpers.getField(show, "pCamera"));
	}
}
