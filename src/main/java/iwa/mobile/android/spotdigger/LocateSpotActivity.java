/*
 * Lets the user choose where a spot sits on a map before it is created or edited. The spot passed
 * in the intent appears as a draggable pin. When editing, the pin starts at the spot's own
 * coordinates; for a new spot it starts at the device location. Dragging the pin or picking a
 * geocoder search result rewrites the shared spotLocation field. Next either hands those
 * coordinates back to the caller (editing) or forwards the spot to the photo step (new). A
 * "destroy" result from that step closes this screen as well.
 */
package iwa.mobile.android.spotdigger;

import GoogleMaps.GoogleMapsMapView;
import GoogleMaps.MapViewListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncGeoCoder;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncGeoCoderListener;
import iwa.mobile.android.spotdigger.models.Georesult;
import iwa.mobile.android.spotdigger.models.SearchResult;
import iwa.mobile.android.spotdigger.models.SearchResultArrayAdapter;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocateSpotActivity extends SpotDiggerBaseMapViewActivity {
	private ImageButton btnClearSearchText;
	private ImageButton btnSearch;
	private ListView searchResultList;
	private SearchResultArrayAdapter adapter;
	private EditText searchTextField;
	/**
	 * True when creating a spot; it is read from the "newspot" extra and defaults to true when the
	 * caller leaves it out.
	 */
	private boolean newSpot;
	/**
	 * Pin position in microdegrees (degrees × 1E6). It is written by the intent spot, a drag, a
	 * picked search result or the device location, and read by Next and onStart.
	 */
	private GeoPoint spotLocation = null;
	private Spot currentSpot;
	private SpotDiggerAsyncGeoCoder geocoder = null;
	/**
	 * Backing list of the adapter; it is refilled in place so the adapter keeps seeing the same
	 * list object.
	 */
	private ArrayList<SearchResult> result = new ArrayList<SearchResult>();

	private final int DESTROY_ACTIVITY = 66;
	private final int MOVE_FORWARD = 1;

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.spotcreatemapviewactivity);
	}

	@Override
	protected GoogleMapsMapView getGoogleMapsView() {
		return (GoogleMapsMapView) findViewById(R.id.googleMap);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		SpotDiggerApplication.initCreatePins(getLayoutInflater(), this);
		newSpot = getIntent().getBooleanExtra("newspot", true);
		// The caller must supply this spot; it is dereferenced right below and again in several
		// click handlers.
		currentSpot = (Spot) getIntent().getParcelableExtra("currentspot");

		// Degrees become microdegrees by multiplying and casting, which truncates toward zero:
		// 60.16995 × 1E6 = 60169950.
		int lat = (int) (currentSpot.getLatitude() * 1E06);
		int lon = (int) (currentSpot.getLongitude() * 1E06);
		spotLocation = new GeoPoint(lat, lon);
		googleMaps.getController().setZoom(16);

		googleMaps.setMapViewListener(new MapViewListener() {
			@Override
			public void onZoom(GeoPoint oldTopLeft, GeoPoint oldCenter,
					GeoPoint oldBottomRight, GeoPoint newTopLeft,
					GeoPoint newCenter, GeoPoint newBottomRight, int zoomLevel,
					int newZoomLevel) {
			}

			@Override
			public void onSpotSelected(Spot selectedSpot) {
			}

			// The only callback that acts. It keeps spotLocation in step with the pin, but
			// currentSpot itself is updated only when Next is pressed.
			@Override
			public void onSpotDragged(Spot draggedSpot) {
				spotLocation = new GeoPoint(
						(int) (draggedSpot.getLatitude() * 1E06),
						(int) (draggedSpot.getLongitude() * 1E06));
			}

			@Override
			public void onPan(GeoPoint oldTopLeft, GeoPoint oldCenter,
					GeoPoint oldBottomRight, GeoPoint newTopLeft,
					GeoPoint newCenter, GeoPoint newBottomRight) {
			}

			@Override
			public void onClick(GeoPoint clickedPoint) {
			}
		});
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.locatespotTitleBar);
		TextView locateTitle1 = (TextView) findViewById(R.id.title1);
		locateTitle1.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		TextView locateTitle2 = (TextView) findViewById(R.id.title2);
		locateTitle2.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

		searchTextField = (EditText) findViewById(R.id.searchTextField);
		searchTextField.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		searchTextField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;

						// Only the search action is consumed; any other IME action returns false
						// so the default handling still runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							handled = true;
							doSearchLocation();
						}
						return handled;
					}
				});

		btnClearSearchText = (ImageButton) findViewById(R.id.btnClearSearch);
		btnClearSearchText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchTextField.setText("");

			}
		});

		// The magnifier is resized to 12 by 13 density-scaled pixels before being drawn inside the
		// text field.
		BitmapDrawable magnifier = (BitmapDrawable) this.getResources()
				.getDrawable(R.drawable.search_icon);
		Bitmap img = magnifier.getBitmap();
		BitmapDrawable scaledMagnifier = new BitmapDrawable(this.getResources(),
				Bitmap.createScaledBitmap(img, getDPFromPixel(12),
						getDPFromPixel(13), true));

		searchTextField.setCompoundDrawablesWithIntrinsicBounds(scaledMagnifier,
				null, null, null);

		btnSearch = (ImageButton) findViewById(R.id.btnDoSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearchLocation();

			}
		});

		searchResultList = (ListView) findViewById(R.id.searchResultList);
		adapter = new SearchResultArrayAdapter(this, result);
		searchResultList.setAdapter(adapter);
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				SearchResult selectedResult = (SearchResult) parent
						.getItemAtPosition(position);
				// The close entry only hides the list, and an empty entry is ignored, leaving the
				// list visible.
				if (selectedResult.isCloseItem()) {
					searchResultList.setVisibility(View.INVISIBLE);
				} else if (!selectedResult.isEmpty()) {
					searchResultList.setVisibility(View.INVISIBLE);
					spotLocation = new GeoPoint(selectedResult.getLocation()
							.getLatitudeE6(), selectedResult.getLocation()
							.getLongitudeE6());
					// Existing pins are cleared first so the map keeps a single draggable pin at
					// the chosen result.
					googleMaps.clearAllSpots();
					googleMaps.getController().setZoom(16);
					googleMaps.goToLocation(spotLocation);
					googleMaps.addDraggableSpot(currentSpot, spotLocation);
				}
			}
		});

		// Must run after spotLocation is set from the intent, because the editing path places the
		// pin there unchanged.
		addCreateSpotMarker();
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		initializeButtons();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A "destroy" result from the photo step is passed up with RESULT_OK so each screen in the
		// chain finishes in turn.
		if (resultCode == RESULT_OK && data != null) {
			boolean destroy = data.getBooleanExtra("destroy", false);
			if (destroy) {
				System.gc();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("destroy", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	/**
	 * Places the pin and copies its position back into currentSpot. When editing, the intent
	 * coordinates are kept. For a new spot, the device location is asked for twice before it is
	 * converted.
	 */
	private void addCreateSpotMarker() {
		if (!newSpot) {
			googleMaps.addDraggableSpot(currentSpot, spotLocation);
		} else {
			Location currentLocation = GoogleServicesLocationProvider
					.getLocation();
			if (null == currentLocation) {
				currentLocation = GoogleServicesLocationProvider.getLocation();

			}
			spotLocation = HelperFunctions.convertToGeoPoint(HelperFunctions
					.ensureNonNullness(currentLocation));

			googleMaps.addDraggableSpot(currentSpot, spotLocation);
		}

		googleMaps.goToLocation(spotLocation);
		// Microdegrees go back to degrees by division, for example 60169950 / 1E6 = 60.16995.
		currentSpot.setLocation(spotLocation.getLatitudeE6() / 1E06,
				spotLocation.getLongitudeE6() / 1E06);
	}

	private void initializeButtons() {
		ImageButton backBtn = (ImageButton) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button nextBtn = (Button) findViewById(R.id.btnNext);
		int buttonBackgroundColor;
		int buttonBackgroundColor2;
		// Snow spots use the turquoise pair of colours; every other category uses the orange pair,
		// both for the button and for view1.
		if (currentSpot.getSportCategory() == SportCategory.SPOT_SNOW) {
			buttonBackgroundColor = this.getResources().getColor(
					R.color.bright_turqoise);

			buttonBackgroundColor2 = this.getResources().getColor(
					R.color.comment_turqoise);

		} else {
			buttonBackgroundColor = this.getResources().getColor(
					R.color.selected_orange);
			buttonBackgroundColor2 = this.getResources().getColor(
					R.color.washed_out_orange);
		}
		nextBtn.setBackgroundColor(buttonBackgroundColor);
		View mView = findViewById(R.id.view1);
		mView.setBackgroundColor(buttonBackgroundColor2);

		nextBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing returns the raw microdegree integers under "spotlocationlat" and
				// "spotlocationlon" instead of opening the photo step.
				if (!newSpot) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("spotlocationlat",
							spotLocation.getLatitudeE6());
					resultIntent.putExtra("spotlocationlon",
							spotLocation.getLongitudeE6());
					setResult(RESULT_OK, resultIntent);
					finish();
				} else {
					// A position with either coordinate exactly 0 counts as no location and shows
					// a toast. A point on the equator, with latitude 0, is therefore refused as
					// well.
					if (spotLocation.getLongitudeE6() != 0
							&& spotLocation.getLatitudeE6() != 0) {
						Intent myIntent = new Intent(LocateSpotActivity.this,
								AddSpotPhotoActivity.class);
						currentSpot.setLocation(
								spotLocation.getLatitudeE6() / 1E06,
								spotLocation.getLongitudeE6() / 1E06);
						// For the park/resort kind, a new SkatePark (skate category) or SnowResort
						// (any other category) carrying only the chosen location is forwarded in
						// place of currentSpot.
						if (currentSpot.getSpotKind() == SpotType.SPOT_TYPE_PARK_RESORT) {
							Spot mSpot;
							if (currentSpot.getSportCategory() == SportCategory.SPOT_SKATE) {
								mSpot = new SkatePark();
							} else {
								mSpot = new SnowResort();
							}

							mSpot.setLocation(
									spotLocation.getLatitudeE6() / 1E06,
									spotLocation.getLongitudeE6() / 1E06);
							myIntent.putExtra("currentspot", mSpot);
						} else {
							myIntent.putExtra("currentspot", currentSpot);
						}
						myIntent.putExtra("uploadphoto", false);
						myIntent.putExtra("newspot", newSpot);
						// Its result comes back through onActivityResult, which looks only at the
						// "destroy" extra.
						LocateSpotActivity.this.startActivityForResult(
								myIntent, 0);
					} else {
						Toast.makeText(
								LocateSpotActivity.this,
								getString(R.string.notification_location_zero),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		ImageButton currentLocationBtn = (ImageButton) findViewById(R.id.btnCurrentLocation);
		currentLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If no location is available a toast is shown, yet the map still moves to
				// whatever current location it last held.
				Location currentLocation = GoogleServicesLocationProvider
						.getLocation();
				if (null == currentLocation) {
					Toast.makeText(
							LocateSpotActivity.this,
							getString(R.string.notification_cant_get_location),
							Toast.LENGTH_LONG).show();

				} else {
					googleMaps.setCurrentLocation(currentLocation);
				}
				googleMaps.goToCurrentLocation();
			}
		});
	}

	/**
	 * Hides the keyboard, then starts an asynchronous geocoder search for the trimmed text. Blank
	 * text starts no search, and any exception is printed and swallowed.
	 */
	private void doSearchLocation() {
		try {
			hideKeyboard();

			String searchText = searchTextField.getText().toString().trim();

			if (!searchTextField.getText().toString().trim().equals("")) {
				SpotDiggerAsyncGeoCoderListener listener = new SpotDiggerAsyncGeoCoderListener() {
					@Override
					public void onLocationSearchFinished(
							List<Georesult> searchResult) {
						// Each place becomes the place JSON that SearchResult reads; the close
						// item comes last.
						ArrayList<String> places = new ArrayList<String>();
						for (Georesult place : searchResult) {
							try {
								// Each entry takes the form {"formatted_address": …, "geometry":
								// {"location": {"lat": …, "lng": …}}}. A place that throws while
								// being built is skipped.
								JSONObject location = new JSONObject().put("lat", place.lat).put("lng", place.lon);
								places.add(new JSONObject().put("formatted_address", place.addressLine)
										.put("geometry", new JSONObject().put("location", location)).toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The old results are dropped before the new ones are added, then the
						// adapter is notified and the list is shown over the map.
						result.clear();
						result.addAll(SpotDiggerApplication.getSearchResultListFromAddress(places));
						adapter.notifyDataSetChanged();
						searchResultList.setVisibility(View.VISIBLE);
					}
				};

				geocoder = new SpotDiggerAsyncGeoCoder(this, searchText, 5,
						listener, null);
				geocoder.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// nothing to hide when no view has focus
		View focusedView = getCurrentFocus();
		if (focusedView == null) {
			return;
		}

		// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
		inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onBackPressed() {
		// The result carries no intent, so a caller checking for "destroy" data sees nothing to
		// act on.
		setResult(RESULT_CANCELED);
		System.gc();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SpotDiggerApplication.releaseMapView(this, googleMaps);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so coming back from the photo step re-centres
		// on the last pin position.
		googleMaps.goToLocation(spotLocation);
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this,
				getString(R.string.spot_digger_flurry_api_key));
	}

	@Override
	protected void onStop() {
		// Takes focus away from the search field by moving it to the parent view before the
		// activity stops.
		findViewById(R.id.parentView).requestFocus();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// Scales a value by the display density
	private int getDPFromPixel(int pixel) {
		final float scale = getResources().getDisplayMetrics().density;
		// The cast truncates: at density 1.5, 12 gives 18 and 13 gives 19 (13 × 1.5 = 19.5).
		return (int) (pixel * (scale));
	}
}
