/*
 * Sort orders for spot lists; toInteger maps them to 0, 1 and 2 in declaration order, matching
 * each constant's ordinal.
 */
package iwa.mobile.android.spotdigger.models;

public enum SpotSorting
{
	Distance,
	Popularity,
	Rating;
	
	public static int toInteger(SpotSorting sorting)
	{
		int result = 0;
		switch (sorting)
		{
		case Distance:
			result = 0;
			break;
		case Popularity:
			result = 1;
			break;
		case Rating:
			result = 2;
			break;
		}
		return result;
	}
}
