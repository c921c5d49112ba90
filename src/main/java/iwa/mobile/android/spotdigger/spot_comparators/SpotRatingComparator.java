/*
 * Orders spots by descending rating, highest first, by returning -1 when the first spot's rating
 * is larger; equal ratings give 0.
 */
package iwa.mobile.android.spotdigger.spot_comparators;

import iwa.mobile.android.spotdigger.models.Spot;

import java.util.Comparator;

public class SpotRatingComparator implements Comparator<Spot>{

	@Override
	public int compare(Spot spot1, Spot spot2) {
		return spot1.getRating() < spot2.getRating() ? 1 : spot1.getRating() > spot2.getRating() ? -1 : 0;
		
	}

}
