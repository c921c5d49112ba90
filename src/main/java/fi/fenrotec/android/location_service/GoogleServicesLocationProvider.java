/*
 * A single shared instance wraps a Play services LocationClient, which starts connecting as soon
 * as it is built. Once connected, onConnected asks for at most two high-accuracy updates 10 s
 * apart. Any update runs and then clears the Runnable that returnWhenReady stored while the client
 * was unconnected. getLocation sends the same request again and returns the client's cached last
 * location at once. Callers must call create first: before that, getLocation returns null and
 * returnWhenReady only stores its Runnable.
 */
package fi.fenrotec.android.location_service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class GoogleServicesLocationProvider implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Set only by create, which keeps the first instance; later calls with another context do
	 * nothing.
	 */
	public static GoogleServicesLocationProvider instance = null;

	public Context context;

	public static void create(Context context) {
		if (instance == null) {
			instance = new GoogleServicesLocationProvider(context);
		}
	}

	public void toast(String string) {
	}

	public LocationClient mLocationClient;

	public GoogleServicesLocationProvider(Context context) {
		this.context = context;
		// Create a new location client, using the enclosing class to handle
		// callbacks.
		mLocationClient = new LocationClient(context, this, this);
		// Establish a connection
		mLocationClient.connect();
	}

	/**
	 * Asks for at most two high-accuracy fixes, 10 s apart, then returns the cached last location
	 * right away. Returns null when create was never called or the client is not yet connected.
	 */
	public static Location getLocation() {
		// Any exception from the request is ignored, so the connection check below still decides
		// what is returned.
		try {
			if (instance != null) {
				instance.mLocationClient.requestLocationUpdates(
						new LocationRequest().setPriority(
								LocationRequest.PRIORITY_HIGH_ACCURACY)
								.setInterval(10000) // 10 seconds
								.setNumUpdates(2),
						new LocationListener() {
							public void onLocationChanged(Location loc) {
								if (readyReturn != null) {
									// Runs before clearing, and the field is static, so whichever
									// listener's update arrives first consumes it.
									readyReturn.run();
									readyReturn = null;
								}
							}

						});
			}
		} catch (Exception e) {
		}
		if (instance != null && instance.mLocationClient != null && instance.mLocationClient.isConnected()) {
			return instance.mLocationClient.getLastLocation();
		} else {
			return null;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Issuing the request here means a Runnable stored by returnWhenReady before the
		// connection ran gets run on the first fix.
		mLocationClient.requestLocationUpdates(
				new LocationRequest().setPriority(
						LocationRequest.PRIORITY_HIGH_ACCURACY)
						.setInterval(10000) // 10 seconds
						.setNumUpdates(2),
				new LocationListener() {
					public void onLocationChanged(Location loc) {
						if (readyReturn != null) {
							readyReturn.run();
							readyReturn = null;
						}
					}

				});
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * While unconnected, r replaces any Runnable already waiting, so only the latest one runs;
	 * when connected it runs right away on the caller's thread.
	 */
	public static void returnWhenReady(Runnable r) {
		if (instance == null || instance.mLocationClient == null
				|| !instance.mLocationClient.isConnected()) {
			readyReturn = r;
		} else {
			r.run();
		}
	}

	public static Runnable readyReturn = null;
}
