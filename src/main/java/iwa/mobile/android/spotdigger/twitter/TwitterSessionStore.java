/*
 * Persists the Twitter access token and its secret in a private preferences file, separate from
 * the backend credentials TwitterUtility reads. save runs after a backend-confirmed login, restore
 * seeds the shared client, and clear runs when logout finishes.
 */
package iwa.mobile.android.spotdigger.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

public class TwitterSessionStore {
	private static final String TOKEN = "access_token";
	private static final String SECRET = "access_token_secret";
	private static final String KEY = "twitter-session";
	 
	public static boolean save(AccessToken token, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, token.getToken());
		editor.putString(SECRET, token.getTokenSecret());
		// Returns whether the commit reached persistent storage.
		return editor.commit();
	}

	/**
	 * Returns the saved token, or null unless both the token and the secret are stored.
	 */
	public static AccessToken restore(Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		String tokenVal = savedSession.getString(TOKEN, null);
		String secretVal = savedSession.getString(SECRET, null);

		if (tokenVal != null && secretVal != null) {
			return new AccessToken(tokenVal, secretVal);
		}
		return null;
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Removes every key in this preferences file, not only the two token entries.
		editor.clear();
		editor.commit();
	}
}
