/*
 * Spot list filters, each with a fixed integer code.
 */
package iwa.mobile.android.spotdigger.models;

public enum SpotFilter {
    all_spot,
    new_spot,
    favorite,
    my_spot;

    /**
     * Maps 0 to 3 in declaration order; any other value falls back to all_spot.
     */
    public static SpotFilter fromInteger(int value) {
        switch(value) {
            case 0:
                return all_spot;
            case 1:
                return new_spot;
            case 2:
                return favorite;
            case 3:
                return my_spot;
        }
        return all_spot;
    }

    /**
     * Inverse of fromInteger; null gives 0, the all_spot code.
     */
    public static int toInteger(SpotFilter type) {
        if(type==all_spot)
            return 0;
        else if(type==new_spot)
            return 1;
        else if(type==favorite)
            return 2;
        else if(type==my_spot)
            return 3;
        return 0;
    }
}
