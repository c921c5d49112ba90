package fi.fenrotec.android.location_service.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Location comparison function packed to a class.
 * 
 * The currentTime is used so that calling the constructor each time calls currentTimeMillis() is unnecessary.
 */
public class BestLocationComparator implements Comparator<Location> {

	/**
	 * Ordered best to worst, so a lower ordinal means better accuracy.
	 */
	public static enum LOCATION_QUALITY {
		EXCELLENT, GOOD, OK, INACCURATE, USELESS;
	}

	
	/**
	 * Accuracy in metres assumed for a fix that reports none, unless twice the other fix's
	 * accuracy is larger.
	 */
	private static final float REASONABLE_ACCURACY = 300f;
	
	protected long currentTime;
	
	/**
	 * @param currentTime
	 */
	public BestLocationComparator(long currentTime) {
		// Ages are measured from 10 s ahead, so a fix stamped right now counts as 10000 ms old.
		this.currentTime = currentTime +10000L; // 10sec grace period
	}
	
	/**
	 * Model/policy on which to compare the LOCATIONS
	 * 
	 * no location < everything else
	 * locations with the same time are considered equal
	 *  
	 * @param     l1    The first location.
	 * @param     l2    The second location.
	 * @return    -1 if only the first location is NULL.
	 *    			+1 if only the second location is NULL.
	 *                0 if both are NULL or have the same time,
	 *                otherwise positive when l1 is the better fix and negative when l2 is.
	 * @see       Location
	 * @see       Location#getAccuracy()
	 */
	@Override
	public int compare(Location l1, Location l2) {
		// Equal timestamps give 0 whatever the accuracy, and the stable Collections.sort then
		// keeps such fixes in input order.
		int result;
		if(l1 == null) {
			if(l2 == null) {
				result = 0;
			} else {
				result = -1;
			}
		} else {
			if(l2 == null) {
				result = 1;
			} else {
				if(l1.getTime() > l2.getTime()) {
					result = compareNewerToOlder(l1, l2);
				} else if(l1.getTime() < l2.getTime()) {
					result = -compareNewerToOlder(l2, l1);
				} else {
					result = 0;
				}
			}
		}
		
		return result;
	}

	/**
	 * Qualify a single location based on accuracy only.
	 * 
	 * Useless = 250 meters =< accuracy
	 * INACCURATE 100 meters =< accuracy < 250 meters
	 * OK : 50 meters =< accuracy < 100 meters
	 * GOOD : 10 meters =< accuracy < 50 meters
	 * EXCELLENT : accuracy < 10 meters
	 * 
	 * 
	 * @param location
	 * @return
	 */
	public static LOCATION_QUALITY qualify(final Location location) {
		// Boundaries go to the worse class: 10 m is GOOD and 250 m is USELESS.
		final float accuracy = location.getAccuracy();
		if(accuracy < 10) {
			return LOCATION_QUALITY.EXCELLENT;
		} else if(accuracy < 50) {
			return LOCATION_QUALITY.GOOD;
		} else if(accuracy < 100) {
			return LOCATION_QUALITY.OK;
		} else if(accuracy < 250) {
			return LOCATION_QUALITY.INACCURATE;
		} else {
			return LOCATION_QUALITY.USELESS;
		}
	}
	
	public static void sortByQuality(List<Location> locations) {
		// Sorts ascending, so the best location ends up last.
		Collections.sort(locations, new BestLocationComparator(System.currentTimeMillis()));
	}
	
	public static Location getBestPossibleLasKnownLocation(Context context){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return getBestPossibleLasKnownLocation(locationManager);
	}
	
	public static Location getBestPossibleLasKnownLocation(LocationManager locationManager){
		List<String> providers = locationManager.getAllProviders();
		List<Location> locations = new ArrayList<Location>(providers.size());
		for(String provider : locationManager.getAllProviders()) {
			Location l = locationManager.getLastKnownLocation(provider);
			if(l != null) {
				locations.add(l);
			}
		}
		sortByQuality(locations);
		
		// Last is best. Null when no provider has a last-known fix.
		return locations.isEmpty()?null:locations.get(locations.size()-1);
	}
	
	/**
	 * Compares only accuracy, latitude, longitude and time. Two nulls are equal.
	 */
	public static boolean equals(Location l1, Location l2) {
		if(l1 == l2) {
			return true;
		} else if(l1 == null || l2 == null) {
			return false;
		} else {
			if(l1.getAccuracy() != l2.getAccuracy()
					|| l1.getLatitude() != l2.getLatitude()
					|| l1.getLongitude() != l2.getLongitude()
					|| l1.getTime() != l2.getTime()) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	private int compareNewerToOlder(Location newer, Location older) {
		long newerTimeDistanceFromNow = currentTime -newer.getTime();
		long olderTimeDistanceFormNow =  currentTime -older.getTime();
		
		int factor;
		// compare passes a strictly newer fix first, so factor is 1 here.
		if(newer.getTime() > older.getTime()) {
			factor = 1;
		} else {
			factor = -1;
		}
		// The older location's accuracy is scaled by how much older it is than the newer one, relative to now.
		long timeDifferenceMultiplier = Math.abs(olderTimeDistanceFormNow/newerTimeDistanceFromNow)*factor;
		
		float newerAccuracy;
		float olderAccuracy;
		if(newer.hasAccuracy()) {
			newerAccuracy = newer.getAccuracy();
			if(older.hasAccuracy()) {
				olderAccuracy = older.getAccuracy();
			} else {
				// Example: newer 50 m and older unknown gives 300 m. Newer 200 m gives 400 m.
				olderAccuracy = Math.max(REASONABLE_ACCURACY, newerAccuracy*2);
			}
		} else {
			if(older.hasAccuracy()) {
				olderAccuracy = older.getAccuracy();
				newerAccuracy =  Math.max(REASONABLE_ACCURACY, olderAccuracy*2);
			} else {
				// When neither fix reports accuracy, the newer one wins.
				return 1;
			}
		}
		
		// A positive result means the newer fix has the smaller effective radius.
		return Float.compare(timeDifferenceMultiplier*olderAccuracy, newerAccuracy);
	}
}
