// Stand-in for Google Maps v1's MapController (the SDK cannot be had): moves and zooms its
// MapView at once, without animation.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Clamps to 1..getMaxZoomLevel() and returns the zoom level set. */
	public int setZoom(int zoomLevel) {
		int zoom = mapView.setZoomLevel(zoomLevel);
		mapView.invalidate();
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenterPoint(point);
		mapView.invalidate();
	}

	/** Picks the deepest zoom level at which the spans (in microdegrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = mapView.getMaxZoomLevel();
		while (zoom > 1 && !mapView.spanFits(latSpanE6, lonSpanE6, zoom))
			zoom--;
		setZoom(zoom);
	}

	/** Moves to point, runs whenDone, then redraws so that the new viewport gets drawn. */
	public void animateTo(GeoPoint point, Runnable whenDone) {
		mapView.setCenterPoint(point);
		// Runs at once within the call, unlike the real controller, which runs it after the
		// animation ends.
		if (whenDone != null)
			whenDone.run();
		mapView.invalidate();
	}
}
