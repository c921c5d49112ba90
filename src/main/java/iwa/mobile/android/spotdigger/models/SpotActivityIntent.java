/*
 * Carries a screen's page option, page filter flags, filter choice and search text between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the four fields
 * in the same order, or the values read back land in the wrong fields.
 */
package iwa.mobile.android.spotdigger.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotActivityIntent implements Parcelable{
	private int selectedPageOption;
	private boolean selectedPageFilter[];
	private int selectedFilter;
	private String searchString;

	public int getSelectedPageOption() {
		return this.selectedPageOption;
	}

	public boolean[] getSelectedPageFilter() {
		return this.selectedPageFilter;
	}

	public int getSelectedFilter() {
		return this.selectedFilter;
	}

	public String getSearchString() {
		return this.searchString;
	}

	public SpotActivityIntent(int selectedPageOption,
			boolean[] selectedPageFilter, int selectedFilter, String searchString) {
		this.selectedPageOption = selectedPageOption;
		// The array is stored by reference, so changes made through getSelectedPageFilter affect
		// this object.
		this.selectedPageFilter = selectedPageFilter;
		this.selectedFilter = selectedFilter;
		this.searchString = searchString;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(selectedPageOption);
		dest.writeBooleanArray(selectedPageFilter);
		dest.writeInt(selectedFilter);
		dest.writeString(searchString);
	}
	
	public SpotActivityIntent(Parcel in) {
		selectedPageOption = in.readInt();
		// readBooleanArray fills an array whose length is fixed in advance and throws when the
		// written length differs, so only three-flag arrays round-trip.
		selectedPageFilter = new boolean[3];
		in.readBooleanArray(selectedPageFilter);
		selectedFilter = in.readInt();
		searchString = in.readString();
	}
	
	 public static final Parcelable.Creator<SpotActivityIntent> CREATOR = new Parcelable.Creator<SpotActivityIntent>() {
	        public SpotActivityIntent createFromParcel(Parcel in) {
	        	
	        	return new SpotActivityIntent(in);
	        }
	        
	        public SpotActivityIntent[] newArray(int size) {
	        	
	            return new SpotActivityIntent[size];
	        }
	        
	    };
	
}
