/*
 * Orders spots by ascending distance, so sorting with it puts the nearest spot first; equal
 * distances compare as 0.
 */
package iwa.mobile.android.spotdigger.spot_comparators;

import iwa.mobile.android.spotdigger.models.Spot;

import java.util.Comparator;

public class SpotDistanceComparator implements Comparator<Spot>{

	@Override
	public int compare(Spot spot1, Spot spot2) {
		return spot1.getDistance() < spot2.getDistance() ? -1 : spot1.getDistance() > spot2.getDistance() ? 1 : 0;
		
	}

}
