/*
 * Keeps the best fix seen so far, starting from the given location, and reports each incoming fix
 * that BestLocationComparator ranks above it to the subclass's locationTopped.
 */
package fi.fenrotec.android.location_service.location_monitoring;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import fi.fenrotec.android.location_service.tools.BestLocationComparator;

public abstract class TopThatLocationListener implements LocationListener {

	public TopThatLocationListener(Location startingPoint) {
		locationToTop = startingPoint;
	}
	
	protected Location locationToTop = null;
	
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
		// Built per update so its reference time is now plus the comparator's 10 s grace.
		BestLocationComparator lc = new BestLocationComparator(System.currentTimeMillis());
		int cmpResult = lc.compare(location, locationToTop);
		// Only strictly better fixes count; a null starting point loses to any non-null fix, and
		// an equal timestamp compares as 0 and is dropped.
		if(cmpResult > 0) {
			locationToTop = location;
			BestLocationComparator.LOCATION_QUALITY quality = BestLocationComparator.qualify(locationToTop);
			quality.ordinal();
			BestLocationComparator.LOCATION_QUALITY.OK.ordinal();
			locationTopped(locationToTop, quality);
		}
	}
	
	public abstract void locationTopped(Location topNotch, BestLocationComparator.LOCATION_QUALITY quality);

}
