/*
 * Shows one spot on a map. onCreate reads the Spot passed in the launching intent, zooms the map,
 * places a non-selectable marker on the spot, centres on it and shows the spot's name, with its
 * first letter capitalised, as the header. The back button leaves the screen, and the location
 * button centres on the user's current position. Analytics sessions open in onStart and close in
 * onStop.
 */
package iwa.mobile.android.spotdigger;

import GoogleMaps.GoogleMapsMapView;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

import iwa.mobile.android.spotdigger.models.Spot;

public class SpotInformationMapActivity extends SpotDiggerBaseMapViewActivity
{

	private iwa.mobile.android.spotdigger.models.Spot currentSpot;

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.spotinformationmapactivity);
	}

	@Override
	protected GoogleMapsMapView getGoogleMapsView() {
		return (GoogleMapsMapView) findViewById(R.id.googleMap);
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The spot must arrive under the "currentspot" extra and be read before addSpotMarker and
		// the header code, since both use it.
		currentSpot = (Spot) getIntent().getParcelableExtra("currentspot");
		googleMaps.getController().setZoom(16);
		addSpotMarker();

		// Set header text
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		// Upper-cases only the first character and keeps the rest, so "harbour view" becomes
		// "Harbour view"; substring(0, 1) needs a name of at least one character.
		String spotCapitalizeName = new StringBuilder(String.valueOf(currentSpot.getName().substring(0, 1).toUpperCase())).append(currentSpot.getName().substring(1)).toString();
		headerTitle.setText(spotCapitalizeName);

		initializeButtons();
	}

	private void addSpotMarker() {
		googleMaps.addUnselectableSpot(currentSpot);
		googleMaps.goToSpot(currentSpot);
	}

	private void initializeButtons() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		ImageButton btnCurrentLocation = (ImageButton) findViewById(R.id.btnCurrentLocation);
		btnCurrentLocation.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Location currentLocation = GoogleServicesLocationProvider.getLocation();

				// If the current location is unavailable, show a notification
				if (currentLocation == null)
				{
					Toast.makeText(SpotInformationMapActivity.this, getString(R.string.notification_cant_get_location), Toast.LENGTH_LONG).show();
				}
				else
				{
					googleMaps.setCurrentLocation(currentLocation);
				}

				// This runs in both branches, so the map is moved even when no new location could
				// be stored.
				googleMaps.goToCurrentLocation();
			}
		});
	}

	@Override
	protected void refreshLocationState() {

		// Store location only if it's not null
		if (GoogleServicesLocationProvider.getLocation() != null)
		{
			googleMaps.setCurrentLocation(GoogleServicesLocationProvider.getLocation());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Location reporting is turned off before the session starts, so it already applies to the
		// new session.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, getString(R.string.spot_digger_flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the session opened in onStart, so every start is matched by a stop.
		FlurryAgent.onEndSession(this);
	}

	/** Requests garbage collection before leaving the activity */
	@Override
	public void onBackPressed() {
		System.gc();
		super.onBackPressed();
	}

}
