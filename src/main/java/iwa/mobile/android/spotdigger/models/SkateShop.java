/*
 * Models a skate shop as a kind of map spot, adding shop types, opening information and a website
 * to the base spot data. The same three fields move through several paths: parseOptionalDetail
 * fills them from a key/value map, addOptionalDetail writes them back to JSON under the same keys,
 * and writeToParcel with the Parcel constructor carries them between components.
 * getSpotInformationSections builds the read-only detail view, getSpotEditSections builds the edit
 * form, and processEditData reads that form back by fixed section position. The pin and icon
 * getters choose artwork based on whether the user has already checked in.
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

public class SkateShop extends Spot {
	
	/**
	 * Shop categories as separate strings; in JSON and in the detail view they travel as one
	 * comma-separated string.
	 */
	private ArrayList<String> spotType;
	private String open;
	private String website;
	

	/**
	 * Fills in only the sport category and shop type; every other field starts unset.
	 */
	public SkateShop () {
		super();
		this.setSportCategory(SportCategory.SPOT_SKATE);
		setSpotType(SpotType.SPOT_TYPE_SHOP);
	}
	
	public SkateShop (String jsonString) {
		super(jsonString);
	}
	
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
	/**
	 * Copies the shop fields only when the source is also a SkateShop, and leaves them unchanged
	 * for any other kind of spot. The list is taken by reference, so both spots then share one
	 * list object.
	 */
	@Override
	public void initOptionalAttributesWithSpot(Spot spot)
	{
		if (spot instanceof SkateShop)
		{
			SkateShop skateshop = (SkateShop) spot;
			spotType = skateshop.getSpotType();
			open = skateshop.getOpen();
			website = skateshop.getWebsite();
        }
	}
	
	/**
	 * Gives the Parcel constructor an empty list to read into.
	 */
	private void initializeParseData()
	{
		spotType = new ArrayList<String>();
	}
	@Override
	public void parseOptionalDetail(HashMap<String,String> parsedOptionalData)
	{
		// Each key is tested against the three known names, and keys that match none of them are
		// ignored. An empty spot_type value leaves the existing list as it is, while "Skate,Snow"
		// becomes ["Skate", "Snow"]. The split does not trim, so "Skate, Snow" keeps the leading
		// space in " Snow".
		for (String keyOfData : parsedOptionalData.keySet()) {
			if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(parsedOptionalData,keyOfData,"spot_type"))
			{
				if (SpotDiggerFunctions.checkIfStringNotEmpty(parsedOptionalData.get(keyOfData)) == true)
				{		
					spotType = new ArrayList<String>();
					for (String obj : parsedOptionalData.get(keyOfData).split(","))
					{
						spotType.add(obj);
					}
					
				}
			}
			else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(parsedOptionalData,keyOfData,"spot_open"))
			{
				open = parsedOptionalData.get(keyOfData);
			}
			else if (SpotDiggerFunctions.CheckForKeyAndValueInDictionary(parsedOptionalData,keyOfData,"website"))
			{
				website = parsedOptionalData.get(keyOfData);
			}
		}
	}
	@Override
	public void addOptionalDetail(JSONObject dict)
	{
		// Null fields are left out of the JSON entirely. An empty string set by processEditData is
		// not null, so it is still written. The keys match the ones parseOptionalDetail reads, so
		// the data round-trips. If put throws, the exception is only printed, and any keys already
		// added stay in dict.
		try {
			
			if (spotType != null)
				dict.put("spot_type", getSpotTypeString());
			if (open != null)
				dict.put("spot_open", open);
			if (website != null)
				dict.put("website", website);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String getSpotTypeString() {
		// Returns null rather than an empty string when there is no list. Callers such as
		// addOptionalDetail and the detail view rely on that null check.
		return  ((spotType != null) ? SpotDiggerFunctions.arrayToCommaSeparateString(spotType) : null);
	}

	@Override
	public int getSpotIconDrawable() {
		return (isAlreadyCheckedIn() ? R.drawable.checkedicon_shop : R.drawable.redicon_shop);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeStringList(this.spotType);
		dest.writeString(this.open);
		dest.writeString(this.website);
		
	}

	public static final Parcelable.Creator<SkateShop> CREATOR
			= new Parcelable.Creator<SkateShop>() {
		public SkateShop createFromParcel(Parcel in) {
			return new SkateShop(in);
		}

		public SkateShop[] newArray(int size) {
			return new SkateShop[size];
		}
	};


	/**
	 * readStringList fills an existing list instead of returning a new one. That is why
	 * initializeParseData must create the list before the read.
	 */
	public SkateShop(Parcel in) {
		super(in);
		initializeParseData();
		in.readStringList(spotType);
		open = in.readString();
		website = in.readString();
	}
	
	@Override
	public ArrayList<SpotInformationSection> getSpotInformationSections(
			Context context) {
		// Builds one "Basic Info" section and adds a row only for each non-empty value, in this
		// order: type, open, website, creator, likes.
		ArrayList<SpotInformationSection> allSections = new ArrayList<SpotInformationSection>();
		
		SpotInformationSection section = new SpotInformationSection("Basic Info", 25);
		
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getSpotTypeString()))
		{
			SpotInformationTextRow spotTypeRow = new SpotInformationTextRow(context);
			spotTypeRow.setRowData("Shop Type", getSpotTypeString());
			section.addSectionRow(spotTypeRow);
		}
		
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getOpen()))
		{
			SpotInformationTextRow openRow = new SpotInformationTextRow(context);
			openRow.setRowData("Open", getOpen());
			section.addSectionRow(openRow);
		}
		
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getWebsite()))
		{
			SpotInformationTextRow websiteRow = new SpotInformationTextRow(context);
			websiteRow.setRowData("Website", getWebsite());
			section.addSectionRow(websiteRow);
		}

		
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getCreatedBy())) {
			SpotInformationTextRow createdByRow = new SpotInformationTextRow(
					context);
			createdByRow.setValueSingleLine();
			createdByRow.setRowData("Created by", getCreatedBy());
			section.addSectionRow(createdByRow);			
		}
		
		if (SpotDiggerApplication.isStringNotNullOrEmpty(getWhoLikeThis())) {
			SpotInformationLikeRow whoLikeRow =new SpotInformationLikeRow(context);
			whoLikeRow.setRowData(getWhoLikeThis());
			section.addSectionRow(whoLikeRow);			
		}
		// If every value was empty, a single no-information row is added so the section is never
		// shown blank.
		if (section.totalRow() <= 0)
		{
			SpotNoInformationRow noinfo = new SpotNoInformationRow(context);
			section.addSectionRow(noinfo);
		}
		allSections.add(section);
		
		return allSections;
	}
	
	@Override
	public ArrayList<SpotInformationSection> getSpotEditSections(
			Context context) {
		
		// Builds four sections in a fixed order: name, shop type, website and comment.
		// processEditData reads them back by index 0 to 3, so changing this order or inserting a
		// section would break it. Opening information is not editable here.
		int textColor = context.getResources().getColor(R.color.tab_selected_grey);
		
		int textSize = 16;
		ArrayList<SpotInformationSection> allSections = new ArrayList<SpotInformationSection>();
		
		SpotInformationSection spotNameSection = new SpotInformationSection("Spot Name", textSize);
		SpotInformationEditTextRow spotNameRow = new SpotInformationEditTextRow(context);
		spotNameRow.setRowData(this.getName(), true);
		spotNameRow.setEditTextBackground(Color.TRANSPARENT);
		spotNameRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		spotNameSection.addSectionRow(spotNameRow);
		spotNameSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
		spotNameSection.setMargin(0, SpotDiggerApplication.textMarginInPx2,20, SpotDiggerApplication.textMarginInPx2);
		allSections.add(spotNameSection);
		
		SpotInformationSection shopTypeSection = new SpotInformationSection("Shop Type", textSize);
		SpotInformationOptionRow shopTypeRow = new SpotInformationOptionRow(context);
		// The option row is given the current type string so the existing choices can be shown as
		// selected.
		ArrayList<String> shopTypes = new ArrayList<String>();
		shopTypes.add("Skate");
		shopTypes.add("Snow");
		shopTypes.add("Clothing");
		shopTypeRow.setRowData(shopTypes,getSpotTypeString(),3);
		shopTypeRow.setValueColor(textColor);
		shopTypeRow.setTextSize(18);
		shopTypeSection.addSectionRow(shopTypeRow);
		allSections.add(shopTypeSection);
		
		SpotInformationSection websiteSection = new SpotInformationSection("Website", textSize);
		
		SpotInformationEditTextRow websiteRow = new SpotInformationEditTextRow(context);
		
		// A missing website or comment is shown as an empty field rather than null.
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getWebsite()))
			websiteRow.setRowData(this.getWebsite(), true);
		else
			websiteRow.setRowData("", true);
		websiteRow.setEditTextBackground(Color.TRANSPARENT);
		websiteRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		websiteSection.addSectionRow(websiteRow);
		websiteSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
		websiteSection.setMargin(0, SpotDiggerApplication.textMarginInPx2,20, SpotDiggerApplication.textMarginInPx2);
		allSections.add(websiteSection);
		
		SpotInformationSection otherSection = new SpotInformationSection("Comment", textSize);
		SpotInformationEditTextRow otherInfoRow = new SpotInformationEditTextRow(context);
		if (SpotDiggerApplication.isStringNotNullOrEmpty(this.getOtherInfo()))
			otherInfoRow.setRowData(this.getOtherInfo(), true);
		else
			otherInfoRow.setRowData("", true);
		otherInfoRow.setEditTextBackground(Color.TRANSPARENT);
		otherInfoRow.setEditTextBackgroundDrawable(R.drawable.edittext_border);
		otherSection.addSectionRow(otherInfoRow);
		otherSection.setSectionBackground(context.getResources().getDrawable(R.drawable.group_table_bg));
		otherSection.setMargin(0, SpotDiggerApplication.textMarginInPx2, 0, SpotDiggerApplication.textMarginInPx2);
		allSections.add(otherSection);

		return allSections;
	}

	@Override
	public void processEditData(ArrayList<SpotInformationSection> allSections,
			SpotInformationRatingView spotRating) {
		
		// Each value comes from the first row of its section, at the same index
		// getSpotEditSections used. The shop type row must return an ArrayList<String>, because
		// the unchecked cast would otherwise fail when the list is used. Empty text fields are
		// stored as empty strings, not as null. The open field is left unchanged, and the rating
		// comes from the separate rating view.
		String spotName = ((SpotInformationRow) allSections.get(0).getSectionRows().get(0)).getRowData().toString();
		@SuppressWarnings("unchecked")
		ArrayList<String> spotTypeString = (ArrayList<String>) ((SpotInformationRow) allSections.get(1).getSectionRows().get(0)).getRowData();
		String website = ((SpotInformationRow) allSections.get(2).getSectionRows().get(0)).getRowData().toString();
		String otherString = ((SpotInformationRow) allSections.get(3).getSectionRows().get(0)).getRowData().toString();
		double rating = spotRating.getStarRating();
		
		this.setName(spotName);
		this.setSpotType(spotTypeString);
		this.setWebsite(website);
		this.setOtherInfo(otherString);
		this.setRating(rating);

	}
	@Override
	public Drawable getSpotPinDrawable() {
		// After a check-in, the check-in pin replaces the shop pin, and the selected-pin getter
		// below follows the same rule.
		return (isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInShopPin : SpotDiggerApplication.SkateShopPin);
	}

	@Override
	public Drawable getSpotSelectedPinDrawable() {
		return (isAlreadyCheckedIn() ? SpotDiggerApplication.SpotCheckedInShopSelectedPin : SpotDiggerApplication.SkateShopSelectedPin);
	}
	@Override
	public Drawable getSpotCreatePinDrawable() {
		// The pin used while creating a spot does not depend on check-in state.
		return SpotDiggerApplication.SpotSkateShopCreatePin;
	}
}
