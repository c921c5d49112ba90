// Stand-in for Google Maps v1's Overlay (the SDK cannot be had): something drawn over a MapView
// that may take its touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Lacks the real class's key and trackball hooks, so only touches and taps reach an overlay.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap at p was handled; MapView then offers it to no other overlay. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Returns true to consume the touch event, so that MapView does not pan or tap with it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
