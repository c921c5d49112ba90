/*
 * Plain holder for a named map position. It reads and writes a Parcel in a fixed field order and
 * converts the position to the map library's integer GeoPoint.
 */
package iwa.mobile.android.spotdigger.models;

import android.os.Parcel;

import com.google.android.maps.GeoPoint;

/**
 * Base of everything shown as a pin on the map: a name and a position in degrees. NaN
 * coordinates mean the marker has no location.
 */
public class Marker
{
	private String name = null;
	private double latitude;
	/**
	 * Unset coordinates start at 0.0, not NaN, so a new Marker reports a location at 0,0 until
	 * setLocation or the setters run.
	 */
	private double longitude;
	
	public Marker()
	{
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: name, latitude, longitude.
	 */
	public Marker(Parcel in)
	{
		name = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setLocation(double lat, double lon)
	{
		latitude = lat;
		longitude = lon;
	}
	
	/**
	 * The position in microdegrees, or null while either coordinate is NaN.
	 */
	public GeoPoint getLocation()
	{
		if (Double.isNaN(latitude) || Double.isNaN(longitude))
			return null;
		// Degrees become microdegrees by multiplying by a million and truncating toward zero: 60.5
		// gives 60500000 and -0.5 gives -500000.
		return new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6));
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Subclasses call this before writing their own fields.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		// Changing this order without changing the constructor's makes every later read take the
		// wrong field.
		dest.writeString(name);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}
}
