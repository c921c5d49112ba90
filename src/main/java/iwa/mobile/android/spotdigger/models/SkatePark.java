/*
 * Models a skate park as a Spot with three string lists (spot types, materials, obstacles) and
 * three yes/no flags, and moves them between four forms. parseOptionalDetail fills the fields from
 * a string map of comma-separated values, addOptionalDetail writes them back into a JSON object,
 * and writeToParcel with the Parcel constructor carries them across a Parcel.
 * getSpotInformationSections builds a read-only view, getSpotEditSections builds eight editable
 * sections in a fixed order, and processEditData reads those sections back by index. The section
 * order and the parcel field order must each stay matched between their writer and reader.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationEditTextRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationLikeRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationOptionRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRatingView;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSwitchRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationTextRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SkatePark extends Spot {

    /**
     * A null list means the value is absent: the string getters then return null, and
     * addOptionalDetail leaves the key out of the JSON.
     */
    private ArrayList<String> spotType;
    private ArrayList<String> material;
    private ArrayList<String> obstacles;
    /**
     * The three flags start false and keep that value whenever a parcel or map carries nothing for
     * them.
     */
    private boolean lights;
    private boolean entranceFee;
    private boolean protection;

    /**
     * Used for a park made locally rather than parsed; the lists stay null until a setter, parsing
     * or editing fills them.
     */
    public SkatePark() {
        setSportCategory(SportCategory.SPOT_SKATE);
        setSpotType(SpotType.SPOT_TYPE_PARK_RESORT);
    }

    /**
     * Only the Spot constructor runs; this class sets none of its own fields here.
     */
    public SkatePark(String payload) {
        super(payload);
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the list also changes this
     * park; the other list getters behave the same way.
     */
    public ArrayList<String> getSpotType() {
        return spotType;
    }

    public void setSpotType(ArrayList<String> spotType) {
        this.spotType = spotType;
    }

    public ArrayList<String> getMaterial() {
        return material;
    }

    public void setMaterial(ArrayList<String> material) {
        this.material = material;
    }

    public ArrayList<String> getObstacles() {
        return obstacles;
    }

    public void setObstacles(ArrayList<String> obstacles) {
        this.obstacles = obstacles;
    }

    public boolean isLights() {
        return lights;
    }

    public void setLights(boolean lights) {
        this.lights = lights;
    }

    public boolean isEntranceFee() {
        return entranceFee;
    }

    public void setEntranceFee(boolean entranceFee) {
        this.entranceFee = entranceFee;
    }

    public boolean isProtection() {
        return protection;
    }

    public void setProtection(boolean protection) {
        this.protection = protection;
    }

    @Override
    public void initOptionalAttributesWithSpot(Spot spot) {
        try
        {
            SkatePark skateSpot =(SkatePark)spot;
            spotType = skateSpot.getSpotType();
            material = skateSpot.getMaterial();
            obstacles = skateSpot.getObstacles();
            lights = skateSpot.isLights();
            entranceFee = skateSpot.isEntranceFee();
            protection = skateSpot.isProtection();
        }
        catch(Exception ex){}

    }

    /**
     * readStringList fills an existing list, so the Parcel constructor calls this to give it
     * empty, non-null lists to read into.
     */
    private void initializeParseData() {
        spotType = new ArrayList<String>();
        material = new ArrayList<String>();
        obstacles = new ArrayList<String>();
    }

    @Override
    public void parseOptionalDetail(HashMap<String, String> optionalDetails) {
        Iterator<String> keys = optionalDetails.keySet().iterator();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetails, key, "spot_type")) {
                if (SpotDiggerFunctions.checkIfStringNotEmpty(optionalDetails.get(key))) {
                    // A new list replaces any earlier one rather than appending to it, so only the
                    // last matching value survives.
                    spotType = new ArrayList<String>();
                    String[] spotTypes = optionalDetails.get(key).split(",");
                    for (String string : spotTypes) {
                        spotType.add(string);
                    }
                }
            }
            else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetails, key, "materials")) {
                if (SpotDiggerFunctions.checkIfStringNotEmpty(optionalDetails.get(key))) {
                    material = new ArrayList<String>();
                    String[] strMaterials = optionalDetails.get(key).split(",");
                    for (String string : strMaterials) {
                        material.add(string);
                    }
                }
            }
            else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetails, key, "obstacles")) {
                if (SpotDiggerFunctions.checkIfStringNotEmpty(optionalDetails.get(key))) {
                    obstacles = new ArrayList<String>();
                    String[] strObstacles = optionalDetails.get(key).split(",");
                    for (String string : strObstacles) {
                        obstacles.add(string);
                    }
                }
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetails, key, "lights")) {
                // The flag conversion is left wholly to GetBoolValueFromResponse; whatever it
                // returns is stored.
                lights = SpotDiggerFunctions.GetBoolValueFromResponse(optionalDetails.get(key));
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetails, key, "entrance_fee")) {
                entranceFee = SpotDiggerFunctions.GetBoolValueFromResponse(optionalDetails.get(key));
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetails, key, "protection")) {
                protection = SpotDiggerFunctions.GetBoolValueFromResponse(optionalDetails.get(key));
            }
        }

    }

    @Override
    public void addOptionalDetail(JSONObject data) {
        try {
            if(spotType != null) {
                // Stores the comma-joined text produced by arrayToCommaSeparateString, the
                // counterpart of the comma split used in parseOptionalDetail.
                data.put("spot_type", getSpotTypeString());
            }
            if(material != null) {
                data.put("materials", getMaterialString());
            }
            if(obstacles != null) {
                data.put("obstacles", getObstaclesString());
            }
            data.put("lights", lights ? "yes" : "no");
            data.put("entrance_fee", entranceFee ? "yes" : "no");
            // Protection is written as "required" or "no", while the other two flags use "yes" or
            // "no".
            data.put("protection", protection ? "required" : "no");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSpotTypeString() {

        if(spotType!= null) {
            return SpotDiggerFunctions.arrayToCommaSeparateString(spotType);
        }
        return null;
    }

    public String getMaterialString() {

        if(material!= null) {
            return SpotDiggerFunctions.arrayToCommaSeparateString(material);
        }
        return null;
    }

    public String getObstaclesString() {

        if(obstacles!= null) {
            return SpotDiggerFunctions.arrayToCommaSeparateString(obstacles);
        }
        return null;
    }
    @Override
    public int getSpotIconDrawable() {
        // Picks the checked-in icon once the user has checked in here, and the plain skate icon
        // otherwise.
        return isAlreadyCheckedIn() ? R.drawable.checkedicon_skate : R.drawable.redicon_skate;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(spotType);
        dest.writeStringList(material);
        dest.writeStringList(obstacles);
        dest.writeValue(lights);
        dest.writeValue(entranceFee);
        dest.writeValue(protection);
    }

    public SkatePark(Parcel in) {
        // super(in) must run first so that Spot's fields are consumed before this class reads its
        // own.
        super(in);
        initializeParseData();
        // A list written as null comes back here as an empty list, not as null.
        in.readStringList(spotType);
        in.readStringList(material);
        in.readStringList(obstacles);
        // readValue returns a boxed Boolean; the null check keeps the false default if nothing was
        // stored.
        Object tmpObjectLight = in.readValue(Boolean.class.getClassLoader());
        if (tmpObjectLight != null) {
            lights = (Boolean) tmpObjectLight;
        }

        Object tmpObjectEntranceFee = in.readValue(Boolean.class.getClassLoader());
        if (tmpObjectEntranceFee != null) {
            entranceFee = (Boolean) tmpObjectEntranceFee;
        }

        Object tmpObjectProtection = in.readValue(Boolean.class.getClassLoader());
        if (tmpObjectProtection != null) {
            protection = (Boolean) tmpObjectProtection;
        }
    }

    @Override
    public ArrayList<SpotInformationSection> getSpotInformationSections(Context context) {
        ArrayList<SpotInformationSection> _arrayOfSections = new ArrayList<SpotInformationSection>();
        SpotInformationSection _section = new SpotInformationSection("Basic Info", 25);

        if (SpotDiggerApplication.isStringNotNullOrEmpty(getSpotTypeString())) {

            SpotInformationTextRow _spotTypeRow = new SpotInformationTextRow(context);
            _spotTypeRow.setRowData("Spot Type", getSpotTypeString());
            _section.addSectionRow(_spotTypeRow);
        }

        if (SpotDiggerApplication.isStringNotNullOrEmpty(getMaterialString())) {
            SpotInformationTextRow _materialRow = new SpotInformationTextRow(context);
            _materialRow.setRowData("Materials", getMaterialString());
            _section.addSectionRow(_materialRow);
        }

        if (SpotDiggerApplication.isStringNotNullOrEmpty(getObstaclesString())) {
            SpotInformationTextRow _obstaclesRow = new SpotInformationTextRow(context);
            _obstaclesRow.setRowData("Obstacles", getObstaclesString());
            _section.addSectionRow(_obstaclesRow);
        }

        SpotInformationTextRow _lightsRow = new SpotInformationTextRow(context);
        _lightsRow.setRowData("Lights", isLights() ? "Yes" : "No");
        _section.addSectionRow(_lightsRow);

        SpotInformationTextRow _entranceFeeRow = new SpotInformationTextRow(context);
        _entranceFeeRow.setRowData("Entrance Fee", isEntranceFee() ? "Yes" : "No");
        // The wider title weight makes room for the longer "Entrance Fee" label, and the same is
        // done for "Protection Needed".
        _entranceFeeRow.setTitleWeight(50.0f);
        _section.addSectionRow(_entranceFeeRow);

        SpotInformationTextRow _protectionRow = new SpotInformationTextRow(context);
        _protectionRow.setRowData("Protection Needed", isProtection() ? "Required" : "No");
        _protectionRow.setTitleWeight(50.0f);
        _section.addSectionRow(_protectionRow);

        if (SpotDiggerApplication.isStringNotNullOrEmpty(getCreatedBy())) {
            SpotInformationTextRow _createdByRow = new SpotInformationTextRow(context);
            // The creator row is the only row set to a single-line value.
            _createdByRow.setValueSingleLine();
            _createdByRow.setRowData("Created by", getCreatedBy());
            _section.addSectionRow(_createdByRow);
        }


        if (SpotDiggerApplication.isStringNotNullOrEmpty(getWhoLikeThis())) {
            SpotInformationLikeRow _likeRow = new SpotInformationLikeRow(context);
            _likeRow.setRowData(getWhoLikeThis());
            _section.addSectionRow(_likeRow);
        }
        _arrayOfSections.add(_section);
        return _arrayOfSections;

    }

    @Override
    public ArrayList<SpotInformationSection> getSpotEditSections(Context _context) {
        ArrayList<SpotInformationSection> _arrayOfSections = new ArrayList<SpotInformationSection>();

        SpotInformationSection _spotNameSection = new SpotInformationSection("Spot Name", 16);

        SpotInformationEditTextRow _spotNameEdittext = new SpotInformationEditTextRow(_context);
        _spotNameEdittext.setRowData(getName(), true);
        _spotNameEdittext.setEditTextBackgroundDrawable(R.drawable.edittext_border);
        _spotNameSection.addSectionRow(_spotNameEdittext);
        _spotNameSection.setSectionBackground(_context.getResources().getDrawable(R.drawable.group_table_bg));
        _spotNameSection.setMargin(0, 10, 20, 10);
        _arrayOfSections.add(_spotNameSection);


        SpotInformationSection _otherInfoSection = new SpotInformationSection("Comment", 16);
        SpotInformationEditTextRow _otherInfoEdittext = new SpotInformationEditTextRow(_context);
        // A missing comment is shown as an empty editable field rather than left unset.
        if (SpotDiggerApplication.isStringNotNullOrEmpty(getOtherInfo())) {
            _otherInfoEdittext.setRowData(getOtherInfo(), true);
        } else {
            _otherInfoEdittext.setRowData("", true);
        }
        _otherInfoEdittext.setEditTextBackgroundDrawable(R.drawable.edittext_border);
        _otherInfoSection.addSectionRow(_otherInfoEdittext);
        _otherInfoSection.setSectionBackground(_context.getResources().getDrawable(R.drawable.group_table_bg));
        _otherInfoSection.setMargin(0, 10, 0, 10);
        _arrayOfSections.add(_otherInfoSection);

        SpotInformationSection _skateParkTypeSection = new SpotInformationSection("", 0);
        SpotInformationSwitchRow _skateParkTypeSwitch = new SpotInformationSwitchRow(_context);
        _skateParkTypeSwitch.setTitleColor(Color.WHITE);
        boolean _switchValue = false;
        // The switch reads Indoor only when the whole joined spot type equals "indoor", ignoring
        // case. A list such as ["Indoor"] turns it on, while ["Outdoor"] or null leaves it off.
        if (this.getSpotTypeString()!= null) {
            _switchValue = this.getSpotTypeString().equalsIgnoreCase("indoor");
        }
        // The switch value maps back to the single spot type "Indoor" or "Outdoor" in
        // processEditData.
        _skateParkTypeSwitch.setRowData("Park Type", _switchValue, "Indoor", "Outdoor");
        _skateParkTypeSwitch.setTextSize(21);
        _skateParkTypeSection.addSectionRow(_skateParkTypeSwitch);

        _arrayOfSections.add(_skateParkTypeSection);


        SpotInformationSection _skateParkMaterialSection = new SpotInformationSection("Materials", 16);

        SpotInformationOptionRow _materialOptions = new SpotInformationOptionRow(_context);
        ArrayList<String> _materialNames = new ArrayList<String>();
        _materialNames.add("Asphalt");
        _materialNames.add("Metal");
        _materialNames.add("Concrete");
        _materialNames.add("Wood");
        _materialNames.add("Stone");

        // The current materials are passed as comma-joined text, alongside the fixed list of
        // choices; getStr returns null when there is no list.
        _materialOptions.setRowData(_materialNames, this.getMaterialString(), 4);
        _materialOptions.setValueColor(Color.WHITE);
        _materialOptions.setTextSize(13);
        _skateParkMaterialSection.addSectionRow(_materialOptions);

        _arrayOfSections.add(_skateParkMaterialSection);


        SpotInformationSection _skateParkObstacleSection = new SpotInformationSection("Obstacles", 16);
        SpotInformationOptionRow _obstacleOptions = new SpotInformationOptionRow(_context);
        ArrayList<String> _obstacleNames = new ArrayList<String>();
        _obstacleNames.add("Rails");
        _obstacleNames.add("Ledges");
        _obstacleNames.add("Stairs");
        _obstacleNames.add("Banks");
        _obstacleNames.add("Wallrides");
        _obstacleNames.add("Gaps");
        _obstacleNames.add("Mini Ramp");
        _obstacleNames.add("Vert Ramp");
        _obstacleNames.add("Bowl");
        // Like the materials row, this is given the current obstacles as joined text and its row
        // data is later read back as a list of strings.
        _obstacleOptions.setRowData(_obstacleNames, this.getObstaclesString(), 4);
        _obstacleOptions.setValueColor(Color.WHITE);
        _obstacleOptions.setTextSize(13);
        _skateParkObstacleSection.addSectionRow(_obstacleOptions);

        _arrayOfSections.add(_skateParkObstacleSection);


        SpotInformationSection _skateParLightingSection = new SpotInformationSection("", 0);
        SpotInformationSwitchRow _lightsSwitch = new SpotInformationSwitchRow(_context);
        _lightsSwitch.setTitleColor(Color.BLACK);
        // The switch starts at the stored flag, and section 5 is read back as a Boolean.
        _lightsSwitch.setRowData("Lights", this.isLights(), "Yes", "No");
        _lightsSwitch.setTextSize(16);
        _skateParLightingSection.addSectionRow(_lightsSwitch);
        _arrayOfSections.add(_skateParLightingSection);

        SpotInformationSection _skateParkFeeSection = new SpotInformationSection("", 0);
        SpotInformationSwitchRow _feeSwitch = new SpotInformationSwitchRow(_context);
        _feeSwitch.setTitleColor(Color.BLACK);
        _feeSwitch.setRowData("Entrance Fee", this.isEntranceFee(), "Yes", "No");
        _feeSwitch.setTextSize(16);
        _skateParkFeeSection.addSectionRow(_feeSwitch);
        _arrayOfSections.add(_skateParkFeeSection);

        SpotInformationSection _skateParProtectionSection = new SpotInformationSection("", 0);
        SpotInformationSwitchRow _protectionSwitch = new SpotInformationSwitchRow(_context);
        _protectionSwitch.setTitleColor(Color.BLACK);
        // Unlike the display row, which shows "Required", this switch labels the on state "Yes".
        _protectionSwitch.setRowData("Protection Needed", this.isProtection(), "Yes", "No");
        _protectionSwitch.setTextSize(16);
        _skateParProtectionSection.addSectionRow(_protectionSwitch);
        _arrayOfSections.add(_skateParProtectionSection);

        return _arrayOfSections;

    }

    // Section indices follow the order built in getSpotEditSections
    @Override
    public void processEditData(ArrayList<SpotInformationSection> _data, SpotInformationRatingView _spotRatingView) {

        // Each row is cast to SpotInformationRow and its data to the type its row type yields. A
        // reordered or missing section causes a ClassCastException or IndexOutOfBoundsException
        // here.
        String _spotName = ((SpotInformationRow) _data.get(0).getSectionRows().get(0)).getRowData().toString();
        boolean _booleanValue = ((Boolean) ((SpotInformationRow) _data.get(2).getSectionRows().get(0)).getRowData()).booleanValue();

        // An edit always stores exactly one spot type, which replaces any list parsed from the
        // server.
        String _skateParkTypeString = _booleanValue ? "Indoor" : "Outdoor";
        @SuppressWarnings("unchecked")
        ArrayList<String> _skateParkMaterialString = (ArrayList<String>) ((SpotInformationRow) _data.get(3).getSectionRows().get(0)).getRowData();
        @SuppressWarnings("unchecked")
        ArrayList<String> _skateParkObstacleString = (ArrayList<String>) ((SpotInformationRow) _data.get(4).getSectionRows().get(0)).getRowData();
        boolean _skateParkLights = ((Boolean) ((SpotInformationRow) _data.get(5).getSectionRows().get(0)).getRowData()).booleanValue();
        boolean _skateParkEntranceFee = ((Boolean) ((SpotInformationRow) _data.get(6).getSectionRows().get(0)).getRowData()).booleanValue();
        boolean _skateParkProtection = ((Boolean) ((SpotInformationRow) _data.get(7).getSectionRows().get(0)).getRowData()).booleanValue();
        // The comment is read through toString, so whatever the row returns is stored as text,
        // including an empty field.
        String _otherInfo = ((SpotInformationRow) _data.get(1).getSectionRows().get(0)).getRowData().toString();
        // The star rating from the separate rating view is saved with the other fields, so the
        // caller must supply that view along with the sections.
        double _ratingFloatValue = _spotRatingView.getStarRating();


        // All values are read before any setter runs, so a failed cast above leaves this park
        // unchanged.
        this.setName(_spotName);
        ArrayList<String> _spotTypeString = new ArrayList<String>();
        _spotTypeString.add(_skateParkTypeString);
        this.setSpotType(_spotTypeString);
        this.setMaterial(_skateParkMaterialString);
        this.setObstacles(_skateParkObstacleString);
        this.setLights(_skateParkLights);
        this.setEntranceFee(_skateParkEntranceFee);
        this.setProtection(_skateParkProtection);
        this.setOtherInfo(_otherInfo);
        this.setRating(_ratingFloatValue);
    }

    /**
     * Android uses this creator to rebuild a SkatePark from a Parcel; it delegates to the Parcel
     * constructor, so reading order stays defined in one place.
     */
    public static final Parcelable.Creator<SkatePark> CREATOR = new Parcelable.Creator<SkatePark>() {
        @Override
        public SkatePark createFromParcel(Parcel in) {
            return new SkatePark(in);
        }

        @Override
        public SkatePark[] newArray(int size) {
            return new SkatePark[size];
        }
    };

    @Override
    public Drawable getSpotPinDrawable() {
        // Returns one of the shared application-wide drawables, picked by check-in state as in
        // getSpotIconDrawable.
        return (isAlreadyCheckedIn()?SpotDiggerApplication.SpotCheckedInParkPin:SpotDiggerApplication.SkateParkPin);
    }

    @Override
    public Drawable getSpotSelectedPinDrawable() {
        return (isAlreadyCheckedIn()?SpotDiggerApplication.SpotCheckedInParkSelectedPin:SpotDiggerApplication.SkateParkSelectedPin);
    }

    @Override
    public Drawable getSpotCreatePinDrawable() {
        // The create pin is the same whatever the check-in state.
        return (SpotDiggerApplication.SpotSkateParkCreatePin);
    }
}
