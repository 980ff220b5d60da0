package org.pritevel.helloandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public Host host = new Host("src/test/resources/site-test.json");

	static String icon(HelloAndroid a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		return a.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	static String row(HelloAndroid a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.FriendsList);
		ViewGroup r = (ViewGroup) lv.getAdapter().getView(i, null, lv);
		return ((TextView) r.getChildAt(1)).getText().toString();
	}

	@Test
	public void mainScreenShowsStatusFriendsAndStartsTheService() {
		host.login("anna@test.example", "segreta");
		HelloAndroid a = host.launch();
		assertNotNull(host.service);
		assertTrue(((TextView) a.findViewById(R.id.NetworkActive)).getText().toString().startsWith("Stato rete:"));
		assertEquals("gps_off", icon(a, R.id.MainGpsStatus));
		assertEquals("travel_off", icon(a, R.id.MainTravelStatus));
		assertEquals(View.GONE, a.findViewById(R.id.MainTargetRender).getVisibility());

		host.online(45.0, 9.0);
		assertEquals("gps_on", icon(a, R.id.MainGpsStatus));
		assertEquals("email_on", icon(a, R.id.MainMailStatus));
		ListView lv = (ListView) a.findViewById(R.id.FriendsList);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(row(a, 0), row(a, 0).startsWith("Bruno Blu (online)\nDist: 1km 111m Elapsed: 0h 10m"));
	}
}
