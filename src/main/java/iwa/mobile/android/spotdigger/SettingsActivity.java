/*
 * Preference screen that inflates the preference XML, so the framework stores the user's choice in
 * the default shared preferences.
 */
package iwa.mobile.android.spotdigger;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows R.xml.preferences: the distance unit stored under "distanceOptions" as "km" or "mile".
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
