/*
 * Orders spots by descending check-in count: the spot with more check-ins compares as smaller, so
 * it sorts first, and ties give 0.
 */
package iwa.mobile.android.spotdigger.spot_comparators;

import iwa.mobile.android.spotdigger.models.Spot;

import java.util.Comparator;

public class SpotPopularComparator implements Comparator<Spot>{

	@Override
	public int compare(Spot spot1, Spot spot2) {
		return spot1.getCheckInCount() < spot2.getCheckInCount() ? 1 : spot1.getCheckInCount() > spot2.getCheckInCount() ? -1 : 0;
		
	}

}
