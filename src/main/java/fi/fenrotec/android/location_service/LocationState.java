package fi.fenrotec.android.location_service;

import android.location.Location;

import fi.fenrotec.android.location_service.tools.BestLocationComparator;

/**
 * Can contain either last known location or the current location of the device.
 * Might contain an empty location.
 * 
 * NOTE: This is a simple POJO with no getter and setters.
 * 
 */
public class LocationState {
	/**
	 * Location
	 */
	public final Location location;
	/**
	 * Taken as given; it is not checked against the location's accuracy here.
	 */
	public final BestLocationComparator.LOCATION_QUALITY locationQuality;

	/**
	 * Package-private, so only classes in this package can create states.
	 */
	LocationState(Location l, BestLocationComparator.LOCATION_QUALITY quality) {
		location = l;
		locationQuality = quality;
	}
}
