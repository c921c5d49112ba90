/*
 * Template for the map activities: the base fixes the order of setup in onCreate and calls a
 * refresh hook on every resume.
 */
package iwa.mobile.android.spotdigger;

import GoogleMaps.GoogleMapsMapView;

import android.os.Bundle;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

/**
 * Base of the map screens. onCreate sets the subclass's layout, takes its map view into googleMaps
 * and puts the here-marker at the latest location fix, so subclasses can use googleMaps right
 * after super.onCreate.
 */
public abstract class SpotDiggerBaseMapViewActivity extends com.google.android.maps.MapActivity {

	/**
	 * Null until onCreate has run.
	 */
	protected GoogleMapsMapView googleMaps;

	/**
	 * Sets the activity's layout, which must hold the map view returned by getGoogleMapsView.
	 */
	protected abstract void setContentView();

	protected abstract GoogleMapsMapView getGoogleMapsView();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must come first, because the map view fetched next belongs to it.
		setContentView();
		googleMaps = getGoogleMapsView();
		// Without a fix the map shows a toast and centres on the fallback location.
		googleMaps.initializeData(R.drawable.here_pin, GoogleServicesLocationProvider.getLocation());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on first start, since onResume follows onCreate in the lifecycle.
		refreshLocationState();
	}

	/**
	 * Called on every resume. Subclasses override it to move the here-marker to the latest fix;
	 * this base does nothing more.
	 */
	protected void refreshLocationState() {
	}
}
