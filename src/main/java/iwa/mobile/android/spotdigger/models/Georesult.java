/*
 * Plain holder for one geocoding result: coordinates and a display address line.
 */
package iwa.mobile.android.spotdigger.models;

public class Georesult {
	public double lat;
	public double lon;
	public String addressLine;
}
