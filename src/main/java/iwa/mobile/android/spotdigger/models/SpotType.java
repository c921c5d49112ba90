/*
 * Spot kinds, with mappings to and from integer codes and strings.
 */
package iwa.mobile.android.spotdigger.models;

public enum SpotType
{
	SPOT_TYPE_STREET, //0
	SPOT_TYPE_PARK_RESORT, //1
	SPOT_TYPE_SHOP; //2
	
	/**
	 * Codes 0 to 2 map directly; any other value, e.g. 7 or -1, falls back to park/resort.
	 */
	public static SpotType fromInteger(int value)
	{
		SpotType spotType;
		switch (value)
		{
		case 0:
			spotType = SpotType.SPOT_TYPE_STREET;
			break;
		case 1:
			spotType = SpotType.SPOT_TYPE_PARK_RESORT;
			break;
		case 2:
			spotType = SpotType.SPOT_TYPE_SHOP;
			break;
		default:
			spotType = SpotType.SPOT_TYPE_PARK_RESORT;
			break;
		}
		return spotType;
	}
	
	public static int toInteger(SpotType spotType)
	{
		// A null type also yields 1.
		int value = 1;
		if (spotType == SpotType.SPOT_TYPE_STREET) value = 0;
		else if (spotType == SpotType.SPOT_TYPE_PARK_RESORT) value = 1;
		else if (spotType == SpotType.SPOT_TYPE_SHOP) value = 2;
		return value;
	}
	
	/**
	 * "park" and "resort" both map to park/resort, "shop" maps to shop, any other text such as
	 * "bowl" maps to street, and null maps to park/resort.
	 */
	public static SpotType fromString(String value)
	{
		if (value != null)
		{
			if (value.equalsIgnoreCase("park") || value.equalsIgnoreCase("resort")) return SpotType.SPOT_TYPE_PARK_RESORT;
			else if (value.equalsIgnoreCase("shop")) return SpotType.SPOT_TYPE_SHOP;
			else return SpotType.SPOT_TYPE_STREET;
		}
		else return SpotType.SPOT_TYPE_PARK_RESORT;
	}
	
	/**
	 * Park/resort is named by sport: "park" for SPOT_SKATE and "resort" otherwise, and fromString
	 * reads either back as the same type; a null type returns null.
	 */
	public static String toString(SpotType spotType, SportCategory sportCategory)
	{
		String value = null;
		if (spotType == SpotType.SPOT_TYPE_STREET) value = "street";
		else if (spotType == SpotType.SPOT_TYPE_PARK_RESORT)
		{
			if (sportCategory == SportCategory.SPOT_SKATE) value = "park";
			else value = "resort";
		}
		else if (spotType == SpotType.SPOT_TYPE_SHOP) value = "shop";
		return value;
	}
}
