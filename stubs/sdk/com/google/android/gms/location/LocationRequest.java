// Stand-in for Google Play services' LocationRequest (the old SDK is not served): what a
// LocationClient asks LocationManager for.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000;
	private int numUpdates = Integer.MAX_VALUE;

	/** Every request here uses the GPS and network providers, whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	/** Milliseconds between fixes. */
	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	/** After this many fixes the request ends. */
	public LocationRequest setNumUpdates(int numUpdates) {
		// No check here, unlike the real request, which throws IllegalArgumentException for a
		// count of zero or less.
		this.numUpdates = numUpdates;
		return this;
	}

	public int getNumUpdates() {
		return numUpdates;
	}
}
