/*
 * Turns the platform LocationListener into one abstract callback: each fix goes to
 * newLocationAvailable together with the quality that BestLocationComparator.qualify gives it.
 */
package fi.fenrotec.android.location_service.location_monitoring;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import fi.fenrotec.android.location_service.tools.BestLocationComparator;

/**
 * Reports every fix it receives, qualified by its accuracy.
 */
public abstract class AdaptiveLocationListener implements LocationListener {

	/**
	 * Provider status changes and enable or disable events are dropped, so subclasses see only
	 * fixes.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onLocationChanged(Location location) {
		newLocationAvailable(location, BestLocationComparator.qualify(location));
	}
	
	public abstract void newLocationAvailable(Location location, BestLocationComparator.LOCATION_QUALITY quality);

}
