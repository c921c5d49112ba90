/*
 * Parses one place-result JSON object into a display address, a center point and an optional
 * viewport box. GeoPoint coordinates are in millionths of a degree. All parsing happens in the
 * constructor, and the getters only return what it stored. The empty and close flags change only
 * through their setters and mark placeholder rows.
 */
package iwa.mobile.android.spotdigger.models;

import com.google.android.maps.GeoPoint;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchResult {
	private String address = "";
	private GeoPoint location;
	private GeoPoint topLeft = null;
	private GeoPoint bottomRight = null;
	private boolean isEmpty = false;
	private boolean isCloseItem = false;
	public SearchResult(String result)
	{
		try 
		{
			JSONObject jObject = new JSONObject(result);
			ArrayList<String> addressList = new ArrayList<String>();
			if (jObject.has("name")) 
			{
				addressList.add(jObject.getString("name"));
			}
			if (jObject.has("formatted_address")) 
			{
				addressList.add(jObject.getString("formatted_address"));
			}
			if (addressList.size() > 0) 
			{
				// The name comes first, then formatted_address, joined into one string; with
				// neither key the address stays empty.
				address = SpotDiggerFunctions.arrayToCommaSeparateString(addressList);
			}
			if (jObject.has("geometry")) 
			{
				JSONObject geometry = jObject.getJSONObject("geometry");
				if (geometry.has("location")) {
					double lat = 0;
					double lng = 0;
					JSONObject location_ = geometry.getJSONObject("location");
					// A missing lat or lng stays 0.
					if (location_.has("lat"))
						lat = location_.getDouble("lat");
					if (location_.has("lng"))
						lng = location_.getDouble("lng");
					// Degrees are scaled to integer microdegrees, e.g. 1.5 becomes 1500000; the
					// cast truncates toward zero.
					location = new GeoPoint((int) (lat * 1000000), (int) (lng * 1000000));
				} else {
					location = new GeoPoint(0, 0);
				}
				if(geometry.has("viewport"))
				{
					JSONObject viewport = geometry.getJSONObject("viewport");
					if(viewport.has("southwest") && viewport.has("northeast"))
					{
						JSONObject bottomLeft = viewport.getJSONObject("southwest");
						JSONObject topRight = viewport.getJSONObject("northeast");
						// The viewport corners are recombined: top left takes the northeast
						// latitude and the southwest longitude, and bottom right takes the
						// southwest latitude and the northeast longitude.
						int topLeftLat = (int) (topRight.getDouble("lat") *1000000);
						int topLeftLng = (int) ( bottomLeft.getDouble("lng") *1000000);
						
						int bottomRightLat =(int)(bottomLeft.getDouble("lat")*1000000);
						int bottomRightLng= (int)(topRight.getDouble("lng")*1000000);
						topLeft = new GeoPoint(topLeftLat, topLeftLng);
						bottomRight = new GeoPoint(bottomRightLat, bottomRightLng);
					}
				}
			} else {
				location = new GeoPoint(0, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public String getAddress()
	{
		return address;
	}
	public GeoPoint getLocation()
	{
		return location;
	}
	public GeoPoint getTopLeft()
	{
		return topLeft;
	}
	public GeoPoint getBottomRight()
	{
		return bottomRight;
	}
	public boolean isEmpty() {
		return isEmpty;
	}
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
	public boolean isCloseItem() {
		return isCloseItem;
	}
	public void setCloseItem(boolean isCloseItem) {
		this.isCloseItem = isCloseItem;
	}
	
}
