/*
 * Shows a preference screen built from the prefs XML resource; the framework saves the values to
 * the default shared preferences.
 */
package org.pritevel.helloandroid;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preferences extends PreferenceActivity {

	//--------------------------------------------------------------------------
	// :: Create 
	//--------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d( Costants.APP_LOG_NAME, "Preferences.onCreate Budnle"+savedInstanceState );
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, which sets up the preference manager that the resource
		// is inflated into.
		addPreferencesFromResource(R.xml.prefs);
	}
}
