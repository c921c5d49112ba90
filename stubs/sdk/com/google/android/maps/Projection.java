// Stand-in for Google Maps v1's Projection (the SDK cannot be had): converts between map points
// and pixels of the MapView, (0,0) being its north-west corner.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Fills out (or a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/** The pixels that the given distance spans on the equator at the current zoom. */
	float metersToEquatorPixels(float meters);
}
