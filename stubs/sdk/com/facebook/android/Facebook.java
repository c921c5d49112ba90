// Stand-in for the old Facebook SDK's Facebook client (that SDK is not served): a sign-in
// service without network. authorize grants what is asked for with a token made here, and
// request answers the Graph calls the app makes from this session's state.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Works from memory with no network: authorize shows no dialog, never reports an error or a
 * cancel, grants every permission asked for, and ignores its activity and activityCode.
 */
public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	private static final long TOKEN_LIFETIME = 60L * 24 * 3600 * 1000;
	private static final AtomicLong lastId = new AtomicLong();

	private final String appId;
	private volatile String accessToken = null;
	/** When the token expires, in ms since the epoch; 0 means never. */
	private volatile long accessExpires = 0;
	/** Every permission granted to this app so far. */
	private final Set<String> permissions = new TreeSet<String>();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Completes later on the main thread: grants the permissions (an entry may hold several,
	 * split on commas), makes a token unless the session is still valid, and calls onComplete
	 * with access_token and expires_in.
	 */
	public void authorize(Activity activity, final String[] permissions, int activityCode, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				synchronized (Facebook.this) {
					for (String entry : permissions)
						for (String permission : entry.split(","))
							if (permission.trim().length() > 0)
								Facebook.this.permissions.add(permission.trim());
					if (!isSessionValid())
						accessToken = "fb-" + appId + "-" + UUID.randomUUID();
					// Unlike the SDK, which takes the expiry from the server's answer, this always
					// sets now plus 60 days (60 × 24 × 3600 × 1000 ms), even when the old token is
					// kept.
					accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
				}
				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
				listener.onComplete(values);
			}
		});
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Ends the session; the permissions granted stay granted. */
	public void logout(Context context) {
		accessToken = null;
		accessExpires = 0;
	}

	/**
	 * Answers as the Graph API would: GET me/permissions lists the granted permissions, a POST is
	 * recorded in the log (tag "Facebook") and gets a new id. Without a valid session, and for any
	 * other call, the answer is a Graph error.
	 */
	public synchronized String request(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
		if (!isSessionValid())
			return error("Error validating access token: the session is invalid.", "OAuthException", 190);
		if ("GET".equals(httpMethod) && "me/permissions".equals(graphPath)) {
			JSONObject granted = new JSONObject();
			for (String permission : permissions)
				granted.put(permission, 1);
			return new JSONObject().put("data", new JSONArray().put(granted)).toString();
		}
		if ("POST".equals(httpMethod)) {
			String id = String.valueOf(lastId.incrementAndGet());
			Log.i("Facebook", "POST " + graphPath + " " + parameters + " -> id " + id);
			return new JSONObject().put("id", id).toString();
		}
		return error("Unsupported " + httpMethod + " request to " + graphPath, "GraphMethodException", 100);
	}

	private static String error(String message, String type, int code) throws JSONException {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
		return new JSONObject().put("error", error).toString();
	}
}
