/*
 * Holds the shared Facebook client, its async runner and the application context together.
 */
package iwa.mobile.android.spotdigger.facebook;

import android.content.Context;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

public class FBData {
	public Facebook facebook;
	public Context applicationContext;
	public AsyncFacebookRunner asyncRunner;
}
