/*
 * Shows sport spots (skate or snow) on a map for whatever area is visible, with spot filters, kind
 * checkboxes and a place search. onCreate reads the sport category and the page state from the
 * intent extras, wires the map, search and button listeners, and then builds one shared
 * SpotDiggerRequest. Every pan, zoom, filter change or successful spot creation runs
 * refreshMapWithBounding. It sends one of four requests for the map's corner coordinates, and the
 * request listener rebuilds spotDictionary and groupDictionary and adds their markers to the map.
 * Tapping a marker shows an info bar, and tapping that bar fetches the full spot by ID and opens
 * its detail screen. The list and feed tabs start their activity with the current filter state and
 * finish this one.
 */
package iwa.mobile.android.spotdigger;

import GoogleMaps.GoogleMapsMapView;
import GoogleMaps.MapViewListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncGeoCoder;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncGeoCoderListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.MadsDisplayView;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.Georesult;
import iwa.mobile.android.spotdigger.models.MapSearchResults;
import iwa.mobile.android.spotdigger.models.Marker;
import iwa.mobile.android.spotdigger.models.PageOption;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotActivityIntent;
import iwa.mobile.android.spotdigger.models.SpotFilter;
import iwa.mobile.android.spotdigger.models.SpotGroup;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MapActivity extends SpotDiggerBaseMapViewActivity
{
	/**
	 * Set in onCreate. Its session validity gates the add-spot button and the favorite and my_spot
	 * filters, and it is passed to the all-spot and new-spot requests.
	 */
	protected FBData fbData;
	/**
	 * Taken from the "sportcategory" extra, with 1 used when the extra is missing. It selects the
	 * kind names sent to the backend, the colors and icons, and the analytics labels.
	 */
	private SportCategory currentSportCategory;
	/**
	 * Three kind checkboxes: index 0 is street, 1 is park for skate or resort for snow, and 2 is
	 * shop. A true value puts that kind into the request. It is replaced by the page intent's
	 * array in onCreate and handed on when switching to list or feed.
	 */
	private boolean[] currentFilterSpotKind = new boolean[] { true, true, true };

	/**
	 * The single request object that every map refresh reuses. Its listener is attached in
	 * InitializeRequest, and it is cancelled in onDestroy.
	 */
	private SpotDiggerRequest request;

	private SpotFilter selectedFilter;
	/**
	 * Colors the indicator under the selected filter. onCreate sets it to orange, and
	 * InitializeButtons runs later and replaces it with turquoise for snow, so snow ends up
	 * turquoise.
	 */
	int filterColor;
	/**
	 * The four filter buttons. Each one carries its SpotFilter as its plain tag and its indicator
	 * view under the key R.string.spot_filter_button_description, and ShowSelectedFilter compares
	 * the plain tag against selectedFilter.
	 */
	private Button[] allFilters;
	/**
	 * True for favorite and my_spot, which need a valid Facebook session before they are applied.
	 */
	private HashMap<SpotFilter, Boolean> allFilterRequiredFB;

	/**
	 * Posts UI work from request callbacks and is handed to the login dialogs.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Request code for CreateSpotActivity. onActivityResult refreshes the map when that activity
	 * returns RESULT_OK.
	 */
	public final int CREATE_SPOT_VIEW = 890;

	private LinearLayout mapSubfilterPanel;
	private Button mapStreetFilterBtn;
	private Button mapParkResortFilterBtn;
	private Button mapShopFilterBtn;

	/**
	 * Toggles mapSubfilterPanel. Its selected state tracks whether the panel is currently visible.
	 */
	private Button showSubFilterBtn;

	private LinearLayout spotInformation;
	private ProgressBar mapProgress;
	private ListView searchResultList;

	/**
	 * Spots from the last response, keyed by spot ID as a string. It stays null until the first
	 * refreshMapWithBounding call creates it.
	 */
	private HashMap<String, Spot> spotDictionary;
	/**
	 * Groups from the last response, keyed "group0", "group1" and so on, in insertion order.
	 */
	private HashMap<String, SpotGroup> groupDictionary;

	private EditText searchTextField;
	private ImageButton btnClearSearchText;
	private ImageButton btnSearch;

	protected boolean isRouteDisplayed()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.googlemapactivity);
	}

	@Override
	protected GoogleMapsMapView getGoogleMapsView()
	{
		return (GoogleMapsMapView) findViewById(R.id.googleMapsView);
	}

	/**
	 * Pushes the provider's location to the map only when one exists, so a null never replaces the
	 * location the map already has.
	 */
	@Override
	protected void refreshLocationState()
	{
		super.refreshLocationState();

		if (GoogleServicesLocationProvider.getLocation() != null)
		{
			googleMaps.setCurrentLocation(GoogleServicesLocationProvider.getLocation());
		}
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		fbData = FBUtility.initFacebookIfNecessary(getApplicationContext());

		// A missing extra yields 1, which SportCategory.fromInteger maps to a category.
		currentSportCategory = SportCategory.fromInteger(getIntent().getIntExtra("sportcategory", 1));

		// When the "pageintent" extra is absent, getParcelableExtra returns null and the next call
		// throws. The catch then falls back to the all-spot filter with all three kinds switched
		// on.
		try
		{
			SpotActivityIntent intent = (SpotActivityIntent) getIntent().getParcelableExtra("pageintent");

			currentFilterSpotKind = intent.getSelectedPageFilter();
			selectedFilter = SpotFilter.fromInteger(intent.getSelectedFilter());
		}
		catch (Exception e1)
		{
			selectedFilter = SpotFilter.all_spot;

			currentFilterSpotKind = new boolean[] { true, true, true };
		}

		filterColor = getResources().getColor(R.color.selected_orange);

		// Each pan or zoom sends a fresh request for the new bounds. Selecting a marker shows the
		// info bar, tapping empty map hides it, and dragging does nothing.
		googleMaps.setMapViewListener(new MapViewListener()
		{

			@Override
			public void onZoom(GeoPoint oldTopLeft, GeoPoint oldCenter, GeoPoint oldBottomRight,
					GeoPoint newTopLeft, GeoPoint newCenter, GeoPoint newBottomRight, int oldZoom,
					int newZoom)
			{
				refreshMapWithBounding();
			}

			@Override
			public void onSpotSelected(Spot spot)
			{
				showSelectSpotInfoBar(spot);
			}

			@Override
			public void onSpotDragged(Spot spot)
			{

			}

			@Override
			public void onPan(GeoPoint oldTopLeft, GeoPoint oldCenter, GeoPoint oldBottomRight,
					GeoPoint newTopLeft, GeoPoint newCenter, GeoPoint newBottomRight)
			{
				refreshMapWithBounding();
			}

			@Override
			public void onClick(GeoPoint clickedPoint)
			{
				hideSpotInfoBar();
			}
		});
		mapProgress = (ProgressBar) findViewById(R.id.map_progress);

		searchTextField = (EditText) findViewById(R.id.searchTextField);
		searchTextField.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		searchTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Triggers a search for an action with no key event, such as an IME action. With a
				// key event it triggers only on ACTION_DOWN, and then only for IME_ACTION_SEARCH
				// or the Enter key. The key-up half of an Enter press returns false, so one press
				// runs one search.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					doSearchLocation();
					handled = true;
				}
				return handled;
			}
		});

		btnClearSearchText = (ImageButton) findViewById(R.id.btnClearSearch);
		btnClearSearchText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Clears only the text. The result list and its contents stay as they are.
				searchTextField.setText("");
			}
		});

		// set magnifier image
		BitmapDrawable magnifier = (BitmapDrawable) (getResources().getDrawable(R.drawable.search_icon));
		Bitmap img = magnifier.getBitmap();
		// Scales the icon to 12 by 13 pixels multiplied by screen density. At a density of 2.0
		// that is 24 by 26.
		BitmapDrawable scaledMagnifier = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(img, getDPFromPixel(12), getDPFromPixel(13), true));
		searchTextField.setCompoundDrawablesWithIntrinsicBounds(scaledMagnifier, null, null, null);

		btnSearch = (ImageButton) findViewById(R.id.btnDoSearch);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				doSearchLocation();
			}
		});

		searchResultList = (ListView) findViewById(R.id.searchResultList);
		// The adapter is given the same `result` list instance that the geocoder listener later
		// refills in place, so that list must never be reassigned.
		adapter = new MapSearchResults(this, this);
		adapter.setResult(result);
		searchResultList.setAdapter(adapter);
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		spotInformation = (LinearLayout) findViewById(R.id.spotInformationCell);
		// The info bar starts hidden. hideSpotInfoBar also deselects any marker.
		hideSpotInfoBar();

		// These steps must run in this order. ShowSelectedFilter needs allFilters and
		// allFilterRequiredFB, ShowSelectedSpotFilter needs the sub-filter buttons, and both reach
		// refreshMapWithBounding, which needs request.
		InitializeMapComponents();

		InitializeButtons();

		InitializeFilters();

		InitializeSubFilter();

		InitializeRequest();

		// ShowSelectedFilter creates spotDictionary through refreshMapWithBounding, unless it shows
		// the login dialog instead; ShowSelectedSpotFilter then finds it still null.
		ShowSelectedFilter();

		ShowSelectedSpotFilter();

		// Launch a thread to refresh the map 2 seconds after start up
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						refreshMapWithBounding();
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// The settings item opens SettingsActivity. Every other item goes to the superclass.
			case R.id.settings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaching the listener stops pans and zooms from starting requests after destroy, and
		// any request in flight is cancelled.
		googleMaps.setMapViewListener(null);
		request.CancelRequest();
		mHandler = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Location reporting is turned off before the Flurry session opens. The session closes
		// again in onStop.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, getString(R.string.spot_digger_flurry_api_key));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		// Moves focus onto the parent view before stopping, which takes it off the search field.
		findViewById(R.id.parentView).requestFocus();

		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void InitializeMapComponents()
	{
		// Initialize location button
		ImageButton currentLocationBtn = (ImageButton) findViewById(R.id.btnCurrentLocation);
		currentLocationBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// When no location is available a toast is shown. goToCurrentLocation is still
				// called in both cases.
				Location location = GoogleServicesLocationProvider.getLocation();
				if (location == null)
				{
					location = GoogleServicesLocationProvider.getLocation();
				}

				if (location == null)
				{
					Toast.makeText(MapActivity.this, getString(R.string.notification_cant_get_location), Toast.LENGTH_LONG).show();
				}
				else
				{
					googleMaps.setCurrentLocation(location);
				}

				googleMaps.goToCurrentLocation();
			}
		});

	}

	private void InitializeButtons()
	{
		// Initialize back button event
		Button backBtn = (Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		// Initialize tab button and its events
		Button listBtn = (Button) findViewById(R.id.btnList);
		// Each tab button carries its PageOption as its tag. The map tab has no click listener
		// because it is the current page and is marked selected.
		listBtn.setTag(PageOption.List);
		listBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This logs one event, and ShowPageSelected logs a second, differently worded
				// event, so each tap records two.
				FlurryAgent.logEvent(String.format("Clicks on LIST %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate" : "snow"));
				ShowPageSelected(PageOption.List);
			}
		});
		Button mapBtn = (Button) findViewById(R.id.btnMap);
		mapBtn.setTag(PageOption.Map);
		mapBtn.setSelected(true);

		Button feedBtn = (Button) findViewById(R.id.btnFeed);
		feedBtn.setTag(PageOption.Feed);
		feedBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlurryAgent.logEvent(String.format("Clicks on FEED %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate" : "snow"));
				ShowPageSelected(PageOption.Feed);
			}
		});

		// Add new spot button and its event
		ImageButton addSpotBtn = (ImageButton) findViewById(R.id.btnAddSpot);
		// Snow mode recolors filterColor, the header strip and the all-spot indicator, and swaps
		// the add-spot icon.
		if (currentSportCategory == SportCategory.SPOT_SNOW)
		{
			filterColor = getResources().getColor(R.color.bright_turqoise);
			findViewById(R.id.View03).setBackgroundColor(filterColor);
			findViewById(R.id.allSpotFilterIndicator).setBackgroundColor(filterColor);
			addSpotBtn.setImageDrawable(getResources().getDrawable(R.drawable.new_spot_snow_header));
		}

		addSpotBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a valid session the login dialog is shown, and doAddNewSpot runs only
				// after a successful login. Cancelling does nothing.
				if (!fbData.facebook.isSessionValid())
				{
					SpotDiggerApplication.showFacebookLoginDialog(MapActivity.this, mHandler, new FacebookLoginDialogEventListener()
					{
						@Override
						public void onUserCancel()
						{
						}

						@Override
						public void onFacebookLoginSucceed()
						{
							doAddNewSpot();
						}
					});
				}
				else
				{
					doAddNewSpot();
				}
			}
		});

		// Show filter button and its event
		showSubFilterBtn = (Button) findViewById(R.id.btnFilter);
		showSubFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		showSubFilterBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Shows or hides the panel and then flips the selected state, so selected stays
				// equal to visible.
				if (showSubFilterBtn.isSelected())
				{
					mapSubfilterPanel.setVisibility(View.INVISIBLE);
				}
				else
				{
					mapSubfilterPanel.setVisibility(View.VISIBLE);
				}

				showSubFilterBtn.setSelected(!showSubFilterBtn.isSelected() ? true : false);
			}
		});

		mapBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		listBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		backBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		feedBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
	}

	/**
	 * Passes the sport category and the caller name. The CREATE_SPOT_VIEW request code lets
	 * onActivityResult refresh the map after a spot is created.
	 */
	private void doAddNewSpot()
	{
		Intent intent = new Intent(MapActivity.this, CreateSpotActivity.class);
		intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));
		intent.putExtra("calleractivity", "MapActivity");
		intent.putExtra("forward", true);
		startActivityForResult(intent, CREATE_SPOT_VIEW);
	}

	private void InitializeFilters()
	{
		// Initialize all spot filter
		Button allSpotFilter = (Button) findViewById(R.id.btnAllSpotFilter);
		// All four filter buttons follow one pattern. A tap on the filter already selected does
		// nothing; otherwise selectedFilter is set and ShowSelectedFilter applies it or asks for a
		// login.
		allSpotFilter.setTag(SpotFilter.all_spot);
		allSpotFilter.setTag(R.string.spot_filter_button_description, (View) findViewById(R.id.allSpotFilterIndicator));
		allSpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		allSpotFilter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedFilter != SpotFilter.all_spot)
				{
					selectedFilter = SpotFilter.all_spot;
					ShowSelectedFilter();
				}
			}
		});

		// Initialize my spot filter
		Button mySpotFilter = (Button) findViewById(R.id.btnMySpotFilter);
		mySpotFilter.setTag(SpotFilter.my_spot);
		mySpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		mySpotFilter.setTag(R.string.spot_filter_button_description, (View) findViewById(R.id.mySpotFilterIndicator));
		mySpotFilter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedFilter != SpotFilter.my_spot)
				{
					selectedFilter = SpotFilter.my_spot;
					ShowSelectedFilter();
				}
			}
		});

		// Initialize favorite spot filter
		Button favoriteSpotFilter = (Button) findViewById(R.id.btnFavoriteSpotFilter);
		favoriteSpotFilter.setTag(R.string.spot_filter_button_description, (View) findViewById(R.id.favoriteSpotFilterIndicator));
		favoriteSpotFilter.setTag(SpotFilter.favorite);
		favoriteSpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		favoriteSpotFilter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedFilter != SpotFilter.favorite)
				{
					selectedFilter = SpotFilter.favorite;
					ShowSelectedFilter();
				}
			}
		});

		// Initialize new spot filter
		Button newSpotFilter = (Button) findViewById(R.id.btnNewSpotFilter);
		newSpotFilter.setTag(R.string.spot_filter_button_description, (View) findViewById(R.id.newSpotFilterIndicator));
		newSpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		newSpotFilter.setTag(SpotFilter.new_spot);
		newSpotFilter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedFilter != SpotFilter.new_spot)
				{
					selectedFilter = SpotFilter.new_spot;
					ShowSelectedFilter();
				}
			}
		});

		// This array order is the order in which ShowSelectedFilter and its cancel handler scan
		// the buttons.
		allFilters = new Button[] { allSpotFilter, mySpotFilter, favoriteSpotFilter, newSpotFilter };

		allFilterRequiredFB = new HashMap<SpotFilter, Boolean>();
		allFilterRequiredFB.put(SpotFilter.all_spot, false);
		allFilterRequiredFB.put(SpotFilter.favorite, true);
		allFilterRequiredFB.put(SpotFilter.my_spot, true);
		allFilterRequiredFB.put(SpotFilter.new_spot, false);
	}

	private void InitializeSubFilter()
	{
		// Each sub-filter button starts with the checked drawable. Afterwards only its own click
		// handler swaps the drawable.
		mapSubfilterPanel = (LinearLayout) findViewById(R.id.filterMapMenuPanel);

		mapStreetFilterBtn = (Button) findViewById(R.id.btnMapStreetFilter);
		mapStreetFilterBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.sortcheckboxhackselected));
		mapStreetFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		mapStreetFilterBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the street kind, swaps the drawable to match, and reloads through
				// ShowSelectedSpotFilter. With all three kinds off, refreshMapWithBounding clears
				// the map instead of sending a request.
				currentFilterSpotKind[0] = !currentFilterSpotKind[0];

				if (currentFilterSpotKind[0])
				{
					mapStreetFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
				}
				else
				{
					mapStreetFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackclear));
				}

				ShowSelectedSpotFilter();
			}
		});

		mapParkResortFilterBtn = (Button) findViewById(R.id.btnMapParkResortFilter);
		mapParkResortFilterBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.sortcheckboxhackselected));
		mapParkResortFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		mapParkResortFilterBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same as the street button, for index 1: park on the skate side, resort on the
				// snow side.
				currentFilterSpotKind[1] = !currentFilterSpotKind[1];

				if (currentFilterSpotKind[1])
				{
					mapParkResortFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
				}
				else
				{
					mapParkResortFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackclear));
				}

				ShowSelectedSpotFilter();
			}
		});

		mapShopFilterBtn = (Button) findViewById(R.id.btnMapShopFilter);
		mapShopFilterBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.sortcheckboxhackselected));
		mapShopFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		mapShopFilterBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same as the street button, for index 2, the shop kind.
				currentFilterSpotKind[2] = !currentFilterSpotKind[2];

				if (currentFilterSpotKind[2])
				{
					mapShopFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
				}
				else
				{
					mapShopFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackclear));
				}

				ShowSelectedSpotFilter();
			}
		});
	}

	/**
	 * List and Feed each start their activity without animation and then finish this one. Each
	 * hands over the category, the kind array, the filter and the current search text in a
	 * SpotActivityIntent. For Map nothing starts, and only the transition override runs.
	 */
	private void ShowPageSelected(PageOption option)
	{
		if (option == PageOption.List)
		{
			FlurryAgent.logEvent(String.format("Clicks on List %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate" : "snow"));

			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));
			intent.putExtra(
					"pageintent",
					new SpotActivityIntent(PageOption.toInteger(option),
							currentFilterSpotKind, SpotFilter.toInteger(selectedFilter), searchTextField.getText().toString()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}

		if (option == PageOption.Feed)
		{
			FlurryAgent.logEvent(String.format("Clicks on feed %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate" : "snow"));

			Intent intent = new Intent(this, FeedActivity.class);
			intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));
			intent.putExtra(
					"pageintent",
					new SpotActivityIntent(PageOption.toInteger(option),
							currentFilterSpotKind, SpotFilter.toInteger(selectedFilter), searchTextField.getText().toString()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}

		// Runs after finish() so the closing of this activity is also shown without animation.
		overridePendingTransition(0, 0);
	}

	private void ShowSelectedFilter()
	{
		// Applies the filter when it needs no login or the session is valid. The == comparison of
		// tags works because enum constants are single instances. The selected button gets white
		// text and the filtergray background, and its indicator takes filterColor; the others get
		// grey text and greyed indicators.
		if (!allFilterRequiredFB.get(selectedFilter) || fbData.facebook.isSessionValid())
		{
			for (Button filter : allFilters)
			{
				if (filter.getTag() == selectedFilter)
				{
					filter.setBackgroundColor(getResources().getColor(R.color.tab_selected_grey));
					View indicator = (View) filter.getTag(R.string.spot_filter_button_description);

					if (indicator != null)
					{
						indicator.setBackgroundColor(filterColor);
					}
					filter.setTextColor(Color.WHITE);
					filter.setBackgroundColor(getResources().getColor(R.color.filtergray));
					filter.setSelected(true);
				}
				else
				{
					View indicator = (View) filter.getTag(R.string.spot_filter_button_description);

					if (indicator != null)
					{
						indicator.setBackgroundColor(getResources().getColor(R.color.filtergray));
					}
					filter.setTextColor(0xffa4a4a4);
					filter.setBackgroundColor(getResources().getColor(R.color.title_area_grey));
					filter.setSelected(false);
				}
			}

			// A filter change reloads the markers for the same bounds.
			refreshMapWithBounding();
		}
		else
		{
			// If login is needed, cancelling restores selectedFilter from the button still marked
			// selected, which is the filter applied last. If no button is selected yet, as on the
			// first call from onCreate, selectedFilter keeps its requested value. A successful
			// login reruns this method, which then passes the session check.
			SpotDiggerApplication.showFacebookLoginDialog(this, mHandler, new FacebookLoginDialogEventListener()
			{
				@Override
				public void onUserCancel()
				{
					for (Button filter : allFilters)
					{
						if (filter.isSelected())
						{
							selectedFilter = (SpotFilter) filter.getTag();
							break;
						}
					}
				}

				@Override
				public void onFacebookLoginSucceed()
				{
					ShowSelectedFilter();
				}
			});
		}
	}

	private void ShowSelectedSpotFilter()
	{
		// Clears only the cached spots. The map markers are removed when the next response arrives
		// in onRequestFinish.
		if (spotDictionary != null)
		{
			spotDictionary.clear();
		}
		// A sub-filter button is marked selected when its kind is switched off, which is the
		// inverse of currentFilterSpotKind.
		mapStreetFilterBtn.setSelected(!currentFilterSpotKind[0]);
		mapParkResortFilterBtn.setSelected(!currentFilterSpotKind[1]);
		mapShopFilterBtn.setSelected(!currentFilterSpotKind[2]);

		refreshMapWithBounding();
	}

	/**
	 * Each onRequestFinish call, whatever its status, hides the progress bar and wipes all
	 * markers, groups and both dictionaries before adding anything. A response that is not 200
	 * therefore leaves the map empty.
	 */
	private void InitializeRequest()
	{
		request = new SpotDiggerRequest(this);
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener()
		{

			@Override
			public void onRequestFinish(SpotDiggerRequestResult result)
			{
				hideMapProgress();
				googleMaps.clearAllShowingSpots();
				// Not null here, because refreshMapWithBounding creates both dictionaries before
				// it sends any request.
				spotDictionary.clear();
				googleMaps.deSelectedMarker();
				googleMaps.clearAllSpots();
				groupDictionary.clear();
				googleMaps.removeGroups();
				googleMaps.postInvalidate();
				if (result.GetStatus() == 200)
				{
					// Items that are not Markers are dropped. Under new_spot, Spots are kept only
					// when isSpotNew is true, and other Markers such as groups are always kept.
					// For example, a new Spot A, an old Spot B and a group G become A and G under
					// new_spot, but all three under any other filter.
					ArrayList<Object> mutableArray = request.createSpotArrayFromSpotArrayData(result.GetData());

					// Filter out the "Not NEW" spots
					ArrayList<Object> spotArray = new ArrayList<Object>();
					for (Object item : mutableArray)
					{
						if (item instanceof Marker)
						{
							if (selectedFilter == SpotFilter.new_spot)
							{
								if (!(item instanceof Spot) || ((Spot) item).isSpotNew())
								{
									spotArray.add(item);
								}
							}
							else
							{
								spotArray.add(item);
							}
						}
					}

					if (spotArray.size() > 0)
					{
						// Every kept item that is not a SpotGroup is cast to Spot, so each such
						// Marker must be a Spot or the cast throws.
						for (Object spot : spotArray)
						{
							if (spot instanceof SpotGroup)
							{
								// The key comes from the current size: with two groups already
								// stored, the next key is "group2".
								groupDictionary.put(String.format("group%d", groupDictionary.size()), (SpotGroup) spot);
							}
							else
							{
								// A repeated spot ID replaces the earlier entry, so the map gets
								// one marker per ID.
								spotDictionary.put(String.format("%s", ((Spot) spot).getSpotID()), (Spot) spot);
							}
						}
					}
					if (spotDictionary.size() > 0)
					{
						for (Spot spot : spotDictionary.values())
						{
							googleMaps.addSpot(spot);
						}
					}

					if (groupDictionary.size() > 0)
					{
						for (SpotGroup group : groupDictionary.values())
						{
							googleMaps.addSpotGroup(group, currentSportCategory);
						}
					}
				}

				googleMaps.postInvalidate();
			}

			// The error callbacks show toasts, and a missing internet connection or location is
			// ignored. onAuthenticationNeeded shows the login dialog with no listener, so nothing
			// is retried after logging in.
			@Override
			public void onClientErrorCode422(Activity activity)
			{
				Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onBackendErrorCode500(Activity activity)
			{
				Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onClientUpdateNeeded(Activity activity)
			{
				SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
			}

			@Override
			public void onNoInternetOrLocation(Activity activity)
			{
			}

			@Override
			public void onConnectionTimeout(Activity activity)
			{
				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();

			}

			@Override
			public void onAuthenticationNeeded(Activity activity)
			{
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}

			@Override
			public void doInBackground(SpotDiggerRequestResult result)
			{

			}

		};

		// Unlike showSelectedSpot, which passes a LoadingDialog here, map refreshes pass null and
		// rely on the inline progress bar.
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, null);

		request.setSpotDiggerAsyncParam(asyncParam);

	}

	/**
	 * Hides the info bar, shows the progress bar, creates the dictionaries on first use, builds
	 * the kind list and sends the request that matches selectedFilter. For example, skate with
	 * kinds {true, false, true} adds "street" and "shop", while snow with {false, true, false}
	 * adds only "resort".
	 */
	public void refreshMapWithBounding()
	{
		hideSpotInfoBar();
		showMapProgress();

		if (spotDictionary == null)
		{
			spotDictionary = new HashMap<String, Spot>();
		}

		if (groupDictionary == null)
		{
			groupDictionary = new HashMap<String, SpotGroup>();
		}

		String spotCategoryString = SportCategory.toString(currentSportCategory);

		ArrayList<String> spotKindArray = new ArrayList<String>();

		// street check box
		if (currentFilterSpotKind[0])
		{
			spotKindArray.add("street");
		}

		// Park/Resort check box
		if (currentFilterSpotKind[1])
		{
			if (currentSportCategory == SportCategory.SPOT_SKATE)
			{
				spotKindArray.add("park");
			}
			else
			{
				spotKindArray.add("resort");
			}
		}

		// Shop check box
		if (currentFilterSpotKind[2])
		{
			spotKindArray.add("shop");
		}

		String spotKind = SpotDiggerFunctions.arrayToCommaSeparateString(spotKindArray);

		// When the joined kind string is empty, no request is sent and the markers are cleared
		// directly.
		if (!spotKind.equals(""))
		{
			switch (selectedFilter)
			{
				case all_spot:
					// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees: 60170000
					// becomes 60.17. Only the all-spot and new-spot requests receive fbData.
					request.getAllNearbySpotsOfKind(spotKind, spotCategoryString, googleMaps.getTopLeft().getLatitudeE6() / 1E6,
							googleMaps.getTopLeft().getLongitudeE6() / 1E6, googleMaps.getBottomRight().getLatitudeE6() / 1E6, googleMaps.getBottomRight()
									.getLongitudeE6() / 1E6, !googleMaps.isMaxZoomLevel(), fbData);
					break;
				case new_spot:
					request.getAllNewNearbySpotsOfKind(spotKind, spotCategoryString, googleMaps.getTopLeft().getLatitudeE6() / 1E6,
							googleMaps.getTopLeft().getLongitudeE6() / 1E6, googleMaps.getBottomRight().getLatitudeE6() / 1E6, googleMaps.getBottomRight()
									.getLongitudeE6() / 1E6, !googleMaps.isMaxZoomLevel(), fbData);
					break;
				case favorite:
					request.getUserFavoriteSpotsOfKind(spotKind, spotCategoryString, googleMaps.getTopLeft().getLatitudeE6() / 1E6,
							googleMaps.getTopLeft().getLongitudeE6() / 1E6, googleMaps.getBottomRight().getLatitudeE6() / 1E6, googleMaps.getBottomRight()
									.getLongitudeE6() / 1E6, !googleMaps.isMaxZoomLevel());
					break;
				case my_spot:
					request.getAllUserSpotsSortingOfKind(spotKind, spotCategoryString, googleMaps.getTopLeft().getLatitudeE6() / 1E6,
							googleMaps.getTopLeft().getLongitudeE6() / 1E6, googleMaps.getBottomRight().getLatitudeE6() / 1E6, googleMaps.getBottomRight()
									.getLongitudeE6() / 1E6, !googleMaps.isMaxZoomLevel());
					break;
			}
		}
		else
		{
			googleMaps.clearAllSpots();
			googleMaps.postInvalidate();
		}
	}

	private void showMapProgress()
	{
		mapProgress.setVisibility(View.VISIBLE);
	}

	private void hideMapProgress()
	{
		mapProgress.setVisibility(View.GONE);
	}

	/**
	 * Fills and shows the info cell for the chosen spot. A new click listener is set on each
	 * selection, so tapping the cell always opens the spot selected last.
	 */
	private void showSelectSpotInfoBar(final Spot selectedSpot)
	{
		spotInformation.setVisibility(View.VISIBLE);
		SpotDiggerApplication.showSpotInformationCellData(spotInformation, selectedSpot, SpotDiggerApplication.FuturaBoldTypeFace,
				SpotDiggerApplication.FuturaBoldTypeFace, SpotDiggerApplication.FuturaBoldTypeFace, Color.WHITE, true, getBaseContext());
		spotInformation.setBackgroundDrawable(getResources().getDrawable(R.drawable.mapview_spotinfo_ani_bg));
		spotInformation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSelectedSpot(selectedSpot);
			}
		});
	}

	/**
	 * Loads the full spot with its own request object behind a non-cancelable loading dialog that
	 * does not dim the screen. On status 200 it logs a Flurry event and posts the parsing and
	 * navigation to the UI handler. Any other status does nothing in onRequestFinish.
	 */
	private void showSelectedSpot(final Spot selectedSpot)
	{
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener()
		{

			@Override
			public void onRequestFinish(final SpotDiggerRequestResult result)
			{
				if (result.GetStatus() == 200)
				{
					FlurryAgent.logEvent(String.format("Spot opened from map view %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate"
							: "snow"), selectedSpot.getFlurryMap());

					mHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							Spot currentSpot = getSpotByRequestResult(result);

							if (currentSpot != null)
							{
								Intent intent = new Intent(MapActivity.this, SpotInformationViewActivity.class);
								intent.putExtra("take_spot_from_app_instance", true);
								// The spot is handed to SpotInformationViewActivity through the
								// static SpotDiggerApplication.showSpot field, not through the
								// intent. The "take_spot_from_app_instance" extra flags this.
								SpotDiggerApplication.showSpot = currentSpot;
								startActivity(intent);
							}
							else
							{
								SpotDiggerApplication.showErrorToast(MapActivity.this, "Can't retrieve spot information", 3000);
							}
						}
					});

				}

			}

			@Override
			public void onClientErrorCode422(Activity activity)
			{
				Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onBackendErrorCode500(Activity activity)
			{
				Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onClientUpdateNeeded(Activity activity)
			{
				SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
			}

			@Override
			public void onNoInternetOrLocation(Activity activity)
			{
			}

			@Override
			public void onConnectionTimeout(Activity activity)
			{
				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();

			}

			@Override
			public void onAuthenticationNeeded(Activity activity)
			{
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}

			@Override
			public void doInBackground(SpotDiggerRequestResult result)
			{

			}

		};

		LoadingDialog mDialog = SpotDiggerApplication.getLoadingDialog(MapActivity.this);
		mDialog.setMessage(getResources().getString(R.string.progress_wait_string));
		mDialog.setCancelable(false);
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, mDialog);

		SpotDiggerRequest getRequest = new SpotDiggerRequest(this);
		getRequest.setSpotDiggerAsyncParam(asyncParam);

		getRequest.getSpotByID(selectedSpot.getSpotID());
	}

	/**
	 * Reads spot_category and spot_kind from the JSON to pick the subclass. SPOT_TYPE_PARK_RESORT
	 * gives SkatePark or SnowResort, SPOT_TYPE_SHOP gives a shop, and any other kind gives a
	 * street spot. A category other than skate or snow, a null result, or any parse exception
	 * returns null, and the caller then shows an error toast.
	 */
	private Spot getSpotByRequestResult(SpotDiggerRequestResult result)
	{
		Spot spot = null;

		try
		{
			if (result != null)
			{
				String jsonString = result.GetData();
				JSONObject spotJson = new JSONObject(jsonString);

				SportCategory currentCategory = SportCategory.fromString(spotJson.getString("spot_category"));

				SpotType currentKind = SpotType.fromString(spotJson.getString("spot_kind"));

				if (currentCategory == SportCategory.SPOT_SKATE)
				{
					spot = currentKind == SpotType.SPOT_TYPE_PARK_RESORT ? new SkatePark(result.GetData()) : //
						currentKind == SpotType.SPOT_TYPE_SHOP ? new SkateShop(result.GetData()) : //
							new SkateStreet(result.GetData());
				}
				else
					if (currentCategory == SportCategory.SPOT_SNOW)
					{
						spot = currentKind == SpotType.SPOT_TYPE_PARK_RESORT ? new SnowResort(result.GetData()) : //
							currentKind == SpotType.SPOT_TYPE_SHOP ? new SnowShop(result.GetData()) : //
								new SnowStreet(result.GetData());
					}
			}
			else
			{
				spot = null;
			}
		}
		catch (Exception e)
		{
		}

		return spot;
	}

	/**
	 * Deselects the marker and redraws the map before hiding the bar.
	 */
	private void hideSpotInfoBar()
	{
		googleMaps.deSelectedMarker();
		googleMaps.postInvalidate();
		spotInformation.setVisibility(View.GONE);
	}

	/**
	 * The list filled by the latest search is the same instance the adapter displays.
	 */
	private SpotDiggerAsyncGeoCoder geocoder = null;
	private MapSearchResults adapter;
	private ArrayList<Georesult> result = new ArrayList<Georesult>();

	/**
	 * Hides the keyboard and skips blank input. The listener replaces the shared result contents,
	 * shows the list and notifies the adapter. Any exception thrown here, including one from
	 * hideKeyboard, is printed and the search is dropped.
	 */
	private void doSearchLocation()
	{
		try
		{
			hideKeyboard();

			String searchText = searchTextField.getText().toString().trim();
			if (!searchTextField.getText().toString().trim().equals(""))
			{
				SpotDiggerAsyncGeoCoderListener listener = new SpotDiggerAsyncGeoCoderListener()
				{
					@Override
					public void onLocationSearchFinished(List<Georesult> searchResult)
					{
						result.clear();
						result.addAll(searchResult);

						searchResultList.setVisibility(View.VISIBLE);

						adapter.notifyDataSetChanged();

					}
				};

				geocoder = new SpotDiggerAsyncGeoCoder(this, searchText, 5, listener, null);
				geocoder.execute();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the window token of whichever view currently has focus.
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onBackPressed()
	{
		// Returns RESULT_CANCELED to the caller and finishes without an exit animation.
		setResult(RESULT_CANCELED);
		System.gc();
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Only CREATE_SPOT_VIEW with RESULT_OK reloads the markers.
			case CREATE_SPOT_VIEW:
				if (resultCode == RESULT_OK)
				{
					refreshMapWithBounding();
				}
				break;
			default:
				break;
		}
		// For any request code, a RESULT_OK reply whose "destroy" extra is true also closes this
		// activity. For example, a child returning destroy=true closes the map as well.
		if (resultCode == RESULT_OK && data != null)
		{
			boolean destroy = data.getBooleanExtra("destroy", false);

			if (destroy)
			{
				this.finish();
			}
		}
	}

	int clearcount = 0;

	/**
	 * Multiplies by density and truncates: 13 pixels at a density of 1.5 gives 19.5, which becomes
	 * 19.
	 */
	private int getDPFromPixel(int pixel)
	{
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pixel * scale);
	}

	/**
	 * Hides the ad view and then sets it up as an "inline" ad with the skate or snow keys, chosen
	 * by the current category.
	 */
	private void showTopBannerAd()
	{
		MadsDisplayView myAdView = (MadsDisplayView) this.findViewById(R.id.adsView);

		myAdView.setVisibility(View.GONE);

		String adType = "inline";

		if (currentSportCategory == SportCategory.SPOT_SKATE)
		{
			myAdView.setUpAdView(this, 123, getString(R.string.mads_skate_map_secret_key), getString(R.string.mads_skate_map_zone_key), adType);
		}
		else
		{
			myAdView.setUpAdView(this, 123, getString(R.string.mads_snow_map_secret_key), getString(R.string.mads_snow_map_zone_key), adType);
		}
	}

	/**
	 * Hides the result list, sets the zoom to 16 and centres the map on the chosen result. The
	 * centring changes the map bounds.
	 */
	public void gotoGeoresult(Georesult georesult)
	{
		searchResultList.setVisibility(View.INVISIBLE);
		googleMaps.getController().setZoom(16);
		googleMaps.setCenter(georesult.lat, georesult.lon);
	}

	public void closeSearch()
	{
		// Only hides the list. The results stay in `result` until the next search replaces them.
		searchResultList.setVisibility(View.INVISIBLE);
	}
}
