package iwa.mobile.android.spotdigger.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import iwa.mobile.android.spotdigger.R;

public class FBUtility {
	
	/**
	 * LoginButton writes to and clears this preferences file and these keys, so the names must
	 * stay in sync with it.
	 */
	public static final String FB_AUTH_SESSION = "authtoken_session";
	public static final String FB_AUTH_TOKEN = "facebook_auth_token";
	public static final String FB_USER_ID = "facebook_user_id";
	public static final String[] PERMISSSIONS = {"publish_stream, email"};
	
	private static FBData fbData = null;

	/**
	 * Synchronized so concurrent first calls build only one instance. The application context of
	 * the first call is kept for the life of the process, and contexts passed later are ignored.
	 */
	public synchronized static FBData initFacebookIfNecessary(Context context) {
		if (fbData == null) {
			fbData = new FBData();
			fbData.facebook = new Facebook(context.getString(R.string.facebook_app_id));
			fbData.asyncRunner = new AsyncFacebookRunner(fbData.facebook);
			fbData.applicationContext = context.getApplicationContext();
			SessionStore.restore(fbData.facebook, context);
		}
		return fbData;
	}
	
	/**
	 * Returns the token saved from the server login response, or "" when not logged in, because
	 * logout removes the key.
	 */
	public static String getFacebookAuthToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(FBUtility.FB_AUTH_SESSION, Context.MODE_PRIVATE);
		return prefs.getString(FBUtility.FB_AUTH_TOKEN, "");
	}
	
	public static String getFacebookUserID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(FBUtility.FB_AUTH_SESSION, Context.MODE_PRIVATE);
		return prefs.getString(FBUtility.FB_USER_ID, "");
	}
	
}
