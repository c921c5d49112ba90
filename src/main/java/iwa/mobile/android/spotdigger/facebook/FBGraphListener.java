package iwa.mobile.android.spotdigger.facebook;

import android.app.Activity;

import com.facebook.android.Facebook;

/**
 * Receives a Graph request's outcome, or the notice that the device is offline.
 */
public interface FBGraphListener {
	void onRequestFinish(FBGraphResult result, Facebook fbInstance);
	void onNoInternetConnection(Activity activity);
}
