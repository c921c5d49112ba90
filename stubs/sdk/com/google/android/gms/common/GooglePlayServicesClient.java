// Stand-in for Google Play services' GooglePlayServicesClient (the old SDK is not served): the
// callbacks of a client's connection.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Declares only the callback interfaces, not the real client's connect and disconnect methods.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
