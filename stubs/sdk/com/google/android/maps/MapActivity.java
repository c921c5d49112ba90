// Stand-in for Google Maps v1's MapActivity (the SDK cannot be had): the base of the activities
// that show a MapView; here it adds nothing to Activity.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
