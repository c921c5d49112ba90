/*
 * Two sport categories, with conversions to and from integer codes and lowercase names; the static
 * toString(SportCategory) gives "skate" or "snow", not the constant name.
 */
package iwa.mobile.android.spotdigger.models;

public enum SportCategory {
	SPOT_SKATE,
	SPOT_SNOW;
	
	/**
	 * Codes other than 0 and 1 fall back to SPOT_SKATE.
	 */
	public static SportCategory fromInteger(int x) {
        switch(x) {
        case 0:
            return SPOT_SKATE;
        case 1:
            return SPOT_SNOW;
        }
        return SPOT_SKATE;
    }

	public static int toInteger (SportCategory sportCategory){
		if (sportCategory == SPOT_SKATE){
			return 0;
		}
		else if (sportCategory == SPOT_SNOW){
			return 1;
		}
		return -1;
	}
	
	 /**
	  * Only null or "skate" in any case gives SPOT_SKATE; every other string, such as "Snow" or
	  * "surf", gives SPOT_SNOW.
	  */
	 public static SportCategory fromString(String x) {
			if (x == null)
				return SPOT_SKATE;
			
			if (x.equalsIgnoreCase("skate"))
				return SPOT_SKATE;
			
			return SPOT_SNOW;
		}
	 
	 public static String toString(SportCategory sportCategory){
		 if(sportCategory == SPOT_SKATE){
			 return "skate";
		 }
		 else if(sportCategory == SPOT_SNOW){
			 return "snow";
		 }
		 return "";
	 }
}
