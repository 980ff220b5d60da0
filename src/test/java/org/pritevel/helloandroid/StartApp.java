package org.pritevel.helloandroid;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, against the stand-in site with stubs/site-data.json,
 * and prints what the main screen shows. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Rule
	public Host host = new Host("stubs/site-data.json");

	@Test
	public void start() {
		HelloAndroid main = host.start("laura@walk.example", "passeggiata", 45.4642, 9.1900);
		host.runUntil(() -> host.logged(",TR,"));
		System.out.println("== WalkingAbout main screen");
		System.out.println(((TextView) main.findViewById(R.id.NetworkActive)).getText());
		for (int id : new int[] { R.id.MainTrackStatus, R.id.MainGpsStatus, R.id.MainMailStatus, R.id.MainTravelStatus }) {
			ImageButton b = (ImageButton) main.findViewById(id);
			System.out.println(main.getResources().getResourceEntryName(id) + ": "
					+ main.getResources().getResourceEntryName(shadowOf(b.getDrawable()).getCreatedFromResId()));
		}
		ListView friends = (ListView) main.findViewById(R.id.FriendsList);
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			TextView row = (TextView) ((android.view.ViewGroup) friends.getAdapter().getView(i, null, friends)).getChildAt(1);
			System.out.println("friend: " + row.getText().toString().replace("\n", " / "));
		}
		android.view.View target = main.findViewById(R.id.MainTargetRender);
		System.out.println("target: " + (target.isShown() ? ((TextView) target.findViewById(R.id.PoiItemText)).getText() : "(nessuna)"));
		System.out.println("spoken: " + host.spoken());
	}
}
