// Stand-in for Google Play services' LocationClient (the old SDK is not served): hands on to
// Android's LocationManager, using its GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Never fails to connect: failedListener is dropped, and there is no disconnect or
 * removeLocationUpdates as in the real client.
 */
public class LocationClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private volatile boolean connected = false;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Returns at once; the client connects, and onConnected(null) is called, on the main looper. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	/** The newest last known fix of the providers (the more accurate one on a tie), or null. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null)
				continue;
			if (best == null || location.getTime() > best.getTime()
					|| (location.getTime() == best.getTime() && location.getAccuracy() < best.getAccuracy()))
				best = location;
		}
		return best;
	}

	/**
	 * Passes the providers' fixes to listener on the main looper, until request's number of
	 * updates has been passed on.
	 */
	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			private int count = 0;

			public void onLocationChanged(Location location) {
				if (count >= request.getNumUpdates())
					return;
				count++;
				if (count == request.getNumUpdates())
					locationManager.removeUpdates(this);
				listener.onLocationChanged(location);
			}
		};
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider))
				locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
		}
	}
}
