/*
 * Saves and restores a Facebook session's access token and expiry through the private
 * facebook-session preferences file; clear empties that file.
 */
package iwa.mobile.android.spotdigger.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook token and its expiry in their own preferences file, apart from the backend
 * token in FBUtility.FB_AUTH_SESSION.
 */
public class SessionStore {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// Returns commit's result, which is true only when the write reached storage.
		return editor.commit();
	}

	/**
	 * Puts the stored token and expiry into the session. Returns whether the session is then
	 * valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// The defaults go in when nothing is stored: a null token and expiry 0 replace whatever
		// the session held, and the session itself then decides whether it is valid.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Removes both token and expiry. The backend token file is left untouched.
		editor.clear();
		editor.commit();
	}
}
