/*
 * Steps of spot creation, each with a fixed integer code.
 */
package iwa.mobile.android.spotdigger.models;

public enum SpotCreateStep {
    ChooseType,
    LocateSpot,
    AddPhoto,
    EditInformation,
    Preview;

    /**
     * Maps 0 to 4 onto the steps in declaration order; any other value falls back to ChooseType.
     */
    public static SpotCreateStep fromInteger(int value) {
        switch(value) {
            case 0:
                return ChooseType;
            case 1:
                return LocateSpot;
            case 2:
                return AddPhoto;
            case 3:
                return EditInformation;
            case 4:
                return Preview;
        }
        return ChooseType;
    }

    /**
     * Inverse of fromInteger; null gives 0, the same code as ChooseType.
     */
    public static int toInteger(SpotCreateStep type) {
        if(type==ChooseType)
            return 0;
        else if(type==LocateSpot)
            return 1;
        else if(type==AddPhoto)
            return 2;
        else if(type==EditInformation)
            return 3;
        else if(type==Preview)
            return 4;
        return 0;
    }
}
