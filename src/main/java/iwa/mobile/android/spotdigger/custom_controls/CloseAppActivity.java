/*
 * Static helper that ends the app from whichever screen calls it, by closing that screen and the
 * rest of its task stack in one call.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;

/**
 * Closes the app from any of its screens. Not an activity itself: nothing starts it.
 */
public class CloseAppActivity {

	/**
	 * Finishes the given activity and every activity below it in the app's task.
	 */
	public static void stopApplication(Activity activity) {
		activity.finishAffinity();
	}
}
