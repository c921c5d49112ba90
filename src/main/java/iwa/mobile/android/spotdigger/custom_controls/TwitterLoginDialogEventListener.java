/*
 * Callback that receives the Uri once the sign-in WebView reaches the callback address.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.net.Uri;

public interface TwitterLoginDialogEventListener {

	public void onAuthenticationFinish(Uri uri);
}
