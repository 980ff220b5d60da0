/*
 * Drives the main screen under Robolectric through the Host rule, which prepares the site data
 * before each test and stops the service after it. Most tests reach the online state with
 * host.start, then act on views, menus, dialogs or broadcasts. They check icons, toasts, spoken
 * text, started intents and the service's state. Helpers read an ImageView's drawable back as its
 * resource name, and read a friend row's text by building the row through the list adapter.
 */
package org.pritevel.helloandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pritevel.helloandroid.map.MyMapActivity;
import org.pritevel.helloandroid.messages.MessagesActivity;
import org.pritevel.helloandroid.pois.PoisActivity;
import org.pritevel.helloandroid.service.WalkingService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * A new rule for each test. Host keeps one site across tests that use the same data file and
	 * resets it instead of rebuilding it.
	 */
	@Rule
	public Host host = new Host("src/test/resources/site-test.json");

	static String icon(Activity a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		// Compares resource names rather than ids, so the asserts read as drawable names such as
		// gps_on.
		return a.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	static String friendRow(HelloAndroid a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.FriendsList);
		// Builds the row with a null convertView and takes the row's second child as the text, so
		// the layout must keep that child a TextView.
		return ((TextView) ((ViewGroup) lv.getAdapter().getView(i, null, lv)).getChildAt(1)).getText().toString();
	}

	HelloAndroid online() {
		// Logs in, launches, raises the network, waits for login, sends a fix at 45, 9, then waits
		// until friends and mail status are loaded.
		return host.start("anna@test.example", "segreta", 45.0, 9.0);
	}

	@Test
	public void mainScreenShowsStatusFriendsAndStartsTheService() {
		host.login("anna@test.example", "segreta");
		HelloAndroid a = host.launch();
		assertNotNull(host.service);
		// Both network types appear because Host renamed every NetworkInfo to MOBILE or WIFI
		// before launch.
		assertEquals("Stato rete:  Rete attiva MOBILE Rete attiva WIFI", ((TextView) a.findViewById(R.id.NetworkActive)).getText().toString());
		assertEquals("gps_off", icon(a, R.id.MainGpsStatus));
		assertEquals("travel_off", icon(a, R.id.MainTravelStatus));
		assertEquals(View.GONE, a.findViewById(R.id.MainTargetRender).getVisibility());

		// online goes on with the activity already launched, so the same screen is checked before
		// and after login and fix.
		host.online(45.0, 9.0);
		assertEquals("gps_on", icon(a, R.id.MainGpsStatus));
		assertEquals("email_on", icon(a, R.id.MainMailStatus));
		ListView lv = (ListView) a.findViewById(R.id.FriendsList);
		// Only one row is shown here; another test sees a second row once Carla starts tracking.
		assertEquals(1, lv.getAdapter().getCount());
		// The row text is also the assertion message, so a failure prints the actual text; only
		// its start is fixed.
		assertTrue(friendRow(a, 0), friendRow(a, 0).startsWith("Bruno Blu (online)\nDist: 1km 111m Elapsed: 0h 10m"));
	}

	@Test
	public void loginKeepsUserPinAndNameAndSaysSo() {
		online();
		// Login stores the id, pin and full name the site returns for this user, and the success
		// phrase is spoken.
		assertEquals(2, host.service.srvServer.getUserId());
		assertEquals("7002", host.service.srvServer.getUserPid());
		assertEquals("Anna Alba", host.service.srvServer.getUserDescr());
		assertTrue(host.spoken().contains("Registrazione effettuata."));
	}

	@Test
	public void wrongPasswordShowsLoginFailed() {
		// With a wrong password the test first waits for the userlogin request to reach the site,
		// then for the failure toast, because the reply arrives on a later clock tick.
		host.login("anna@test.example", "sbagliata");
		host.launch();
		host.networkUp();
		host.runUntil(() -> host.logged("userlogin"));
		host.runUntil(() -> host.app.getString(R.string.AppLoginFailed).equals(host.toast()));
		assertFalse(host.service.srvServer.isLoggedIn());
	}

	@Test
	public void friendsGetImagesAndStatusChangesAreSpoken() throws Exception {
		// Stored before the launch, like the login, so it is already in place when online() starts
		// the service.
		host.prefs().edit().putString("W_LoopTimeout", "1").commit();
		HelloAndroid a = online();
		assertTrue(host.spoken().contains("Sono presenti 3 contatti"));
		assertTrue(host.spoken().contains("Bruno Blu è in linea"));
		// Waits both for the image request for id 21 in the site log and for friend 3's icon to be
		// set, so the request and its result are both checked.
		host.runUntil(() -> host.logged("image.php {\"id\":\"21\"}") && host.service.getFriends().findById(3).getIcon() != null);

		// Carla's phone starts tracking
		byte[] tr = "WLKHDR,1,TR,7004,9.0,45.002,0,5,0,0,0,DA*".getBytes();
		// The datagram goes by UDP to port 8000 on the local host; try-with-resources closes the
		// socket.
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(tr, tr.length, InetAddress.getByName("127.0.0.1"), 8000));
		}
		// Waits for the friends sync request in the site log and for the spoken change before the
		// rows are counted.
		host.runUntil(() -> host.logged("my_friends_synt") && host.spoken().contains("Carla Ciano è in cammino"));
		assertEquals(2, ((ListView) a.findViewById(R.id.FriendsList)).getAdapter().getCount());
		assertTrue(friendRow(a, 0), friendRow(a, 0).startsWith("Carla Ciano (tracking)\nDist: 222m"));
	}

	@Test
	public void friendActionsActOnTheFriendOfTheRow() {
		HelloAndroid a = online();
		// Carla, offline, stands before Bruno in the service's list
		host.longClick(a, R.id.FriendsList, 0);
		// Item 0 opens the map. Its SelectedFriend extra is 1, the index in the service's list,
		// not the row 0 that was clicked.
		host.clickDialogItem(0);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getIntExtra("SelectedFriend", -1));

		host.longClick(a, R.id.FriendsList, 0);
		// Item 1 opens messages to that same friend, carrying Bruno's id and name.
		host.clickDialogItem(1);
		Intent msg = shadowOf(a).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), msg.getComponent().getClassName());
		assertEquals(3, msg.getIntExtra("DestId", -1));
		assertEquals("Bruno Blu", msg.getStringExtra("DestName"));
	}

	@Test
	public void unreadMailLightsTheIconAndIsAnnounced() {
		HelloAndroid a = online();
		// The icon, the toast, the speech and the mail list's unread count all reflect the one
		// unread message.
		assertEquals("email_on", icon(a, R.id.MainMailStatus));
		assertEquals(a.getString(R.string.MainMailUnread), host.toast());
		assertTrue(host.spoken().contains("Ci sono nuovi messaggi."));
		assertEquals(1, host.service.srvMails.getList().getStatusUnreaded());
	}

	@Test
	public void vocalNoteNeedsADestinationThenMailsTheRecording() {
		HelloAndroid a = online();
		// With no mail destination preference set, the click only shows a toast and starts
		// nothing.
		a.findViewById(R.id.MainVocalNote).performClick();
		assertEquals(a.getString(R.string.MainNoNoteMail), host.toast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Once the preference under PrefsEmailDestKey holds an address, the same click starts the
		// sound recorder.
		host.prefs().edit().putString(a.getString(R.string.PrefsEmailDestKey), "amici@test.example").commit();
		a.findViewById(R.id.MainVocalNote).performClick();
		Intent rec = shadowOf(a).getNextStartedActivity();
		assertEquals("android.provider.MediaStore.RECORD_SOUND", rec.getAction());
		// Returns a recorded file as the recorder's result. The activity then starts a chooser
		// that wraps a multiple-send mail.
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/nota.3gp")));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("amici@test.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Nota vocale da Anna Alba", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Latiudine: 45.0\nLongitudine: 9.0\n"));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The recording is the second attachment, at index 1.
		assertEquals(Uri.parse("file:///sdcard/nota.3gp"), files.get(1));
	}

	@Test
	public void navigatorButtonOpensNavigation() {
		// Works without going online; the navigation query has nothing after q.
		HelloAndroid a = host.launch();
		a.findViewById(R.id.MainNavigator).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("google.navigation:q", i.getDataString());
	}

	@Test
	public void cameraKeyOpensThePoiSearch() {
		HelloAndroid a = online();
		// The camera key arrives as an ordered broadcast carrying a key-down event. The main
		// screen answers by starting the POI search with SearchType 1.
		host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)), null);
		host.idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PoisActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("SearchType", 0));
	}

	@Test
	public void notificationFollowsRunningGpsAndLogin() {
		host.login("anna@test.example", "segreta");
		host.launch();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1 changes its icon and text as the service's state moves on.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(R.drawable.icona_wa_3, n.icon);
		assertEquals("In esecuzione (0)", shadowOf(n).getContentText().toString());
		// Reports GPS available straight to the service's sensor handler, without any fix. The
		// notification updates at once, with no idle.
		host.service.srvSensors.onStatusChangedCommon("gps", android.location.LocationProvider.AVAILABLE, null);
		assertEquals("GPS attivo (1)", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
		host.online(45.0, 9.0);
		n = shadowOf(nm).getNotification(1);
		// After login the icon changes as well as the text.
		assertEquals(R.drawable.icona_wa_1, n.icon);
		assertEquals("Collegato al server (7)", shadowOf(n).getContentText().toString());
	}

	// the user acts before Android has delivered the service's binding
	@Test
	public void whatIsAndExitBeforeTheServiceIsBound() {
		// bound false means the view is not made visible and the main looper is not run, so the
		// clicks below reach the activity before its service connection arrives.
		HelloAndroid a = (HelloAndroid) host.launch(new Intent(host.app, HelloAndroid.class), false);
		a.findViewById(R.id.WhatIsButton).performClick();
		// Without the service, What Is reports a network error and starts no activity.
		assertEquals(a.getString(R.string.AppNetworkError), host.toast());
		assertNull(shadowOf(a).getNextStartedActivity());
		host.menu(a, HelloAndroid.MNU_EXIT);
		assertTrue(a.isFinishing());
		// Exit still finishes the activity and asks Android to stop the service.
		assertEquals(WalkingService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void exitStopsTheServiceAndItsThreads() {
		HelloAndroid a = online();
		host.menu(a, HelloAndroid.MNU_EXIT);
		assertTrue(a.isFinishing());
		assertEquals(WalkingService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// Destroys the service as Android would once it is stopped and unbound. Its timer must
		// then hold no pending update task.
		host.stopService();
		Handler timer = ReflectionHelpers.getField(host.service, "pTimerHandler");
		assertFalse(timer.hasCallbacks(ReflectionHelpers.getField(host.service, "pTimerUpdateTask")));
		// No live thread may still be inside a run method of a class in the service package.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				assertFalse(e.toString(), e.getClassName().startsWith("org.pritevel.helloandroid.service.")
						&& e.getMethodName().equals("run"));
	}
}
