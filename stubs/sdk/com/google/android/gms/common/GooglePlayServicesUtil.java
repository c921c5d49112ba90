// Stand-in for Google Play services' GooglePlayServicesUtil (the old SDK is not served): the
// stand-in location service is always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, unlike the real check, which reports a missing or outdated service.
		return ConnectionResult.SUCCESS;
	}

	/** No error can occur here, so there is no dialog to show: returns null. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
