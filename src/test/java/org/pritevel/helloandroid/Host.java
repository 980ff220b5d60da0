package org.pritevel.helloandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.pritevel.helloandroid.service.WalkingService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import walkingsite.WalkingSite;

/**
 * Plays Android's part for the app under Robolectric, against the stand-in site of stubs/:
 * creates WalkingService when it is started and hands its binder over, launches the
 * activities the app starts, delivers the network broadcast, GPS fixes and orientation.
 */
public class Host extends ExternalResource {

	/**
	 * Shared by every test in the JVM, so the server is started once per data file.
	 */
	public static WalkingSite site;
	private static Path sitePath;

	private final Path pData;
	public Application app;
	public WalkingService service;
	private ServiceController<WalkingService> pService;
	private final List<ActivityController<? extends Activity>> pStack = new ArrayList<ActivityController<? extends Activity>>();

	public Host(String dataFile) {
		pData = Paths.get(dataFile);
	}

	@Override
	protected void before() throws Throwable {
		// A site from another data file is stopped and rebuilt; the same file is only reset.
		if (site != null && !pData.equals(sitePath)) {
			site.stop();
			site = null;
		}
		if (site == null)
			site = new WalkingSite(pData);
		else
			site.reset();
		sitePath = pData;
		app = RuntimeEnvironment.getApplication();
		// commit, not apply, so the values are on disk before the app reads them.
		prefs().edit().putString("W_ServerAddr", "127.0.0.1").putBoolean("W_WantTTS", true).commit();
		// the phone's networks, named as Android names them
		for (NetworkInfo ni : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	@Override
	protected void after() {
		// Null once a test has called stopService, so the service is never destroyed twice.
		if (pService != null)
			stopService();
	}

	public SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	public void login(String user, String pass) {
		prefs().edit().putString("W_UserName", user).putString("W_UserPass", pass).commit();
	}

	// Launches HelloAndroid as the launcher does, with the service it starts and binds
	public HelloAndroid launch() {
		return (HelloAndroid) launch(new Intent(app, HelloAndroid.class));
	}

	// Launches an activity; creates WalkingService the first time the app starts or binds it
	public Activity launch(Intent intent) {
		return launch(intent, true);
	}

	// bound false: the user has the screen before Android delivers the service's binding
	public Activity launch(Intent intent, boolean bound) {
		try {
			// The intent must name its component explicitly.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// onCreate runs before the service exists, so a startService it makes is recorded and
			// picked up below.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
			// The service is created once per Host, with the app's own start intent when there is
			// one.
			if (service == null) {
				Intent start = shadowOf(app).getNextStartedService();
				if (start == null)
					start = new Intent(app, WalkingService.class);
				pService = Robolectric.buildService(WalkingService.class, start).create();
				service = pService.get();
				// Every later bindService to WalkingService receives this binder.
				shadowOf(app).setComponentNameAndServiceForBindService(
						new ComponentName(app, WalkingService.class), service.onBind(start));
			}
			c.start().resume();
			pStack.add(c);
			// Without visible() and idle(), the service connection callback stays queued on the
			// main looper.
			if (bound) {
				c.visible();
				idle();
			}
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	// Launches the activity that 'from' asked for last; 'from' goes to the background
	public Activity next(Activity from) {
		// Taking the intent consumes it, so each started activity is launched once.
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null)
			throw new AssertionError("no activity started");
		// The current top is paused before the next one is created, as on a device.
		pStack.get(pStack.size() - 1).pause();
		return launch(i);
	}

	// The top activity goes (finished or back key), the one below comes back
	public Activity back() {
		// Needs at least two activities on the stack.
		pStack.remove(pStack.size() - 1).pause().stop().destroy();
		Activity a = pStack.get(pStack.size() - 1).resume().get();
		idle();
		return a;
	}

	// The top activity is paused and resumed (screen off and on), binding the service again
	public Activity pauseResume() {
		// Pause and resume only; the activity is not stopped.
		return pStack.get(pStack.size() - 1).pause().resume().get();
	}

	// The phone turns: the top activity is made anew from its saved state
	public Activity recreate() {
		return pStack.get(pStack.size() - 1).recreate().get();
	}

	// Loading dialogs of activity a still on screen
	public static long progressShown(Activity a) {
		// Counts only dialogs whose context wraps a, so dialogs of other activities are ignored.
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog && d.isShowing()
						&& ((ContextWrapper) d.getContext()).getBaseContext() == a).count();
	}

	// Android destroys the stopped service once nothing is bound
	public void stopService() {
		// The service field keeps the instance, so tests can inspect it after destruction.
		pService.destroy();
		pService = null;
	}

	public void networkUp() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		idle();
	}

	public void gpsFix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		// the app asks for a fix every 15 s at most
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// Stamped after the clock moves, so the fix is not older than the 15 s wait.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	public void orientation(float azimuth) {
		// Feeds the service's sensor listener directly with pitch and roll at zero.
		service.srvSensors.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { azimuth, 0, 0 });
		idle();
	}

	// Runs the app's clock, two seconds a tick, until cond holds or 20 s of real time pass
	public void runUntil(BooleanSupplier cond) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (!cond.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out; site log: " + site.log());
			// Moves only the main looper's clock; the sleep gives the app's other threads and the
			// site real time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	// Logs in as user, launches the main screen and brings the app online at lat,lng
	public HelloAndroid start(String user, String pass, double lat, double lng) {
		login(user, pass);
		HelloAndroid a = launch();
		online(lat, lng);
		return a;
	}

	// Network up, logged in, a fix, and friends and mail status loaded
	public void online(double lat, double lng) {
		networkUp();
		runUntil(() -> service.srvServer.isLoggedIn());
		gpsFix(lat, lng);
		runUntil(() -> service.getFriends().size() > 0 && logged("mail_status"));
	}

	/**
	 * Searches the whole site log, so a request made earlier in the test also matches.
	 */
	public boolean logged(String text) {
		for (String line : site.log())
			if (line.contains(text))
				return true;
		return false;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public List<String> spoken() {
		// Only the last TextToSpeech instance is read; empty if the app never made one.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public void longClick(Activity a, int listId, int position) {
		ListView lv = (ListView) a.findViewById(listId);
		// Passes no row view and the position as id, so the listener must work from position
		// alone.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		idle();
	}

	public void menu(Activity a, int itemId) {
		shadowOf(a).clickMenuItem(itemId);
		idle();
	}

	// The surface of a SurfaceView is created (with a size) or goes away
	public void surface(SurfaceView v, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
		// Iterates over a copy so a callback that changes the callback list cannot break the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks()))
			if (created) {
				cb.surfaceCreated(h);
				// Every surface gets format 0 and 320x240.
				cb.surfaceChanged(h, 0, 320, 240);
			} else {
				cb.surfaceDestroyed(h);
			}
	}

	public void clickDialogItem(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
		idle();
	}

	// Android creates a managed dialog before onPrepareDialog; Robolectric's showDialog prepares it first
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity pActivity;
		private final Map<Integer, Dialog> pDialogs = new HashMap<Integer, Dialog>();

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// One dialog per id, made once and reused, while onPrepareDialog runs on every show.
			Dialog d = pDialogs.get(id);
			if (d == null) {
				d = ReflectionHelpers.callInstanceMethod(pActivity, "onCreateDialog", ClassParameter.from(int.class, id));
				// Created before onPrepareDialog so its views exist when prepare looks them up.
				d.create();
				pDialogs.put(id, d);
			}
			ReflectionHelpers.callInstanceMethod(pActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, d));
			d.show();
			return true;
		}
	}
}
