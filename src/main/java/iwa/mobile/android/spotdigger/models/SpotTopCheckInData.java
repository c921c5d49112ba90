/*
 * Describes one entry of a spot's top check-in list: a user's id, name, picture and check-in
 * count, plus a ready-made count label. The JSON constructor fills these from matching keys and
 * fetches the picture from its URL. The Parcel constructor and writeToParcel copy the same five
 * fields in the same order, so the object can be passed between Android components.
 */
package iwa.mobile.android.spotdigger.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotTopCheckInData  implements Parcelable
{
	private String userID;
	private String userName;
	private Bitmap userPicture;
	private int checkInCount;
	/**
	 * Display label built only while the count key is parsed; it stays null when the JSON has no
	 * checkin_count.
	 */
	private String countString;

	public SpotTopCheckInData(JSONObject object)
	{
		try
		{
			// Keys are matched case-insensitively and unknown ones are skipped; if any read
			// throws, the trace is printed and keys not yet visited stay unset.
			Iterator<String> dataIter = object.keys();
			while (dataIter.hasNext())
			{
				String key = dataIter.next();
				if (key.equalsIgnoreCase("user_id"))
				{
					if (object.get(key) != null)
						this.setUserID(object.getString(key));
				}
				else if (key.equalsIgnoreCase("user_name"))
				{
					if (object.get(key) != null)
						this.setUserName(object.getString(key));
				}
				else if (key.equalsIgnoreCase("facebook_picture_url"))
				{
					if (object.get(key) != null)
						this.setUserPicture(SpotDiggerFunctions.getBitmapFromURL(object.getString(key)));
				}
				else if (key.equalsIgnoreCase("checkin_count"))
				{
					if (object.get(key) != null)
						this.setCheckInCount(object.getInt(key));
					// Singular only for exactly one: 1 gives "1 check in", 3 gives "3 check ins",
					// 0 gives "0 check ins".
					if (checkInCount == 1) this.countString = String.format("1 check in");
					else this.countString = String.format("%d check ins", checkInCount);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Bitmap getUserPicture() {
		return userPicture;
	}

	public void setUserPicture(Bitmap userPicture) {
		this.userPicture = userPicture;
	}

	public int getCheckInCount() {
		return checkInCount;
	}

	public void setCheckInCount(int checkInCount) {
		this.checkInCount = checkInCount;
	}

	public String getCountString() {
		return countString;
	}

	public void setCountString(String countString) {
		this.countString = countString;
	}

	public static final Parcelable.Creator<SpotTopCheckInData> CREATOR = new Parcelable.Creator<SpotTopCheckInData>() {
		@Override
		public SpotTopCheckInData createFromParcel(Parcel in) {
			return new SpotTopCheckInData(in);
		}

		@Override
		public SpotTopCheckInData[] newArray(int size) {
			return new SpotTopCheckInData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userID);
		dest.writeString(this.userName);
		dest.writeValue(this.userPicture);
		dest.writeInt(this.checkInCount);
		dest.writeString(this.countString);
	}

	//restore the check-in data from a parcel
	public SpotTopCheckInData(Parcel in)
	{
		// Read order must mirror writeToParcel: id, name, picture, count, label.
		this.userID = in.readString();
		this.userName = in.readString();
		this.userPicture = (Bitmap)in.readValue(Bitmap.class.getClassLoader());
		this.checkInCount = in.readInt();
		this.countString = in.readString();
	}
}
