/*
 * Holds one spot photo: its id, the uploader's id and name, its URLs, optional thumbnail and full
 * bitmaps, and whether it may be deleted. The URL constructors fill the bitmaps at construction
 * time through SpotDiggerFunctions.getBitmapFromURL. The Parcelable half copies every field,
 * bitmaps included, into a Parcel and back so photos can pass between Android components.
 */
package iwa.mobile.android.spotdigger.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;

public class SpotPhoto implements Parcelable
{
	//the id of the photo in the service
	private String photoID;
	//to shrink the memory impact, put the thumbnail in
	private Bitmap thumbnail;
	//the full image
	private Bitmap photo;
	//the id of the user who uploads this photo
	private String uploadUserID;
	//the name of the user who uploads this photo
	private String uploadUserName;
	private String photoUrl;
	/**
	 * Optional; when null, getFullscreenUrl falls back to photoUrl.
	 */
	private String fullscreenUrl = null;
	private boolean isDeletable = false;

	//restore the photo from a parcel
	public SpotPhoto(Parcel in)
	{
		// Fields are read in exactly the order writeToParcel writes them; changing one side
		// without the other shifts every later field.
		this.photoID = in.readString();
		this.thumbnail = (Bitmap)in.readValue(Bitmap.class.getClassLoader());
		this.photo = (Bitmap)in.readValue(Bitmap.class.getClassLoader());
		this.uploadUserID = in.readString();
		this.uploadUserName = in.readString();
		// The flag was written boxed by writeValue, so it is read back as a Boolean and unboxed.
		this.isDeletable = (Boolean)in.readValue(Boolean.class.getClassLoader());
		this.photoUrl = in.readString();
		this.fullscreenUrl = in.readString();
	}

	/**
	 * Leaves the thumbnail null; only the full photo is fetched.
	 */
	public SpotPhoto(String photoID, String fullPhotoUrl)
	{
		this.setPhotoID(photoID);
		this.setPhoto(SpotDiggerFunctions.getBitmapFromURL(fullPhotoUrl));
		this.photoUrl = fullPhotoUrl;
	}

	public SpotPhoto(String photoID, String thumbnailURL, String photoURL)
	{
		this.setPhotoID(photoID);
		// Both bitmaps are fetched inside the constructor, before it returns.
		this.setPhoto(SpotDiggerFunctions.getBitmapFromURL(photoURL));
		this.setThumbnail(SpotDiggerFunctions.getBitmapFromURL(thumbnailURL));
		this.photoUrl = photoURL;
	}


	public String getPhotoID() {
		return photoID;
	}

	public void setPhotoID(String photoID) {
		this.photoID = photoID;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public String getUploadUserID() {
		return uploadUserID;
	}

	public void setUploadUserID(String uploadUserID) {
		this.uploadUserID = uploadUserID;
	}

	public String getUploadUserName() {
		return uploadUserName;
	}

	public void setUploadUserName(String uploadUserName) {
		this.uploadUserName = uploadUserName;
	}

	public String getFullscreenUrl() {
		// e.g. with no fullscreen URL set, the photo URL passed to the constructor is returned.
		return fullscreenUrl != null ? fullscreenUrl : photoUrl;
	}

	public void setFullscreenUrl(String fullscreenUrl) {
		this.fullscreenUrl = fullscreenUrl;
	}

	public void setDeletable(boolean isDeletable) {
		this.isDeletable = isDeletable;
	}

	public boolean isDeletable() {
		return isDeletable;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.photoID);
		// Bitmaps go through writeValue, so the pixel data travels inside the parcel.
		dest.writeValue(this.thumbnail);
		dest.writeValue(this.photo);
		dest.writeString(this.uploadUserID);
		dest.writeString(this.uploadUserName);
		dest.writeValue(isDeletable);
		dest.writeString(this.photoUrl);
		dest.writeString(this.fullscreenUrl);
	}

	public static final Parcelable.Creator<SpotPhoto> CREATOR = new Parcelable.Creator<SpotPhoto>() {
		@Override
		public SpotPhoto createFromParcel(Parcel in)
		{
			return new SpotPhoto(in);
		}

		@Override
		public SpotPhoto[] newArray(int size)
		{
			return new SpotPhoto[size];
		}
	};
}
