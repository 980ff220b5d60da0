/*
 * Turns a key-event broadcast into the app's own camera-pressed broadcast: when the intent carries
 * a KeyEvent extra, delivery of the original is stopped and the custom action is sent instead.
 */
package org.pritevel.helloandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class CameraReveiver extends BroadcastReceiver {

	public static final String INTENT_CAMERA_PRESSED = "org.pritevel.helloandroid.WA_CAMERA_PRESSED";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event!=null) {
			// For an ordered broadcast this keeps lower-priority receivers from also handling the
			// key.
			abortBroadcast();
			ctx.sendBroadcast(new Intent(CameraReveiver.INTENT_CAMERA_PRESSED));
			Log.d(Costants.APP_LOG_NAME, "Intent received:"+event );
		}
	}

}
