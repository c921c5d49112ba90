/*
 * Models a cluster of map spots as a Marker that carries a member count and a latitude/longitude
 * bounding box. The constructor reads both from a JSON string, sets the inherited location to the
 * group's point and derives the box corners from the min/max bounds. The pin methods turn the
 * count into a label and paint it onto a pin bitmap chosen by sport category. They return one
 * drawable for the normal state and one for the pressed state.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotGroup extends Marker
{
	private double topLeftLat;
	private double topLeftLon;	
	private double bottomRightLat;
	private double bottomRightLon;
	/**
	 * Number of spots in the group, read from the "count" key; it stays 0 when the key is absent.
	 */
	private int mMember;
	
	public double getTopLeftLat() {
		return topLeftLat;
	}

	public void setTopLeftLat(double topLeftLat) {
		this.topLeftLat = topLeftLat;
	}

	public double getTopLeftLon() {
		return topLeftLon;
	}

	public void setTopLeftLon(double topLeftLon) {
		this.topLeftLon = topLeftLon;
	}

	public double getBottomRightLat() {
		return bottomRightLat;
	}

	public void setBottomRightLat(double bottomRightLat) {
		this.bottomRightLat = bottomRightLat;
	}

	public double getBottomRightLon() {
		return bottomRightLon;
	}

	public void setBottomRightLon(double bottomRightLon) {
		this.bottomRightLon = bottomRightLon;
	}

	/**
	 * Keys are matched case-insensitively and unknown ones are ignored; any bound not present
	 * stays 0. If parsing throws, the trace is printed and the location and corners are never set,
	 * so they keep their defaults.
	 */
	public SpotGroup(String jsonString)
	{
		try
		{
			JSONObject data = new JSONObject(jsonString);
			double lat = 0;
			double lon = 0;
			double minLat = 0;
			double minLon = 0;
			double maxLat = 0;
			double maxLon = 0;
						
			Iterator<String> dataIter = data.keys();
			while (dataIter.hasNext())
			{
				String key = dataIter.next();
				if (key.equalsIgnoreCase("count"))
					mMember = data.getInt(key);
				else if(key.equalsIgnoreCase("latitude"))
					lat = data.getDouble(key);
				else if(key.equalsIgnoreCase("longitude"))
					lon = data.getDouble(key);
				else if (key.equalsIgnoreCase("min_latitude"))
					minLat = data.getDouble(key);
				else if (key.equalsIgnoreCase("min_longitude"))
					minLon = data.getDouble(key);
				else if (key.equalsIgnoreCase("max_latitude"))
					maxLat = data.getDouble(key);
				else if (key.equalsIgnoreCase("max_longitude"))
					maxLon = data.getDouble(key);
			}
			
			this.setLocation(lat, lon);
			// Top-left is the north-west corner (largest latitude, smallest longitude) and
			// bottom-right the south-east; e.g. lat 10..12 and lon 20..25 give top-left (12, 20)
			// and bottom-right (10, 25).
			this.SetTopLeft(maxLat, minLon);
			this.SetBottomRight(minLat, maxLon);
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public int GetMember()
	{
		return mMember;
	}
	
	public void SetTopLeft(double lat, double lon)
	{
		topLeftLat = lat;
		topLeftLon = lon;
	}
	
	/**
	 * Builds a new {lat, lon} array on each call, so callers can change it without touching the
	 * group.
	 */
	public double[] GetTopLeft()
	{
		return new double[] {topLeftLat, topLeftLon};
	}
	
	public void SetBottomRight(double lat, double lon)
	{
		bottomRightLat = lat;
		bottomRightLon = lon;
	}
	
	public double[] GetBottomRight()
	{
		return new double[] {bottomRightLat, bottomRightLon};
	}
	
	public Drawable getGroupPinDrawable(Resources resource, SportCategory category)
	{
		String totalMember = null;
		// Counts above 99 are replaced by a single symbol so the label never needs three digits:
		// 100 shows the symbol, 99 shows "99".
		if (this.GetMember() > 99)
		{
			totalMember = "\u221E";
		}
		else
			totalMember = String.format("%d", this.GetMember());			
		// Only SPOT_SKATE picks the skate pin; any other category, null included, gets the snow
		// pin.
		return category == SportCategory.SPOT_SKATE ? writeOnDrawable(resource, R.drawable.pinns_spotview_skate_grouping, totalMember) : writeOnDrawable(resource, R.drawable.pinns_spotview_snow_grouping, totalMember);
	}
	
	public Drawable getGroupSelectedPinDrawable(Resources resource, SportCategory category)
	{
		String totalMember = null;
		if (this.GetMember() > 99)
		{
			totalMember = "\u221E";
		}
		else
			totalMember = String.format("%d", this.GetMember());
		// Same label rule as the normal pin, but drawn on the pressed-state artwork.
		return category == SportCategory.SPOT_SKATE ? writeOnDrawable(resource, R.drawable.pin_skate_group_pushed, totalMember) : writeOnDrawable(resource, R.drawable.pin_snow_group_pushed, totalMember);
	}
	
	private BitmapDrawable writeOnDrawable(Resources resource, int drawableId, String text)
	{
		// The resource must be a bitmap drawable, because it is cast to BitmapDrawable to reach
		// its pixels.
		Drawable thePin = resource.getDrawable(drawableId);
		
		// The label is drawn onto the bitmap returned by getCustomMarker (called with 0.6
		// factors), and Canvas requires that bitmap to be mutable.
		Bitmap bm = SpotDiggerApplication.getCustomMarker(((BitmapDrawable)thePin).getBitmap(), 0.6f, 0.6f).getBitmap();
		if (text != null)
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTypeface(iwa.mobile.android.spotdigger.SpotDiggerApplication.FuturaBoldTypeFace);
			float scale = resource.getDisplayMetrics().density;
			// Size is in density-independent units: 20 at density 2.0 gives 40 px.
			paint.setTextSize(20 * scale);
	
			float textWidth = paint.measureText(text);
			float bgWidth = bm.getWidth();
			// Centres the text horizontally: a 60 px bitmap with 20 px of text starts drawing at
			// 20.
			float textLeft = (bgWidth - textWidth)/2;
	
			// draw the member count centered on the pin
			Canvas canvas = new Canvas(bm);
			// The y value is the text baseline, placed 2.5 dp below the vertical middle so the
			// digits look centred; e.g. height 80 and density 2 give (80 + 10) / 2 = 45.
			canvas.drawText(text, textLeft, (bm.getHeight() + 5 * scale)/2, paint);
		}
		return new BitmapDrawable(resource, bm);
	}
}
