/*
 * Models a snow street spot: on top of what a Spot holds, it keeps spot types, materials, speed
 * setups and best times as string lists, plus a lights flag and a bust factor. Data comes in from
 * a server key/value map through parseOptionalDetail or from another spot through
 * initOptionalAttributesWithSpot. It goes out as JSON through addOptionalDetail, where each list
 * travels as one comma-joined string. The same fields are written to and read back from a Parcel
 * in one fixed order. getSpotInformationSections builds read-only display rows, while
 * getSpotEditSections builds eight editable sections whose positions processEditData relies on
 * when it writes the user's edits back.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SnowStreet extends Spot {
	/**
	 * Each list stays null until it is set or parsed; the String getters and addOptionalDetail
	 * treat null as absent rather than empty.
	 */
	private ArrayList<String> spotType;
	private ArrayList<String> material;
	private ArrayList<String> speed;
	private ArrayList<String> bestTime;
	private boolean light;
	/**
	 * Parsed values can carry fractions, but values saved from the edit form come from an integer
	 * slider.
	 */
	private double bustFactor;

	/**
	 * Getters return the live list and setters store the given list, not copies, so outside
	 * changes to it change this spot.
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

	public ArrayList<String> getSpeed() {
		return speed;
	}

	public void setSpeed(ArrayList<String> speed) {
		this.speed = speed;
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

	/**
	 * Sets the snow category and the street type for a locally created spot; the four lists stay
	 * null until they are filled.
	 */
	public SnowStreet(){
		this.setSportCategory(SportCategory.SPOT_SNOW);
		this.setSpotType(SpotType.SPOT_TYPE_STREET);
	}
	
	/**
	 * All construction from JSON text is left to Spot; no field of this class is set here.
	 */
	public SnowStreet(String json){
		super(json);
		
	}
	
	@Override
	public void initOptionalAttributesWithSpot(Spot spot) {

		
		// A spot of any other class is ignored and leaves these fields as they were.
		if (spot instanceof SnowStreet){
			SnowStreet snowSpot = (SnowStreet)spot;
			
			// The lists are shared by reference with the source spot, so a later change to a list
			// shows in both spots.
			this.setSpotType(snowSpot.getSpotType());
			this.setMaterial(snowSpot.getMaterial());
			this.setSpeed(snowSpot.getSpeed());
			this.setBestTime(snowSpot.getBestTime());
			this.setLight(snowSpot.isLight());
			this.setBustFactor(snowSpot.getBustFactor());
			
		}
	}
	
	/**
	 * Gives each list an empty instance, because Parcel.readStringList fills a list it is handed
	 * and cannot work on null.
	 */
	private void initializeParseData(){
		this.spotType = new ArrayList<String>();
		this.material = new ArrayList<String>();
		this.speed = new ArrayList<String>();
		this.bestTime = new ArrayList<String>();
	}
	
	@Override
	public void parseOptionalDetail(HashMap<String, String> response) {
		
		// Keys are matched one at a time; a key that matches none of the six names is skipped, and
		// iteration order does not matter since each name sets a different field.
		for(String key: response.keySet()){			
			if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(response, key, "spot_type")) {				
				// A blank value keeps whatever list was already there; otherwise the list is
				// replaced, not appended to: "Ledge,Gap" gives ["Ledge", "Gap"], and since split
				// does not trim, "Ledge, Gap" gives "Ledge" and " Gap".
				if (SpotDiggerFunctions.checkIfStringNotEmpty(response.get(key))){
					this.spotType = new ArrayList<String>();
					for (String type : response.get(key).split(",")) {
						this.spotType.add(type);
					}

				}
				
			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(response, key, "materials")) {
				
				if (SpotDiggerFunctions.checkIfStringNotEmpty(response
						.get(key))){
					this.material = new ArrayList<String>();
					for (String materialType : response.get(key).split(",")) {
						this.material.add(materialType);
					}
				}

			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(response, key, "speed")) {
				
				if (SpotDiggerFunctions.checkIfStringNotEmpty(response
						.get(key))){
					this.speed = new ArrayList<String>();
					for (String speedType : response.get(key).split(",")) {
						this.speed.add(speedType);
					}
				}

			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(response, key, "best_time")) {
				if (SpotDiggerFunctions.checkIfStringNotEmpty(response
						.get(key))){
					this.bestTime = new ArrayList<String>();
					for (String bestTime : response.get(key).split(",")) {
						this.bestTime.add(bestTime);
					}
				}

			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(response, key, "lights")) {
				this.light = SpotDiggerFunctions.GetBoolValueFromResponse(response.get(key));

			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(response, key, "bust_factor")) {
				// Non-numeric text throws NumberFormatException, which is not caught here, so the
				// loop ends with any remaining keys unparsed.
				this.bustFactor = Double.parseDouble(response.get(key));

			}
		}
		

	}
	
	@Override
	public void addOptionalDetail(JSONObject jsonOptional) {
		try {
			// A null list is left out of the JSON entirely; an empty list is still written, as
			// whatever arrayToCommaSeparateString returns for it.
			if (this.spotType != null) {
				jsonOptional.put("spot_type", this.getSpotTypeString());
			}

			if (this.material != null) {
				jsonOptional.put("materials", this.getMaterialString());
			}

			if (this.speed != null) {
				jsonOptional.put("speed", this.getSpeedString());
			}

			if (this.bestTime != null) {
				jsonOptional.put("best_time", this.getBestTimeString());
			}

			// Lights is always written, as the text "yes" or "no" rather than a JSON boolean.
			jsonOptional.put("lights", (this.light ? "yes" : "no"));
			// JSONObject rejects a NaN or infinite double with JSONException; the catch below then
			// leaves the keys already put in place.
			jsonOptional.put("bust_factor", this.bustFactor);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the list is null, so callers can tell an unset field from an empty one.
	 */
	public String getSpotTypeString() {
		return (this.spotType != null) ? SpotDiggerFunctions
				.arrayToCommaSeparateString(this.spotType) : null;
	}

	public String getMaterialString() {
		return (this.material != null) ? SpotDiggerFunctions
				.arrayToCommaSeparateString(this.material) : null;
	}

	public String getSpeedString() {
		return (this.speed != null) ? SpotDiggerFunctions
				.arrayToCommaSeparateString(this.speed) : null;
	}
	
	public String getBestTimeString() {
		return (this.bestTime != null)? SpotDiggerFunctions
				.arrayToCommaSeparateString(this.bestTime) : null;

	}
	
	@Override
	public int getSpotIconDrawable() {
		
		// The icon switches to the checked-in variant once the user has checked in at this spot.
		return this.isAlreadyCheckedIn()? R.drawable.checkedicon_street : R.drawable.greenicon_street;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor exactly: Spot's fields first, then the four
		// lists, the boxed lights flag and the bust factor.
		super.writeToParcel(dest, flags);
		dest.writeStringList(spotType);
		dest.writeStringList(material);
		dest.writeStringList(speed);
		dest.writeStringList(bestTime);
		// writeValue stores a boxed Boolean, which is why the reader uses readValue and casts the
		// result.
		dest.writeValue(light);
		dest.writeDouble(bustFactor);
	}
	
	public SnowStreet(Parcel in) {
		super(in);
		// Must run before the readStringList calls below, which need non-null lists to fill.
		initializeParseData();
		in.readStringList(spotType);
		in.readStringList(material);
		in.readStringList(speed);
		in.readStringList(bestTime);
		Object value = in.readValue(Boolean.class.getClassLoader());
		// A null value leaves light at its default of false.
		if (value != null) {
			light = (Boolean) value;
		}

		bustFactor = in.readDouble();

	}
	
	/**
	 * Android uses this to rebuild a SnowStreet from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SnowStreet> CREATOR = new Parcelable.Creator<SnowStreet>() {
		public SnowStreet createFromParcel(Parcel in) {

			return new SnowStreet(in);
		}

		public SnowStreet[] newArray(int size) {

			return new SnowStreet[size];
		}

	};
	
	@Override
	public ArrayList<SpotInformationSection> getSpotInformationSections(Context context){
		
		int greyColor = context.getResources().getColor(R.color.tab_selected_grey);		
		int textSize = 16;

		// The result always holds one Basic Info section.
		ArrayList<SpotInformationSection> sectionList = new ArrayList<SpotInformationSection>();

		// Basic Info
		SpotInformationSection basicInforSection = new SpotInformationSection(
				"Basic Info", textSize);
		// A text row appears only when the joined string is non-empty, so a null list and an empty
		// list both hide the row.
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getSpotTypeString())){
			SpotInformationTextRow spotTypRow = new SpotInformationTextRow(context);
			spotTypRow.setRowData("Spot Type", this.getSpotTypeString());
			basicInforSection.addSectionRow(spotTypRow);
		}

		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getMaterialString())){
			SpotInformationTextRow materialRow = new SpotInformationTextRow(context);
			materialRow.setRowData("Materials", this.getMaterialString());
			basicInforSection.addSectionRow(materialRow);
		}

		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getSpeedString())){
			SpotInformationTextRow speedRow = new SpotInformationTextRow(context);
			speedRow.setRowData("Speeds", this.getSpeedString());
			basicInforSection.addSectionRow(speedRow);
		}

		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getBestTimeString())){
			SpotInformationTextRow bestTimeRow = new SpotInformationTextRow(context);
			bestTimeRow.setRowData("Best Time", this.getBestTimeString());
			basicInforSection.addSectionRow(bestTimeRow);
		}

		// The lights row and the bust factor slider are always shown, even when never set; the
		// slider's last argument is false here and true in the edit form.
		SpotInformationTextRow lightRow = new SpotInformationTextRow(context);
		lightRow.setRowData("Lights", (this.isLight() ? "Yes" : "No"));
		basicInforSection.addSectionRow(lightRow);
		SpotInformationSliderRow sliderRow = new SpotInformationSliderRow(
				context);
		sliderRow.setRowData("Bust Factor", R.drawable.slider_background,
				this.getBustFactor(), "HIGH", "LOW", false);
		basicInforSection.addSectionRow(sliderRow);
		
		
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getCreatedBy())){
			SpotInformationTextRow createdByRow = new SpotInformationTextRow(context);
			createdByRow.setValueSingleLine();
			createdByRow.setRowData("Created by", this.getCreatedBy());
			basicInforSection.addSectionRow(createdByRow);
		}

		
		// The like row is added only when the like text is non-empty.
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getWhoLikeThis())){
			SpotInformationLikeRow likeRow = new SpotInformationLikeRow(context);
			likeRow.setRowData(this.getWhoLikeThis());
			basicInforSection.addSectionRow(likeRow);
		}
		sectionList.add(basicInforSection);
		
		return sectionList;
	}
	
	@Override
	public ArrayList<SpotInformationSection> getSpotEditSections(Context context){
		int greyColor = context.getResources().getColor(R.color.tab_selected_grey);
		int textSize = 16;
		// Section order is a contract with processEditData, which reads sections 0 to 7 by index:
		// name, spot type, materials, speed, best time, lights, bust factor, comment. Adding,
		// removing or reordering a section here must be mirrored there.
		ArrayList<SpotInformationSection> sectionList = new ArrayList<SpotInformationSection>();
	
		// Spot Name
		SpotInformationSection spotNameSection = new SpotInformationSection(
					"Spot Name", textSize);
		SpotInformationEditTextRow spotNameRow = new SpotInformationEditTextRow(
					context);
		spotNameRow.setRowData(this.getName(), true);
		spotNameRow.setEditTextBackground(0);
		spotNameRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		spotNameSection.addSectionRow(spotNameRow);
		spotNameSection.setSectionBackground(context.getResources().getDrawable(
					R.drawable.group_table_bg));
		spotNameSection.setMargin(0, 10, 20, 10);
		sectionList.add(spotNameSection);
		
		// Spot Type
		SpotInformationSection spotTypeSection = new SpotInformationSection(
				"Spot Type", textSize);
		SpotInformationOptionRow spotTypeRow = new SpotInformationOptionRow(
				context);
		// The fixed choices offered; the current selection is passed as the comma-joined string,
		// which is null when the list is unset.
		ArrayList<String> spotTypes = new ArrayList<String>();
		spotTypes.add("Handrail");
		spotTypes.add("Kinkrail");
		spotTypes.add("Ledge");
		spotTypes.add("Kinkledge");
		spotTypes.add("Wallride");
		spotTypes.add("Gap");
		spotTypes.add("Jib");
		spotTypes.add("Other");
		spotTypeRow.setSnow(true);
		spotTypeRow.setRowData(spotTypes,
				this.getSpotTypeString(), 4);
		spotTypeRow.setValueColor(greyColor);
		spotTypeRow.setTextSize(textSize);
		spotTypeSection.addSectionRow(spotTypeRow);
		sectionList.add(spotTypeSection);

		
		// Material
		SpotInformationSection materialSection = new SpotInformationSection(
				"Materials", textSize);
		SpotInformationOptionRow materialRow = new SpotInformationOptionRow(
				context);
		ArrayList<String> materialTypes = new ArrayList<String>();
		materialTypes.add("Metal");
		materialTypes.add("Aluminum");
		materialTypes.add("Concrete");
		materialTypes.add("Wood");
		materialTypes.add("Other");
		materialRow.setSnow(true);
		materialRow.setRowData(materialTypes,
				this.getMaterialString(), 3);
		materialRow.setValueColor(greyColor);
		materialRow.setTextSize(textSize);
		materialSection.addSectionRow(materialRow);
		sectionList.add(materialSection);

		
		// Speed
		SpotInformationSection speedSection = new SpotInformationSection(
				"Speed", textSize);
		SpotInformationOptionRow speedRow = new SpotInformationOptionRow(
				context);
		ArrayList<String> speedTypes = new ArrayList<String>();
		speedTypes.add("Natural");
		speedTypes.add("Drop-In-Ramp");
		speedTypes.add("Bungy");
		speedTypes.add("Winch");
		speedRow.setSnow(true);
		speedRow.setRowData(speedTypes, this.getSpeedString(), 3);
		speedRow.setValueColor(greyColor);
		speedRow.setTextSize(textSize);
		speedSection.addSectionRow(speedRow);
		sectionList.add(speedSection);

		
		// Best Time
		SpotInformationSection bestTimeSection = new SpotInformationSection(
				"Best Time", textSize);
		SpotInformationBestTimeRow bestTimeRow = new SpotInformationBestTimeRow(
				context, true);
		bestTimeRow.setRowData(this.getBestTimeString());
		bestTimeSection.addSectionRow(bestTimeRow);
		sectionList.add(bestTimeSection);

		bestTimeRow.setSnow(true);
		
		// LIGHT
		SpotInformationSection lightSection = new SpotInformationSection(
			"", 0.0f);
		SpotInformationSwitchRow lightRow = new SpotInformationSwitchRow(
			context);
		lightRow.setTitleColor(greyColor);
		lightRow.setActiveColor(context.getResources().getColor(
			R.color.bright_turqoise));
		lightRow.setRowData("Lights", this.isLight(), "Yes", "No");
		lightRow.setTextSize(textSize);
		lightSection.addSectionRow(lightRow);
		sectionList.add(lightSection);
		
		// Bust Factor
		SpotInformationSection bustFactorSection = new SpotInformationSection(
			"", 0.0f);
		SpotInformationSliderRow bustFactorRow = new SpotInformationSliderRow(
			context);
		bustFactorRow.setRowData("Bust Factor", R.drawable.slider_background,
			this.getBustFactor(), "HIGH", "LOW", true);

		bustFactorRow.setTitleColor(greyColor);
		bustFactorRow.setTextSize(textSize);
		bustFactorSection.addSectionRow(bustFactorRow);
		sectionList.add(bustFactorSection);
		
		// Other
		SpotInformationSection otherSection = new SpotInformationSection(
				"Comment", textSize);
		SpotInformationEditTextRow otherRow = new SpotInformationEditTextRow(
				context);
		// A null or empty comment becomes "", so the edit field never starts from null.
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this
				.getOtherInfo()))
			otherRow.setRowData(this.getOtherInfo(), true);
		else
			otherRow.setRowData("", true);
		otherRow.setEditTextBackground(0);
		otherRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		otherSection.addSectionRow(otherRow);
		otherSection.setSectionBackground(context.getResources().getDrawable(
				R.drawable.group_table_bg));
		otherSection.setMargin(0, 10, 0, 10);
		sectionList.add(otherSection);
		return sectionList;

	}
	
	@Override
	public void processEditData(ArrayList<SpotInformationSection> sections, SpotInformationRatingView ratingView){
		
		// Each value is the first row of the section at the index getSpotEditSections gave it; the
		// casts assume the row types built there, and a mismatch throws ClassCastException.
		SpotInformationRow spotNameRow = (SpotInformationRow) sections
				.get(0).getSectionRows().get(0);
		String spotName = spotNameRow.getRowData().toString();

		// Type
		SpotInformationRow spotTypeRow = (SpotInformationRow) sections.get(1).getSectionRows()
				.get(0);
		ArrayList<String> spotType = (ArrayList<String>) spotTypeRow
				.getRowData();

		// Material
		SpotInformationRow materialRow = (SpotInformationRow) sections.get(2).getSectionRows()
				.get(0);
		ArrayList<String> materials = (ArrayList<String>) materialRow
				.getRowData();

		// Speed
		SpotInformationRow speedRow = (SpotInformationRow) sections.get(3).getSectionRows().get(0);
		ArrayList<String> speed = (ArrayList<String>) speedRow.getRowData();

		// Best Time
		SpotInformationRow bestTimeRow = (SpotInformationRow) sections.get(4).getSectionRows()
				.get(0);
		ArrayList<String> bestTime = (ArrayList<String>) bestTimeRow
				.getRowData();

		
		// Lights
		SpotInformationRow lightsRow = (SpotInformationRow) sections.get(5).getSectionRows().get(0);
		boolean hasLight = (Boolean) lightsRow.getRowData();

		// Bust Factor
		SpotInformationRow bustFactorRow = (SpotInformationRow) sections.get(6).getSectionRows()
				.get(0);
		// The slider yields an Integer, which setBustFactor widens to double, so 3 is stored as
		// 3.0.
		int bustfactor = (Integer) bustFactorRow.getRowData();
	

		// Other
		SpotInformationRow otherRow = (SpotInformationRow) sections.get(7).getSectionRows().get(0);
		String other = otherRow.getRowData().toString();

		double rating = ratingView.getStarRating();
		
		// Every value is read before any setter runs, so a read that throws above leaves this spot
		// unchanged.
		this.setName(spotName);
				
		this.setSpotType(spotType);
		this.setMaterial(materials);		
		this.setSpeed(speed);
		this.setBestTime(bestTime);		
		this.setLight(hasLight);		
		this.setBustFactor(bustfactor);		
		this.setOtherInfo(other);
		this.setRating(rating);	
		
	}
	
	@Override
	public Drawable getSpotPinDrawable() {
		// A checked-in spot uses the shared street checked-in pin; otherwise the snow street pin
		// is used.
		return this.isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInStreetPin: SpotDiggerApplication.SnowStreetPin;
	}
	
	@Override
	public Drawable getSpotSelectedPinDrawable() {
		return this.isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInStreetSelectedPin: SpotDiggerApplication.SnowStreetSelectedPin;
	}
	
	@Override
	public Drawable getSpotCreatePinDrawable() {
		return  SpotDiggerApplication.SpotSnowStreetCreatePin;
	}

}
