/*
 * Three page views, mapped to and from the integer codes 0, 1 and 2.
 */
package iwa.mobile.android.spotdigger.models;

public enum PageOption {
	List, Map, Feed;

	public static PageOption fromInteger(int x) {
		switch (x) {
		case 0:
			return List;
		case 1:
			return Map;
		case 2:
			return Feed;
		}
		// Codes outside 0 to 2 fall back to List.
		return List;
	}
	
	public static int toInteger(PageOption x)
	{
		// A null argument falls through to 1, the Map code.
		if(x == List)
			return 0;
		else if(x == Map)
			return 1;
		else if(x == Feed)
			return 2;
		else
			return 1;
	}
}
