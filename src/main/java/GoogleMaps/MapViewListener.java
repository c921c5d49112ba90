/*
 * Callbacks from GoogleMapsMapView: debounced pan and zoom reports carrying old and new viewport
 * corners and centre, spot selection, spot dragging and taps on the map.
 */
package GoogleMaps;

import com.google.android.maps.GeoPoint;

import iwa.mobile.android.spotdigger.models.Spot;

public interface MapViewListener
{
	public void onPan(com.google.android.maps.GeoPoint oldTopLeft, com.google.android.maps.GeoPoint oldCenter, com.google.android.maps.GeoPoint oldBottomRight, com.google.android.maps.GeoPoint newTopLeft, com.google.android.maps.GeoPoint newCenter, com.google.android.maps.GeoPoint newBottomRight);
	/**
	 * Zoom levels are passed as reported before and after the change, both already within any
	 * configured limits.
	 */
	public void onZoom(com.google.android.maps.GeoPoint oldTopLeft, com.google.android.maps.GeoPoint oldCenter, com.google.android.maps.GeoPoint oldBottomRight, com.google.android.maps.GeoPoint newTopLeft, com.google.android.maps.GeoPoint newCenter, com.google.android.maps.GeoPoint newBottomRight, int oldZoom, int newZoom);
	public void onSpotSelected(Spot spot);
	public void onSpotDragged(Spot spot);
	public void onClick(GeoPoint coordinate);
}
