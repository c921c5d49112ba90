/*
 * Represents a snow park or resort spot: it adds resort details (opening info, website, snowpark
 * and pipe flags, a pipe rating and a type string) on top of the base Spot. The details come in
 * from a string map of custom data, go out into a JSON object, and are flattened into a Parcel
 * after the base Spot fields. It also builds the read-only and edit screen sections.
 * processEditData reads the edit sections back by fixed position, so it depends on the order that
 * getSpotEditSections creates them in.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationEditTextRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationLikeRow;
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

public class SnowResort extends Spot {

	/**
	 * Filled only from the "spot_type" custom key or from a Parcel, and returned by
	 * getSpotTypeString; addOptionalDetail does not write it back out.
	 */
	private String spotType;
	private String open;
	private String website;
	private boolean snowPark;
	private boolean pipe;
	/**
	 * Shown with a slider, and sent to the server as a JSON number under "pipe_rating".
	 */
	private int pipeRating;
	
	/**
	 * Presets the base category and type so that a spot built empty for the create screen is
	 * already classed as a snow resort; the resort fields start as null, false and 0.
	 */
	public SnowResort() {
		super();
		this.setSportCategory(SportCategory.SPOT_SNOW);
		this.setSpotType(SpotType.SPOT_TYPE_PARK_RESORT);
	}
	
	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public boolean isSnowPark() {
		return snowPark;
	}

	public void setSnowPark(boolean snowPark) {
		this.snowPark = snowPark;
	}

	public boolean isPipe() {
		return pipe;
	}

	public void setPipe(boolean pipe) {
		this.pipe = pipe;
	}

	public int getPipeRating() {
		return pipeRating;
	}

	public void setPipeRating(int pipeRating) {
		this.pipeRating = pipeRating;
	}

	/**
	 * Passes the string straight to Spot and, unlike the no-argument constructor, sets no category
	 * or type itself.
	 */
	public SnowResort(String jsonString) {
		super(jsonString);
	}
	
	@Override
	public void initOptionalAttributesWithSpot(Spot spot) {
		// Any other kind of spot is ignored, so the resort fields keep their current values;
		// spotType is never copied.
		if(spot instanceof SnowResort) {
			SnowResort snowSpot = (SnowResort)spot;
			this.open = snowSpot.getOpen();
			this.website = snowSpot.getWebsite();
			this.snowPark = snowSpot.isSnowPark();
			this.pipe = snowSpot.isPipe();
			this.pipeRating = snowSpot.getPipeRating();
		}
	}

    @Override
	public void parseOptionalDetail(HashMap<String, String> custom_data) {
		// Each key is tested against the known names in turn, and keys that match none are
		// skipped.
		for (String key : custom_data.keySet()) {
			if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(custom_data, key, "spot_type")) {
				spotType = custom_data.get(key);
			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(custom_data, key, "spot_open")) {
				open = custom_data.get(key);
			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(custom_data, key, "website")) {
				website = custom_data.get(key);
			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(custom_data, key, "snowpark")) {
				// Booleans arrive as strings and are converted by the shared helper, matching the
				// "yes"/"no" form that addOptionalDetail writes.
				snowPark = SpotDiggerFunctions.GetBoolValueFromResponse(custom_data.get(key));
			} else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(custom_data, key, "pipe")) {
				pipe = SpotDiggerFunctions.GetBoolValueFromResponse(custom_data.get(key));
			}  else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(custom_data, key, "pipe_rating")) {
				// A value that is not a plain integer makes parseInt throw a
				// NumberFormatException, which leaves the method and skips any keys not yet
				// visited.
				pipeRating = Integer.parseInt(custom_data.get(key));
			}
		}
	}

    @Override
    public void addOptionalDetail(JSONObject custom_data) {
        try {
            // Null strings are left out of the JSON entirely, while the flags and rating below are
            // always written, even at their defaults of false and 0.
            if(this.open != null) {
                custom_data.put("spot_open",this.open);
            }

            if(this.website != null) {
                custom_data.put("website",this.website);
            }
            // snow_park? - Switch on the EDIT screen
            custom_data.put("snowpark", this.snowPark ? "yes" : "no");

            // has pipe? - Switch on the EDIT screen
            custom_data.put("pipe", this.pipe ? "yes" : "no");

            // pipe rating - Slider on the EDIT screen
            custom_data.put("pipe_rating", this.pipeRating);

        } catch (JSONException e) {
            // A failed put is only logged, and every put after it in the try block is skipped, so
            // the object may hold only some of the keys.
            e.printStackTrace();
        }
	}

	@Override
	public int getSpotIconDrawable() {
		// Returns a resource id rather than a Drawable, chosen by check-in state.
		return isAlreadyCheckedIn() ? R.drawable.checkedicon_snow:R.drawable.greenicon_snow;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order written here must match the Parcel constructor read for read: base Spot fields
		// first, then spotType, open, website, snowPark, pipe, pipeRating.
		super.writeToParcel(dest, flags);
		dest.writeString(spotType);
		dest.writeString(open);
		dest.writeString(website);
		// writeValue boxes the boolean, so the reader gets a Boolean object back and has to unbox
		// it.
		dest.writeValue(snowPark);
		dest.writeValue(pipe);
		dest.writeInt(pipeRating);
	}
	
	/**
	 * Parcelable requires this static CREATOR field so Android can rebuild a SnowResort, for
	 * example from an Intent extra.
	 */
	public static final Parcelable.Creator<SnowResort> CREATOR = new Parcelable.Creator<SnowResort>() {
		@Override
		public SnowResort createFromParcel(Parcel in) {
			return new SnowResort(in);
		}
		@Override
		public SnowResort[] newArray(int size) {
			return new SnowResort[size];
		}
	};

	public SnowResort(Parcel in) {
		// Spot must read its own fields first so that the Parcel position lines up with the resort
		// fields that follow.
		super(in);
		
		this.spotType = in.readString();
		this.open = in.readString();
		this.website = in.readString();
		
		// A null value leaves the flag at its default of false instead of failing on unboxing.
		Object snowParkVal = in.readValue(Boolean.class.getClassLoader());
		// Any exception while reading the flags or the rating is swallowed, and whatever fields
		// are not yet read keep their defaults of false and 0.
		try {
			if(snowParkVal != null) {
				this.snowPark = ((Boolean)snowParkVal).booleanValue();
			}
			
			Object pipeVal = in.readValue(Boolean.class.getClassLoader());
			if(pipeVal != null) {
				this.pipe = ((Boolean)pipeVal).booleanValue();
			}
	
			this.pipeRating = in.readInt();
		} 
		catch (Exception exception) {
		}

	}

	
	@Override
	public String getSpotTypeString() {
		// Returns null when neither parsing nor a Parcel has set the field.
		return this.spotType;
	}

	/**
	 * Builds one "Basic Info" section whose rows depend on the data: for example, with pipe false
	 * and an empty website, creator and likes, only the Snowpark and Pipe rows appear.
	 */
	@Override
	public ArrayList<SpotInformationSection> getSpotInformationSections(Context context) {
		ArrayList<SpotInformationSection> sectionsArray = new ArrayList<SpotInformationSection>();
		
		SpotInformationSection section = new SpotInformationSection("Basic Info", 25);
		SpotInformationTextRow snowParkRow = new SpotInformationTextRow(context);
		snowParkRow.setRowData("Snowpark", this.isSnowPark() ? "Yes" : "No");
		section.addSectionRow(snowParkRow);
		
		SpotInformationTextRow pipeRow = new SpotInformationTextRow(context);
		pipeRow.setRowData("Pipe", this.isPipe() ? "Yes" : "No");
		section.addSectionRow(pipeRow);

		// The rating slider is only shown when there is a pipe, unlike the edit screen, which
		// always shows it.
		if(this.isPipe())
		{
			SpotInformationSliderRow pipeRatingRow = new SpotInformationSliderRow(
					context);
			pipeRatingRow.setRowData("Pipe Rating", R.drawable.slider_background,
					this.getPipeRating(), "BAD", "GOOD", false);
			section.addSectionRow(pipeRatingRow);
		}

		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getWebsite())) {
			SpotInformationTextRow websiteRow = new SpotInformationTextRow(context);
			websiteRow.setRowData("Website", this.getWebsite());
			section.addSectionRow(websiteRow);
		}

		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getCreatedBy())) {
			SpotInformationTextRow createdByRow = new SpotInformationTextRow(context);
			createdByRow.setValueSingleLine();
			createdByRow.setRowData("Created by", this.getCreatedBy());
			section.addSectionRow(createdByRow);
		}

		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getWhoLikeThis())) {
			SpotInformationLikeRow likeRow = new SpotInformationLikeRow(context);
			likeRow.setRowData(this.getWhoLikeThis());
			section.addSectionRow(likeRow);
		}

		sectionsArray.add(section);

		return sectionsArray;
	}

	/**
	 * Creates exactly six sections in a fixed order: name, snowpark, pipe, pipe rating, website,
	 * comment. processEditData reads them back by index 0 to 5, so adding, removing or reordering
	 * a section here needs the same change there.
	 */
	@Override
	public ArrayList<SpotInformationSection> getSpotEditSections(Context context) {
		int titleDefaultColor = context.getResources().getColor(
				R.color.tab_selected_grey);
		// Used both as the title size of the titled sections and as the text size of the switch
		// and slider rows.
		int titleDefaultSize = 16;
		ArrayList<SpotInformationSection> sectionsArray = new ArrayList<SpotInformationSection>();

		SpotInformationSection spotNameSection = new SpotInformationSection("Spot Name", titleDefaultSize);
		SpotInformationEditTextRow editTextRow = new SpotInformationEditTextRow(context);
		editTextRow.setRowData(this.getName(), true);
		editTextRow.setEditTextBackground(0);
		editTextRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		spotNameSection.addSectionRow(editTextRow);
		spotNameSection.setSectionBackground(context.getResources().getDrawable(
				R.drawable.group_table_bg));
		spotNameSection.setMargin(0, 10, 20, 10);
		sectionsArray.add(spotNameSection);

		// Untitled sections are created with an empty title and a size of 0.
		SpotInformationSection snowParkSection = new SpotInformationSection("", 0);
		SpotInformationSwitchRow snowParkRow = new SpotInformationSwitchRow(context);
		snowParkRow.setTitleColor(titleDefaultColor);
		snowParkRow.setActiveColor(context.getResources().getColor(
				R.color.bright_turqoise));
		snowParkRow.setRowData("Snowpark", this.isSnowPark(), "Yes",
				"No");
		snowParkRow.setTextSize(titleDefaultSize);
		snowParkSection.addSectionRow(snowParkRow);
		sectionsArray.add(snowParkSection);

		SpotInformationSection pipeSection = new SpotInformationSection("", 0);
		SpotInformationSwitchRow pipeRow = new SpotInformationSwitchRow(context);
		pipeRow.setTitleColor(titleDefaultColor);
		pipeRow.setActiveColor(context.getResources().getColor(
				R.color.bright_turqoise));
		pipeRow.setRowData("Pipe", this.isPipe(), "Yes", "No");
		pipeRow.setTextSize(titleDefaultSize);
		pipeSection.addSectionRow(pipeRow);
		sectionsArray.add(pipeSection);

		SpotInformationSection pipeRatingSection = new SpotInformationSection("", 0);
		SpotInformationSliderRow pipeRatingRow = new SpotInformationSliderRow(context);
		pipeRatingRow.setRowData("Pipe Rating", R.drawable.slider_background,
				this.getPipeRating(), "BAD", "GOOD", true);
		pipeRatingRow.setTitleColor(titleDefaultColor);
		pipeRatingRow.setTextSize(titleDefaultSize);
		pipeRatingSection.addSectionRow(pipeRatingRow);
		sectionsArray.add(pipeRatingSection);

		SpotInformationSection websiteSection = new SpotInformationSection("Website", titleDefaultSize);
		editTextRow = new SpotInformationEditTextRow(context);
		// An empty string goes in when there is no website, so the row never receives null and
		// processEditData's toString always has a value.
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getWebsite())) {
			editTextRow.setRowData(this.getWebsite(), true);
		} else {
			editTextRow.setRowData("", true);
		}
		editTextRow.setEditTextBackground(0);
		editTextRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		websiteSection.addSectionRow(editTextRow);
		websiteSection.setSectionBackground(context.getResources().getDrawable(
				R.drawable.group_table_bg));
		websiteSection.setMargin(0, 10, 20, 10);
		sectionsArray.add(websiteSection);
		
		SpotInformationSection spotCommentsSection = new SpotInformationSection("Comment", titleDefaultSize);
		SpotInformationEditTextRow spotCommentsRow = new SpotInformationEditTextRow(context);
		spotCommentsRow.setRowData(this.getName(), true);
		// The earlier setRowData call is overwritten here: the row ends up holding the other info,
		// or an empty string if there is none.
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getOtherInfo())) {
			spotCommentsRow.setRowData(this.getOtherInfo(), true);
		} else {
			spotCommentsRow.setRowData("", true);
		}
		spotCommentsRow.setEditTextBackground(0);
		spotCommentsRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		spotCommentsSection.addSectionRow(spotCommentsRow);
		spotCommentsSection.setSectionBackground(context.getResources().getDrawable(
				R.drawable.group_table_bg));
		spotCommentsSection.setMargin(0, 10, 20, 10);
		sectionsArray.add(spotCommentsSection);
		
		return sectionsArray;
	}
	
	@Override
	public void processEditData(ArrayList<SpotInformationSection> editSections, SpotInformationRatingView ratingControl) 
	{
		// Each value is taken from the first row of its section by position; a cast fails with a
		// ClassCastException if the switch rows do not return a Boolean or the slider row does not
		// return an Integer.
		String spotName = ((SpotInformationRow) editSections.get(0).getSectionRows().get(0)).getRowData().toString();
		boolean snowPark = ((Boolean)((SpotInformationRow) editSections.get(1).getSectionRows().get(0)).getRowData()).booleanValue();
		boolean pipe = ((Boolean)((SpotInformationRow) editSections.get(2).getSectionRows().get(0)).getRowData()).booleanValue();
		int pipeRating = ((Integer)((SpotInformationRow) editSections.get(3).getSectionRows().get(0)).getRowData()).intValue();
		String website = ((SpotInformationRow) editSections.get(4).getSectionRows().get(0)).getRowData().toString();
		String otherInfo = ((SpotInformationRow) editSections.get(5).getSectionRows().get(0)).getRowData().toString();
		// The star rating comes from a separate control rather than from the edit sections.
		double rating = ratingControl.getStarRating();
		
		// Every field is overwritten, including a website or comment left blank on the edit
		// screen, which is stored as an empty string.
		this.setName(spotName);
		this.setSnowPark(snowPark);
		this.setPipe(pipe);
		this.setPipeRating(pipeRating);
		this.setWebsite(website);
		this.setOtherInfo(otherInfo);
		this.setRating(rating);
	}
	
	@Override
	public Drawable getSpotPinDrawable() {
		// Uses the pin drawables held by SpotDiggerApplication, choosing the checked-in version
		// when the user has already checked in here.
		return this.isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInResortPin :
			SpotDiggerApplication.SnowResortPin;
	}
	
	@Override
	public Drawable getSpotSelectedPinDrawable() {
		return isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInResortSelectedPin :
			SpotDiggerApplication.SnowResortSelectedPin;
	}
	
	@Override
	public Drawable getSpotCreatePinDrawable() {
		// The create pin does not depend on check-in state.
		return SpotDiggerApplication.SpotSnowResortCreatePin;
	}
}
