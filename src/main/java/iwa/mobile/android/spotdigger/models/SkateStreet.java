/*
 * Models a street skate spot and holds its extra attributes on top of what Spot keeps: a list of
 * spot types, a list of best times, a lights flag and four numeric scores. Values come in four
 * ways: from a string map in parseOptionalDetail, from a Parcel in the Parcel constructor, by
 * copying from another spot in initOptionalAttributesWithSpot, or from the edit screen in
 * processEditData. They go out as JSON in addOptionalDetail, into a Parcel in writeToParcel, and
 * as view rows in the information and edit section builders. writeToParcel and the Parcel
 * constructor must handle fields in the same order. processEditData reads edit rows by the section
 * positions that getSpotEditSections creates.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationBestTimeRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationEditTextRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationLikeRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationOptionRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRatingView;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSliderRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSwitchRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationTextRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SkateStreet extends Spot {

    /**
     * Spot type and best time lists stay null until parsing, copying, parcel reading or editing
     * fills them; getters and the string helpers pass that null on.
     */
    private ArrayList<String> spotType;
    private ArrayList<String> bestTime;
    private boolean light;
    /**
     * bustFactor, flat, runUp and runOut are stored as doubles, but editing only ever stores whole
     * numbers (see processEditData).
     */
    private double bustFactor;
    private double flat;
    private double runUp;
    private double runOut;

    /**
     * Tags a new instance with the skate category and the street type through inherited setters;
     * the optional fields keep Java defaults (null lists, false, 0.0).
     */
    public SkateStreet() {
        this.setSportCategory(SportCategory.SPOT_SKATE);
        this.setSpotType(SpotType.SPOT_TYPE_STREET);
    }

    /**
     * Only Spot's JSON handling runs here; the field lists in this class stay null unless that
     * code fills them.
     */
    public SkateStreet(String jsonString) {
        super(jsonString);
    }

    public ArrayList<String> getSpotType() {
        return spotType;
    }

    public void setSpotType(ArrayList<String> spotType) {
        this.spotType = spotType;
    }

    public ArrayList<String> getBestTime() {
        return bestTime;
    }

    public void setBestTime(ArrayList<String> bestTime) {
        this.bestTime = bestTime;
    }

    public boolean isLight() {
        return light;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    public double getBustFactor() {
        return bustFactor;
    }

    public void setBustFactor(double bustFactor) {
        this.bustFactor = bustFactor;
    }

    public double getFlat() {
        return flat;
    }

    public void setFlat(double flat) {
        this.flat = flat;
    }

    public double getRunUp() {
        return runUp;
    }

    public void setRunUp(double runUp) {
        this.runUp = runUp;
    }

    public double getRunOut() {
        return runOut;
    }

    public void setRunOut(double runOut) {
        this.runOut = runOut;
    }


    /**
     * Copies only when the other spot is also a SkateStreet; any other Spot leaves this object
     * unchanged. The two lists are shared by reference, so later changes to one spot's lists show
     * in the other.
     */
    @Override
    public void initOptionalAttributesWithSpot(Spot spot) {
        if (spot instanceof SkateStreet) {
            SkateStreet skateStreetSpot = (SkateStreet) spot;
            this.spotType = skateStreetSpot.getSpotType();
            this.bestTime = skateStreetSpot.getBestTime();
            this.light = skateStreetSpot.isLight();
            this.bustFactor = skateStreetSpot.getBustFactor();
            this.flat = skateStreetSpot.getFlat();
            this.runUp = skateStreetSpot.getRunUp();
            this.runOut = skateStreetSpot.getRunOut();
        }
    }


    /**
     * Parcel.readStringList adds into an existing list, so the Parcel constructor must call this
     * before reading or the reads would have no target.
     */
    private void initializeParseData() {
        spotType = new ArrayList<String>();
        bestTime = new ArrayList<String>();
    }

    @Override
    public void parseOptionalDetail(HashMap<String, String> optionalDetailHashMap) {
        // Each key is checked against the known detail names in turn; keys that match none are
        // ignored, and a later match overwrites an earlier value for the same field.
        Iterator iter = optionalDetailHashMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "spot_type")) {
                // An empty or missing value keeps the previous list. A non-empty value replaces it
                // with a fresh list, so parsing twice does not build up duplicates.
                if (SpotDiggerFunctions.checkIfStringNotEmpty(optionalDetailHashMap.get(key))) {
                    //"Rail,Ledge,Stairs,Wallride,Gap,Bank,Manual Pad,Other"
                    spotType = new ArrayList<String>();
                    // split does not trim, so "Rail,Gap" gives ["Rail", "Gap"] while "Rail, Gap"
                    // gives ["Rail", " Gap"].
                    String[] arraySpotTypes = optionalDetailHashMap.get(key).split(",");
                    for (String type : arraySpotTypes) {
                        spotType.add(type);
                    }
                }
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "best_time")) {
                if (SpotDiggerFunctions.checkIfStringNotEmpty(optionalDetailHashMap.get(key))) {
                    bestTime = new ArrayList<String>();
                    String[] arrayBestTime = optionalDetailHashMap.get(key).split(",");
                    for (String time : arrayBestTime) {
                        bestTime.add(time);
                    }
                }
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "lights")) {
                // The helper turns the map's text into the flag; addOptionalDetail writes it back
                // as "yes" or "no".
                light = SpotDiggerFunctions.GetBoolValueFromResponse(optionalDetailHashMap.get(key));
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "bust_factor")) {
                // Only bust_factor checks for null here. In every numeric branch, text that is not
                // a number makes Double.parseDouble throw NumberFormatException, and this method
                // does not catch it.
                if(optionalDetailHashMap.get(key)!=null)
                    bustFactor = Double.parseDouble(optionalDetailHashMap.get(key));
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "flat")) {
                flat = Double.parseDouble(optionalDetailHashMap.get(key));
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "run_up")) {
                runUp = Double.parseDouble(optionalDetailHashMap.get(key));
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetailHashMap, key, "run_out")) {
                runOut = Double.parseDouble(optionalDetailHashMap.get(key));
            }
        }
    }

    @Override
    public void addOptionalDetail(JSONObject spotObjectDetailJSON) {
        try {
            // The list keys are written only when their lists exist, so a spot with no types or
            // times leaves them out of the JSON. The lists go out as one joined string that
            // parseOptionalDetail can split again.
            if (spotType != null)
                spotObjectDetailJSON.put("spot_type", getSpotTypeString());
            if (bestTime != null)
                spotObjectDetailJSON.put("best_time", getBestTimeString());
            // lights always goes out as the text "yes" or "no", not a JSON boolean; the four
            // scores go out as JSON numbers.
            spotObjectDetailJSON.put("lights", light ? "yes" : "no");
            spotObjectDetailJSON.put("bust_factor", bustFactor);
            spotObjectDetailJSON.put("flat", flat);
            spotObjectDetailJSON.put("run_up", runUp);
            spotObjectDetailJSON.put("run_out", runOut);

        } catch (JSONException e) {
            // If a put fails, the rest of the keys are skipped and the JSON object keeps whatever
            // was already added.
            e.printStackTrace();
        }
    }

    @Override
    public String getSpotTypeString() {
        // Returns null rather than an empty string when the list is missing; the section builders
        // check for both before showing a row.
        return spotType != null ? SpotDiggerFunctions.arrayToCommaSeparateString(spotType) : null;
    }

    public String getBestTimeString() {
        return bestTime != null ? SpotDiggerFunctions.arrayToCommaSeparateString(bestTime) : null;
    }

    @Override
    public int getSpotIconDrawable() {
        // Picks the checked-in street icon resource once the user has checked in, otherwise the
        // red street icon.
        return (isAlreadyCheckedIn()) ? R.drawable.checkedicon_street : R.drawable.redicon_street;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's fields come first, then this class's fields in a fixed order; the Parcel
        // constructor reads them back in exactly this order, so any change here must be made there
        // too.
        super.writeToParcel(out, flags);
        out.writeStringList(spotType);
        out.writeStringList(bestTime);
        // The flag is written as a boxed value, not a primitive, so the reader must use readValue
        // to get it back.
        out.writeValue(light);
        out.writeDouble(bustFactor);
        out.writeDouble(flat);
        out.writeDouble(runUp);
        out.writeDouble(runOut);
    }

    public static final Parcelable.Creator<SkateStreet> CREATOR =
            new Parcelable.Creator<SkateStreet>() {
                public SkateStreet createFromParcel(Parcel in) {
                    return new SkateStreet(in);
                }
                public SkateStreet[] newArray(int size) {
                    return new SkateStreet[size];
                }
            };


    /**
     * Reads in the same order writeToParcel writes: parent data, both lists, the flag, then the
     * four doubles.
     */
    public SkateStreet(Parcel in) {
        super(in);
        initializeParseData();
        in.readStringList(spotType);
        in.readStringList(bestTime);
        // If reading the flag fails for any reason, light keeps its default false and the four
        // doubles are still read.
        try {
            Object lightValue = in.readValue(Boolean.class.getClassLoader());
            if(lightValue!=null) {
                try {
                    // When the stored object is an Integer, this cast throws ClassCastException
                    // and the fallback below reads it: 0 gives false, any other value gives true.
                    light = (boolean) lightValue;
                } catch (Exception ex) {
                    // Older parcels may hold the flag as an int
                    int lightIntValue = (int) lightValue;
                    if (lightIntValue != 0)
                        light = true;
                    else light = false;
                }
            }
        } catch (Exception ex) {

        }
        bustFactor = in.readDouble();
        flat = in.readDouble();
        runUp = in.readDouble();
        runOut = in.readDouble();
    }

    /**
     * Builds one "Basic Info" section. The spot type, best time, creator and likes rows appear
     * only when their text is not null or empty; the three surface sliders, the lights row and the
     * bust factor slider are added every time.
     */
    @Override
    public ArrayList<SpotInformationSection> getSpotInformationSections(Context context) {

        ArrayList<SpotInformationSection> sectionList = new ArrayList<SpotInformationSection >();

        SpotInformationSection spotInformationSection;
        spotInformationSection = new SpotInformationSection("Basic Info", 25.0f);
        if(SpotDiggerApplication.isStringNotNullOrEmpty(getSpotTypeString())) {
            SpotInformationTextRow textRow = new SpotInformationTextRow(context);
            textRow.setRowData("Spot Type", getSpotTypeString());
            spotInformationSection.addSectionRow(textRow);
        }

        SpotInformationSliderRow standardSliderRow = new SpotInformationSliderRow(context);
        // The three surface sliders share the "ROUGH"/"FLAT" label pair. The bust factor slider
        // below uses "HIGH"/"LOW" instead.
        standardSliderRow.setRowData("Flat", R.drawable.slider_background, getFlat(), "ROUGH", "FLAT", false);
        spotInformationSection.addSectionRow(standardSliderRow);

        standardSliderRow = new SpotInformationSliderRow(context);
        standardSliderRow.setRowData("Run Up", R.drawable.slider_background, getRunUp(), "ROUGH", "FLAT", false);
        spotInformationSection.addSectionRow(standardSliderRow);

        standardSliderRow = new SpotInformationSliderRow(context);
        standardSliderRow.setRowData("Run Out", R.drawable.slider_background, getRunOut(), "ROUGH", "FLAT", false);
        spotInformationSection.addSectionRow(standardSliderRow);

        if(SpotDiggerApplication.isStringNotNullOrEmpty(getBestTimeString())) {
            SpotInformationTextRow textRow = new SpotInformationTextRow(context);
            textRow.setRowData("Best Time", getBestTimeString());
            spotInformationSection.addSectionRow(textRow);
        }


        // Unlike the text rows above, lights is always shown; false, including a flag never set,
        // shows "No".
        SpotInformationTextRow textRow = new SpotInformationTextRow(context);
        textRow.setRowData("Lights", isLight()? "Yes" : "No");
        spotInformationSection.addSectionRow(textRow);

        standardSliderRow = new SpotInformationSliderRow(context);
        standardSliderRow.setRowData("Bust Factor", R.drawable.slider_background, getBustFactor(), "HIGH", "LOW", false);
        spotInformationSection.addSectionRow(standardSliderRow);

        if(SpotDiggerApplication.isStringNotNullOrEmpty(getCreatedBy()))
        {
            textRow = new SpotInformationTextRow(context);
            textRow.setValueSingleLine();
            textRow.setRowData("Created by", getCreatedBy());
            spotInformationSection.addSectionRow(textRow);
        }

        if(SpotDiggerApplication.isStringNotNullOrEmpty(getWhoLikeThis()))
        {
            SpotInformationLikeRow likeRow = new SpotInformationLikeRow(context);
            likeRow.setRowData(getWhoLikeThis());
            spotInformationSection.addSectionRow(likeRow);
        }
        sectionList.add(spotInformationSection);
        return sectionList;
    }

    /**
     * Returns nine sections in a fixed order: name, comment, spot type, flat, run up, run out,
     * best time, lights, bust factor. processEditData reads rows by these positions (0 to 8), so
     * adding, removing or reordering a section here means changing the indices there too.
     */
    @Override
    public ArrayList<SpotInformationSection> getSpotEditSections(Context context) {

        // Looked up once and used for the titles of every slider and of the switch.
        int sliderTextViewColor = context.getResources().getColor(R.color.tab_selected_grey);
        ArrayList<SpotInformationSection> editSlidersSections = new ArrayList<SpotInformationSection >();

        SpotInformationSection spotInformationSection = new SpotInformationSection("Spot Name", 16.0f);
        SpotInformationEditTextRow editTextRow = new SpotInformationEditTextRow(context);
        editTextRow.setRowData(getName(), true);
        editTextRow.setEditTextBackground(0);
        editTextRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
        spotInformationSection.addSectionRow(editTextRow);
        spotInformationSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
        spotInformationSection.setMargin(0, 0, 20, 0);
        editSlidersSections.add(spotInformationSection);

        spotInformationSection = new SpotInformationSection("Comment", 16.0f);
        editTextRow = new SpotInformationEditTextRow(context);
        // When the comment text is null or empty, the row gets an empty string instead.
        if(SpotDiggerApplication.isStringNotNullOrEmpty(getOtherInfo()))
            editTextRow.setRowData(getOtherInfo(), true);
        else
            editTextRow.setRowData("", true);
        editTextRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
        spotInformationSection.addSectionRow(editTextRow);
        spotInformationSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
        spotInformationSection.setMargin(0, 0, 0, 0);
        editSlidersSections.add(spotInformationSection);


        spotInformationSection = new SpotInformationSection("Spot Type", 16.0f);
        SpotInformationOptionRow optionRow = new SpotInformationOptionRow(context);
        // These are the only choices offered. The current selection is passed as the joined spot
        // type string, which is null when no types are set.
        ArrayList<String> spotTypeArray = new ArrayList<String>();
        spotTypeArray.add("Rail");
        spotTypeArray.add("Ledge");
        spotTypeArray.add("Stairs");
        spotTypeArray.add("Wallride");
        spotTypeArray.add("Gap");
        spotTypeArray.add("Bank");
        spotTypeArray.add("Manual Pad");
        spotTypeArray.add("Other");
        optionRow.setRowData(spotTypeArray, getSpotTypeString(), 4);
        optionRow.setValueColor(context.getResources().getColor(R.color.tab_selected_grey));
        optionRow.setTextSize(14.0f);
        spotInformationSection.addSectionRow(optionRow);
        spotInformationSection.setMargin(0, 0, 0, 0);
        editSlidersSections.add(spotInformationSection);

        // Each slider gets its own untitled section, which keeps one row per section so
        // processEditData can read row 0 at a fixed index.
        spotInformationSection = new SpotInformationSection("", 0.0f);
        SpotInformationSliderRow standardSliderRow = new SpotInformationSliderRow(context);
        standardSliderRow.setRowData("Flat", R.drawable.slider_background, getFlat(), "ROUGH", "FLAT", true);
        standardSliderRow.setTitleColor(sliderTextViewColor);
        standardSliderRow.setTextSize(16.0f);
        spotInformationSection.addSectionRow(standardSliderRow);
        editSlidersSections.add(spotInformationSection);

        spotInformationSection = new SpotInformationSection("", 0.0f);
        standardSliderRow = new SpotInformationSliderRow(context);
        standardSliderRow.setRowData("Run Up", R.drawable.slider_background, getRunUp(), "ROUGH", "FLAT", true);
        standardSliderRow.setTitleColor(sliderTextViewColor);
        standardSliderRow.setTextSize(16.0f);
        spotInformationSection.addSectionRow(standardSliderRow);
        editSlidersSections.add(spotInformationSection);

        spotInformationSection = new SpotInformationSection("", 0.0f);
        standardSliderRow = new SpotInformationSliderRow(context);
        standardSliderRow.setRowData("Run Out", R.drawable.slider_background, getRunOut(), "ROUGH", "FLAT", true);
        standardSliderRow.setTitleColor(sliderTextViewColor);
        standardSliderRow.setTextSize(16.0f);
        spotInformationSection.addSectionRow(standardSliderRow);
        editSlidersSections.add(spotInformationSection);


        spotInformationSection = new SpotInformationSection("Best Time", 16.0f);
        SpotInformationBestTimeRow standardBestTimeRow = new SpotInformationBestTimeRow(context);
        // The best time row gets the joined string, which may be null when no times are set.
        standardBestTimeRow.setRowData(getBestTimeString());
        spotInformationSection.addSectionRow(standardBestTimeRow);
        editSlidersSections.add(spotInformationSection);

        spotInformationSection = new SpotInformationSection("", 0.0f);
        SpotInformationSwitchRow standardSwitchRow = new SpotInformationSwitchRow(context);
        standardSwitchRow.setTitleColor(sliderTextViewColor);
        standardSwitchRow.setRowData("Lights", isLight(), "Yes", "No");
        standardSwitchRow.setTextSize(16.0f);
        spotInformationSection.addSectionRow(standardSwitchRow);
        editSlidersSections.add(spotInformationSection);


        spotInformationSection = new SpotInformationSection("", 0.0f);
        standardSliderRow = new SpotInformationSliderRow(context);
        // Same "HIGH"/"LOW" labels as the read-only view, but with the last argument true like the
        // other edit sliders here.
        standardSliderRow.setRowData("Bust Factor", R.drawable.slider_background, getBustFactor(), "HIGH", "LOW", true);
        standardSliderRow.setTitleColor(sliderTextViewColor);
        standardSliderRow.setTextSize(16.0f);
        spotInformationSection.addSectionRow(standardSliderRow);
        editSlidersSections.add(spotInformationSection);


        return editSlidersSections;
    }

    @Override
    public void processEditData(ArrayList<SpotInformationSection> editSlidesSectionsData, SpotInformationRatingView ratingView) {
        // Section indices follow the order built in getSpotEditSections
        String spotName = ((SpotInformationRow) editSlidesSectionsData.get(0).getSectionRows().get(0)).getRowData().toString();
        // Each row's data comes back as Object and is cast to the type its row produces; if a row
        // hands back a different type, the cast throws ClassCastException.
        ArrayList<String> selectedSpotType = (ArrayList<String>)((SpotInformationRow) editSlidesSectionsData.get(2).getSectionRows().get(0)).getRowData();
        // The slider values are unboxed to int and then widened to double by the setters, so for
        // example 3 is stored as 3.0.
        int spotFlat = (int)((SpotInformationRow) editSlidesSectionsData.get(3).getSectionRows().get(0)).getRowData();
        int spotRunUp = (int)((SpotInformationRow) editSlidesSectionsData.get(4).getSectionRows().get(0)).getRowData();
        int spotRunOut = (int)((SpotInformationRow) editSlidesSectionsData.get(5).getSectionRows().get(0)).getRowData();
        ArrayList<String> selectedSpotBestTime = (ArrayList<String>)((SpotInformationRow) editSlidesSectionsData.get(6).getSectionRows().get(0)).getRowData();
        boolean isLight = (boolean)((SpotInformationRow) editSlidesSectionsData.get(7).getSectionRows().get(0)).getRowData();
        int spotBustFactor = (int)((SpotInformationRow) editSlidesSectionsData.get(8).getSectionRows().get(0)).getRowData();
        // The comment is read from section 1 even though it is handled after the later sections.
        String otherInfo = ((SpotInformationRow) editSlidesSectionsData.get(1).getSectionRows().get(0)).getRowData().toString();
        // The rating does not come from the edit sections; it is read from the separate rating
        // view.
        double rating = ratingView.getStarRating();

        // Every field is overwritten, including the lists, which are replaced by the row data
        // lists rather than copied into.
        setName(spotName);
        setSpotType(selectedSpotType);
        setFlat(spotFlat);
        setRunUp(spotRunUp);
        setRunOut(spotRunOut);
        setBestTime(selectedSpotBestTime);
        setLight(isLight);
        setBustFactor(spotBustFactor);
        setOtherInfo(otherInfo);
        setRating(rating);

    }

    @Override
    public Drawable getSpotPinDrawable() {
        // Uses the checked-in street pin after a check-in, otherwise the normal street pin; both
        // drawables are held by the application.
        return (isAlreadyCheckedIn())? SpotDiggerApplication.SpotCheckedInStreetPin :SpotDiggerApplication.SkateStreetPin;

    }

    @Override
    public Drawable getSpotSelectedPinDrawable() {
        // Same check-in choice as above, but for the selected state of the pin.
        return (isAlreadyCheckedIn())?SpotDiggerApplication.SpotCheckedInStreetSelectedPin : SpotDiggerApplication.SkateStreetSelectedPin;

    }

    @Override
    public Drawable getSpotCreatePinDrawable() {
        // The create pin does not depend on check-in state.
        return SpotDiggerApplication.SpotSkateStreetCreatePin;
    }
}
