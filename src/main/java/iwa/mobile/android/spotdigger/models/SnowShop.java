/*
 * A snow-shop map spot that extends Spot with three extra fields: shop types, opening info and
 * website. Those fields enter from an optional-detail map, from another SnowShop or from a Parcel.
 * They leave as JSON keys, Parcel entries and UI rows. getSpotEditSections builds four edit
 * sections in a fixed order, and processEditData reads them back by position, so the two methods
 * must change together. Pin and icon choices switch on whether the spot is already checked in.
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
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationTextRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotNoInformationRow;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SnowShop extends Spot {
	/**
	 * Shop types held as a list. They are joined with commas for JSON and display, and split on
	 * commas when parsed.
	 */
	private ArrayList<String> spotType;
	private String open;
	private String website;
	
	public ArrayList<String> getSpotType() {
		return spotType;
	}

	public void setSpotType(ArrayList<String> spotType) {
		this.spotType = spotType;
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

	public SnowShop(String jsonString) {
		super(jsonString);
	}
	
	@Override
	public void initOptionalAttributesWithSpot(Spot spot) {
		// Only another SnowShop supplies these fields; any other Spot leaves them untouched. The
		// list reference is assigned rather than copied, so both objects then share one list.
		if(spot instanceof SnowShop){
			SnowShop shop = (SnowShop)spot;
			this.spotType = shop.getSpotType();
			this.open = shop.getOpen();
			this.website = shop.getWebsite();
		}	
	}
	
	/**
	 * Gives readStringList in the Parcel constructor a non-null list to fill.
	 */
	private void initializeParseData(){
		spotType = new ArrayList<String>();
	}

    @Override
    public void parseOptionalDetail(HashMap<String, String> optionalDetail) {
        // Each key is tested against the three optional keys, and keys matching none are ignored.
        // A later matching key overwrites an earlier one.
        for (String key : optionalDetail.keySet()) {
            //optional_detail
            if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetail, key, "spot_type")) {
                if (SpotDiggerFunctions.checkIfStringNotEmpty(optionalDetail.get(key))) {
                    // A fresh list replaces any earlier types instead of appending to them. A
                    // value the emptiness check rejects leaves spotType as it was.
                    spotType = new ArrayList<String>();
                    // Splits on commas only, with no trimming, so "Skate, Snow" yields "Skate" and
                    // " Snow" with a leading space.
                    for (String shop : optionalDetail.get(key).split(",")) {
                        spotType.add(shop);
                    }
                }
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetail, key, "spot_open")) {
                open = optionalDetail.get(key);
            } else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(optionalDetail, key, "website")) {
                website = optionalDetail.get(key);
            }
        }
    }

    @Override
    public void addOptionalDetail(JSONObject json) {
        try {
            // Null fields are left out of the JSON entirely. The keys match those read in
            // parseOptionalDetail, so a parsed spot writes back the same names.
            if(this.spotType != null)json.put("spot_type", getSpotTypeString());
            if(this.open != null)json.put("spot_open", this.open);
            if(this.website != null)json.put("website", this.website);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	@Override
	public String getSpotTypeString() {
		// Returns null rather than an empty string when no list is set, which callers treat as "no
		// shop type". For example, ["Snow","Clothing"] comes back through the helper as a
		// comma-separated string.
		if(this.spotType != null){
			return SpotDiggerFunctions.arrayToCommaSeparateString(this.spotType);
		}
		
		return null;
	}
	
	@Override
	public int getSpotIconDrawable() {
		// Same checked-in switch as the map pins below, applied to the list icon resources.
		return isAlreadyCheckedIn() ? R.drawable.checkedicon_shop : R.drawable.greenicon_shop;
	}
	
	//----------Parcelable Part-------------
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass writes first, and the subclass fields follow in this order.
		// SnowShop(Parcel) must read them back in exactly the same sequence.
		super.writeToParcel(dest, flags);
		dest.writeStringList(this.spotType);
		dest.writeString(this.open);
		dest.writeString(this.website);
	}
	
	public static final Parcelable.Creator<SnowShop> CREATOR
    	= new Parcelable.Creator<SnowShop>() {
		public SnowShop createFromParcel(Parcel in) {
		    return new SnowShop(in);
		}
		
		public SnowShop[] newArray(int size) {
		    return new SnowShop[size];
		}
	};
	
	public SnowShop(Parcel in){
		super(in);
		this.initializeParseData();
		// Reads into the list created just above, in the order writeToParcel wrote it: types, then
		// open, then website.
		in.readStringList(this.spotType);
		this.open = in.readString();
		this.website = in.readString();
	}
	
	/**
	 * A blank spot gets its snow category and shop type preset here. The other constructors rely
	 * on the superclass for these values.
	 */
	public SnowShop(){
		super();
		this.setSportCategory(SportCategory.SPOT_SNOW);
		this.setSpotType(SpotType.SPOT_TYPE_SHOP);
	}
	
	//-----------GUI Stuff---------------
	//Spot Information Sections
	@Override
	public ArrayList<SpotInformationSection> getSpotInformationSections(
			Context context) {
		// Builds a single "Basic Info" section, and a row is added only for a value that is
		// neither null nor empty.
		ArrayList<SpotInformationSection> allSections = new ArrayList<SpotInformationSection>();
		//Basic Info
		SpotInformationSection section = new SpotInformationSection("Basic Info", 25.0F);
		
		//Spot Type
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getSpotTypeString())) {
			SpotInformationTextRow spotTypeRow = new SpotInformationTextRow(context);
			spotTypeRow.setRowData("Shop Type", getSpotTypeString());
			section.addSectionRow(spotTypeRow);
		}
		
		//Open
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getOpen())) {
			SpotInformationTextRow openRow = new SpotInformationTextRow(context);
			openRow.setRowData("Open", getOpen());
			section.addSectionRow(openRow);
		}
		
		//Website
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getWebsite())) {
			SpotInformationTextRow websiteRow = new SpotInformationTextRow(context);
			websiteRow.setRowData("Website", getWebsite());
			section.addSectionRow(websiteRow);
		}
		
		//CreatedBy
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getCreatedBy())) {
			SpotInformationTextRow createdByRow = new SpotInformationTextRow(context);
			createdByRow.setValueSingleLine();
			createdByRow.setRowData("Created by", getCreatedBy());
			section.addSectionRow(createdByRow);
		}
		
		//Who likes this
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getWhoLikeThis())) {
			SpotInformationLikeRow whoLikeRow = new SpotInformationLikeRow(context);
			whoLikeRow.setRowData(getWhoLikeThis());
			section.addSectionRow(whoLikeRow);
		}
		
		//no information available
		if (section.totalRow() <= 0) {
			SpotNoInformationRow noinfo = new SpotNoInformationRow(context);
			section.addSectionRow(noinfo);
		}
		
		allSections.add(section);
		return allSections;
	}
	
	//Edit Informations
	@Override
	public ArrayList<SpotInformationSection> getSpotEditSections(Context context) {
		int textColor = context.getResources().getColor(R.color.tab_selected_grey);
		int textSize = 16;
		// The sections are added in the order name, shop type, website, other info.
		// processEditData reads indexes 0 to 3 assuming this order.
		ArrayList<SpotInformationSection> editSections = new ArrayList<SpotInformationSection>();
		//Spot Name
		SpotInformationSection spotNameSection = new SpotInformationSection("Spot Name", textSize);
		SpotInformationEditTextRow spotNameRow = new SpotInformationEditTextRow(context);
		spotNameRow.setRowData(this.getName(), true);
		spotNameRow.setEditTextBackground(Color.TRANSPARENT);
		spotNameRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		spotNameSection.addSectionRow(spotNameRow);
		spotNameSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
		spotNameSection.setMargin(0, SpotDiggerApplication.textMarginInPx2, 20, SpotDiggerApplication.textMarginInPx2);
		editSections.add(spotNameSection);
		
		//Shop Type
		SpotInformationSection shopTypeSection = new SpotInformationSection("Shop Type", textSize);
		SpotInformationOptionRow shopTypeRow = new SpotInformationOptionRow(context);
		ArrayList<String> options = new ArrayList<String>();
		options.add("Skate");
		options.add("Snow");
		options.add("Clothing");
		shopTypeRow.setSnow(true);

		// The current comma-joined types preselect the choices among the three options built
		// above. The trailing 3 is passed through to the option row as given.
		shopTypeRow.setRowData(options, this.getSpotTypeString(), 3);
		shopTypeRow.setValueColor(textColor);
		shopTypeRow.setTextSize(textSize);
		shopTypeSection.addSectionRow(shopTypeRow);
		editSections.add(shopTypeSection);
		
		//Shop Website
		SpotInformationSection websiteSection = new SpotInformationSection("Website", textSize);
		SpotInformationEditTextRow websiteRow = new SpotInformationEditTextRow(context);
		//Show empty text instead of a null string
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getWebsite())) {
			websiteRow.setRowData(this.getWebsite(), true);
		}
		else {
			websiteRow.setRowData("", true);
		}
		websiteRow.setEditTextBackground(Color.TRANSPARENT);
		websiteRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		websiteSection.addSectionRow(websiteRow);
		websiteSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
		websiteSection.setMargin(0, SpotDiggerApplication.textMarginInPx2, 20, SpotDiggerApplication.textMarginInPx2);
		editSections.add(websiteSection);
		
		//Other Info
		SpotInformationSection otherSection = new SpotInformationSection("Other Info", textSize);
		SpotInformationEditTextRow otherInfoRow = new SpotInformationEditTextRow(context);
		//Show empty text instead of a null string
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getOtherInfo())) {
			otherInfoRow.setRowData(this.getOtherInfo(), true);
		}
		else {
			otherInfoRow.setRowData("", true);
		}
		otherInfoRow.setEditTextBackground(Color.TRANSPARENT);
		otherInfoRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		otherSection.addSectionRow(otherInfoRow);
		otherSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
		otherSection.setMargin(0, SpotDiggerApplication.textMarginInPx2, 0, SpotDiggerApplication.textMarginInPx2);
		editSections.add(otherSection);
		
		return editSections;
	}
	
	@Override
	public void processEditData(ArrayList<SpotInformationSection> editSections, SpotInformationRatingView ratingView){
		// Each value is the first row of the section at a fixed index. Adding, removing or
		// reordering sections in getSpotEditSections shifts these reads. The option row's data is
		// cast to a list of strings, and an empty sections list would throw here.
		String spotName = ((SpotInformationRow)editSections.get(0).getSectionRows().get(0)).getRowData().toString();
		@SuppressWarnings("unchecked")
		ArrayList<String> spotTypeString = (ArrayList<String>)((SpotInformationRow)editSections.get(1).getSectionRows().get(0)).getRowData();
		String website = ((SpotInformationRow)editSections.get(2).getSectionRows().get(0)).getRowData().toString();
		String otherString = ((SpotInformationRow)editSections.get(3).getSectionRows().get(0)).getRowData().toString();
		double rating = ratingView.getStarRating();
		// The values are applied only after all of them are read, so a failed read leaves the spot
		// unchanged. The open field has no edit row and keeps its value.
		this.setName(spotName);
		this.setSpotType(spotTypeString);
		this.setWebsite(website);
		this.setOtherInfo(otherString);
		this.setRating(rating);
	}
	
	//----------------------Map Stuff-------------------
	
	@Override
	public Drawable getSpotPinDrawable() {
		// A checked-in spot uses the shared checked-in shop pin; otherwise the snow-shop pin is
		// used.
		return this.isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInShopPin : SpotDiggerApplication.SnowShopPin;
	}

	@Override
	public Drawable getSpotSelectedPinDrawable() {
		return this.isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInShopSelectedPin : SpotDiggerApplication.SnowShopSelectedPin;
	}

	@Override
	public Drawable getSpotCreatePinDrawable() {
		// The creation pin does not depend on check-in state.
		return SpotDiggerApplication.SpotSnowShopCreatePin;
	}
	
}
