// Stand-in for the Flurry analytics SDK's FlurryAgent (that SDK is not served): analytics that
// sends nothing; every call is a no-op.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Ignores every argument, the API key and the event parameters included.
 */
public class FlurryAgent {

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
