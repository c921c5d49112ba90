/*
 * Shows spots of one sport category as a pull-to-refresh list that is fetched page by page from a
 * SpotDiggerRequest and narrowed by a filter (all, mine, favourites, new), a set of spot kinds, a
 * sort order and an optional text or area search. Each UI action first updates fields such as
 * filterType, spotKindArray, the search bounds or searchText, then calls doRefreshDataAndLocation.
 * That runs doRefreshData, resetSkipAndListDictionary and refreshListWithBounding, which picks the
 * request method. The listener built in initializeRequest appends each response to spotArray,
 * advances skip, adds or removes the "loading more" footer and re-sorts. spotArray is the same
 * list object as SpotDiggerApplication.spotArray, and the map, feed, spot and create screens are
 * opened as child activities.
 */
package iwa.mobile.android.spotdigger;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MadsAdView.MadsAdView;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;
import fi.fenrotec.android.location_service.LocationServiceConnection;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncGeoCoder;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.base_activity.BaseFragmentActivity;
import iwa.mobile.android.spotdigger.custom_controls.CustomLoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.MadsDisplayView;
import iwa.mobile.android.spotdigger.custom_controls.PullToRefreshListView;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.PageOption;
import iwa.mobile.android.spotdigger.models.SearchResult;
import iwa.mobile.android.spotdigger.models.SearchResultArrayAdapter;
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
import iwa.mobile.android.spotdigger.models.SpotInformationArrayAdapter;
import iwa.mobile.android.spotdigger.models.SpotSorting;
import iwa.mobile.android.spotdigger.models.SpotType;
import iwa.mobile.android.spotdigger.spot_comparators.SpotDistanceComparator;
import iwa.mobile.android.spotdigger.spot_comparators.SpotPopularComparator;
import iwa.mobile.android.spotdigger.spot_comparators.SpotRatingComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class ListActivity extends BaseFragmentActivity {

	/*
	 * Basic objects
	 */

	// whether each filter needs a Facebook session
	private HashMap<SpotFilter, Boolean> allFilterRequiredFB = null;

	/**
	 * Passed to every Facebook login dialog this screen shows; onDestroy sets it to null, so
	 * dialogs opened after that receive no handler.
	 */
	private Handler mHandler = new Handler();
	private LoadingDialog loadingDialog = null;
	private View loadingBlocker = null;
	/**
	 * Pull-to-refresh list of spots; it must be looked up before resetSkipAndListDictionary or
	 * initializeData run, because both dereference it.
	 */
	private PullToRefreshListView spotTableList = null;
	private ArrayAdapter spotInformationAdapter = null;
	/**
	 * Adapter for the search-suggestion list, backed by the result list declared below.
	 */
	private SearchResultArrayAdapter adapter = null;

	protected LocationServiceConnection locationServiceConnection;

	private ImageButton btnSearch;
	private ImageButton btnClearSearchText;
	private EditText searchTextField;
	private ListView searchResultList;
	private ArrayList<SearchResult> result = new ArrayList<SearchResult>();
	private SpotDiggerAsyncGeoCoder geocoder = null;

	/*
	 * Basic information in the ListActivity
	 */

	private ImageButton addSpotBtn;
	private Button feedBtn;
	private Button listBtn;
	private Button mapBtn;
	private Button backBtn;

	private Button[] allOptions;
	private FBData fbData;
	/**
	 * Page the tab bar points at; Map and Feed open child activities, and onActivityResult sets it
	 * back to List.
	 */
	private PageOption selectedPage;
	/**
	 * Read from the "sportcategory" intent extra; it selects "park" or "resort" as the middle kind
	 * and the turquoise colours for snow.
	 */
	private SportCategory currentSportCategory;

	/*
	 * Sub information in the ListActivity
	 */

	private Button showSubFilterBtn;
	private LinearLayout subfilterPanel;

	private Button streetFilterBtn;
	private Button parkResortFilterBtn;
	private Button shopFilterBtn;
	private Button[] allSubFilters;
	/**
	 * Sort order chosen in the sub-filter panel; onSortingChange turns it into sortingIndex, which
	 * doSorting uses.
	 */
	private SpotSorting currentSpotSorting;

	private Button[] allFilters;
	/**
	 * Filter whose button is highlighted; it reaches filterType only after showSelectedFilter has
	 * passed the Facebook session check.
	 */
	private SpotFilter selectedFilter;

	/**
	 * Highlight colour for the selected filter indicator, orange by default and replaced with
	 * turquoise in initializeButtons for snow.
	 */
	int filterColor;

	/**
	 * Because this is false, every search action in this class goes to doSpotSearch.
	 */
	private final boolean isLocationSearch = false;

	// Variables related to request and data process

	private Double searchTopLeftLat;
	private Double searchTopLeftLon;
	/**
	 * The four bound fields are null when no area is chosen; doSearch sets all of them together,
	 * and clearSearch or initializeData clears them.
	 */
	private Double searchBottomRightLat;
	private Double searchBottomRightLon;
	/**
	 * When set, this point replaces the device location as the latitude and longitude sent with
	 * each request.
	 */
	private Double searchLocationLat;
	private Double searchLocationLon;
	/**
	 * Trimmed text from the search field, sent with every request until clearSearch sets it back
	 * to null.
	 */
	private String searchText;

	/**
	 * Request object shared by all fetches; initializeRequest attaches the listener that handles
	 * every response.
	 */
	private SpotDiggerRequest request = null;

	/**
	 * Offset sent with each request; every successful response adds the page size to it, and a
	 * refresh resets it to 0.
	 */
	private int skip;
	private int sortingIndex;
	/**
	 * True from doRefreshDataAndLocation until a response or error arrives; while it is set, the
	 * next successful response replaces the rows instead of appending to them.
	 */
	private boolean isReloading;
	/**
	 * Guards the scroll listener so that only one next-page request is in flight at a time.
	 */
	private boolean isLoadingMoreSpot;
	/**
	 * Filter that refreshListWithBounding uses to pick the request method, and that
	 * onRequestFinish uses to keep only new spots.
	 */
	private SpotFilter filterType;
	private SpotInformationArrayAdapter spotInfoAdapter = null;
	/**
	 * Rows shown in the list; initializeData makes it the same object as
	 * SpotDiggerApplication.spotArray.
	 */
	private ArrayList<Spot> spotArray;
	/**
	 * Footer row inflated in initializeData; while it is attached, the list can load another page.
	 */
	private View loadingMoreSpotView = null;

	// Variables related to UI status
	private boolean isRefreshOnStart;
	/**
	 * Request codes for the child activities; onActivityResult handles every code the same way.
	 */
	public final int GOOGLE_MAP_VIEW = 567;
	public final int SPOT_FEED_VIEW = 777;
	public final int CREATE_SPOT_VIEW = 890;
	public final int SPOT_VIEW = 111;

	/**
	 * Becomes true on the first refreshListWithBounding call; after that, reload calls skip the
	 * immediate adapter notification.
	 */
	boolean start;

	/**
	 * Initialises fields that are also declared further down the class; field position does not
	 * matter for instance fields set in a constructor.
	 */
	public ListActivity() {
		searchTopLeftLat = null;
		searchTopLeftLon = null;
		searchBottomRightLat = null;
		searchBottomRightLon = null;
		searchLocationLat = null;
		searchLocationLon = null;
		searchText = null;

		// paging and list state
		skip = 0;
		isReloading = false;
		spotArray = new ArrayList<Spot>();
		isLoadingMoreSpot = false;
		filterType = SpotFilter.all_spot;

		isRefreshOnStart = false;
		shouldAcceptNext = true;
		isSearch = false;
		isBackFromSpotView = false;

		firstLoad = true;

		// Variables of spot type array and available spot type
		spotKindArray = new ArrayList<String>();
		// Index 0 is street, 1 is park or resort and 2 is shop; all three start enabled.
		currentFilterSpotKind = new boolean[] { true, true, true };

		start = false;
	}
	
	private void indicateLoading() {
	}

	private void suppressLoading() {
	}

	private void hideLoadingBlocker() {
		loadingBlocker.setVisibility(View.GONE);
	}

	private void showLoadingBlocker() {
		loadingBlocker.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the screen in a required order: category, then spot kinds, then buttons and filters,
	 * then the list, data and request, and finally the first fetch once a location is available.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotlist);

		filterColor = getResources().getColor(R.color.filterorange);

		selectedPage = PageOption.List;

		// The same dialog is later handed to SpotDiggerAsyncParam, so requests can show it while
		// they run.
		loadingDialog = new CustomLoadingDialog(this, (ProgressBar) findViewById(R.id.progressBar1));
		loadingDialog.setMessage(getResources().getString(R.string.progress_wait_string));
		loadingDialog.setCancelable(false);

		ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
		pg.setIndeterminate(true);

		loadingBlocker = findViewById(R.id.ui_loading_blocker);
		// A clickable view with an empty listener takes taps while it is visible, so the views
		// underneath do not receive them.
		loadingBlocker.setClickable(true);
		loadingBlocker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// getExtras() must be non-null here, so the screen has to be started with a
		// "sportcategory" extra.
		currentSportCategory = SportCategory.fromInteger(getIntent().getExtras().getInt("sportcategory"));

		// Must run after currentSportCategory is set, because the middle kind becomes "park" or
		// "resort" depending on the category.
		onSpotKindFilterChange(currentFilterSpotKind);

		fbData = FBUtility.initFacebookIfNecessary(getApplicationContext());

		selectedPage = PageOption.List;

		searchTextField = (EditText) findViewById(R.id.searchTextField);
		searchTextField.setHint(getString(R.string.searchspot_text_hint));
		searchTextField.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		// Only the keyboard's search action starts a search; other actions return false and get
		// the default handling.
		searchTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean is_search_triggered = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch(isLocationSearch);
					is_search_triggered = true;
				}

				return is_search_triggered;
			}
		});

		searchTextField.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Tapping the field after a search clears that search
				if (isSearch) {
					isSearch = false;
					searchTextField.setText("");
					clearSearch();
				}
			}
		});

		BitmapDrawable magnifier = (BitmapDrawable) getResources().getDrawable(R.drawable.search_icon);

		// Scales the 12 by 13 icon by screen density, for example to 24 by 26 pixels at density
		// 2.0.
		int img_w = getDPFromPixel(12);
		int img_h = getDPFromPixel(13);

		Bitmap bitmap = magnifier.getBitmap();
		Bitmap mag_resized = Bitmap.createScaledBitmap(bitmap, img_w, img_h, true);

		BitmapDrawable newMagnifier = new BitmapDrawable(getResources(), mag_resized);
		searchTextField.setCompoundDrawablesWithIntrinsicBounds(newMagnifier, null, null, null);

		btnSearch = (ImageButton) findViewById(R.id.btnDoSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch(isLocationSearch);
			}
		});

		searchResultList = (ListView) findViewById(R.id.searchResultList);

		adapter = new SearchResultArrayAdapter(this, result);
		searchResultList.setAdapter(adapter);
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				boolean is_empty = false;

				SearchResult selectedResult = (SearchResult) parent.getItemAtPosition(position);

				// The close row only hides the list, and an empty row is ignored, so neither one
				// starts a search.
				if (selectedResult.isCloseItem()) {
					searchResultList.setVisibility(View.INVISIBLE);
					return;
				} else {
					is_empty = selectedResult.isEmpty();
				}

				if (is_empty == true) {
					return;
				}

				// Marks a search as active, so a later tap on the field or the clear button runs
				// clearSearch.
				isSearch = true;
				searchResultList.setVisibility(View.INVISIBLE);

				double topLeftLat = 0, topLeftLon = 0, bottomRightLat = 0, bottomRightLon = 0;

				// With no bounding box, a box of 10 degrees on each side of the point is used; for
				// example, a point at 60.17, 24.94 gives a top-left of 70.17, 14.94 and a
				// bottom-right of 50.17, 34.94.
				if (selectedResult.getTopLeft() == null || selectedResult.getBottomRight() == null) {
					int area = 10;
					topLeftLat = (selectedResult.getLocation().getLatitudeE6() / 1E6) + area;
					topLeftLon = (selectedResult.getLocation().getLongitudeE6() / 1E6) - area;
					bottomRightLat = (selectedResult.getLocation().getLatitudeE6() / 1E6) - area;
					bottomRightLon = (selectedResult.getLocation().getLongitudeE6() / 1E6) + area;
				} else {
					topLeftLat = selectedResult.getTopLeft().getLatitudeE6() / 1E6;
					topLeftLon = selectedResult.getTopLeft().getLongitudeE6() / 1E6;
					bottomRightLat = selectedResult.getBottomRight().getLatitudeE6() / 1E6;
					bottomRightLon = selectedResult.getBottomRight().getLongitudeE6() / 1E6;
				}

				// E6 coordinates are integer microdegrees, so 60170000 divided by 1E6 gives 60.17.
				double locationPointLat = selectedResult.getLocation().getLatitudeE6() / 1E6;
				double locationPointLon = selectedResult.getLocation().getLongitudeE6() / 1E6;
				doSearch(locationPointLat, locationPointLon, topLeftLat, topLeftLon, bottomRightLat, bottomRightLon);
			}
		});

		// initializeButtons sets filterColor for snow before initializeFilters uses it to
		// highlight the default filter.
		initializeButtons();
		initializeFilters();
		initializeSubFilter();
		showPageSelected();

		// Assigned here because resetSkipAndListDictionary, on the next line, removes the footer
		// from this list.
		spotTableList = (PullToRefreshListView) findViewById(R.id.spotListTable);

		resetSkipAndListDictionary();

		initializeData();
		initializeRequest();

		MadsAdView.init(getApplicationContext());
		showTopBannerAd();

		// Refresh the list once the location provider is ready
		GoogleServicesLocationProvider.returnWhenReady(new Runnable() {
			@Override
			public void run() {
				// onStart updates views, so the callback moves to the UI thread and calls it with
				// isRefreshOnStart set, which starts the first fetch.
				ListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isRefreshOnStart = true;
						onStart();
					}
				});
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Opens the settings screen for the settings item; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean isItemSelected = true;

		switch (item.getItemId()) {
		case R.id.settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			this.startActivity(settingsIntent);
			break;
		default:
			isItemSelected = super.onOptionsItemSelected(item);
		}
		return isItemSelected;
	}

	/**
	 * Runs the deferred first fetch when isRefreshOnStart is set, and rebuilds the list wiring and
	 * request when wasPaused is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!isBackFromSpotView) {
			indicateLoading();
		}
		// Hides the tap-blocking overlay, so it is down whenever the screen comes back.
		hideLoadingBlocker();

		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, getString(R.string.spot_digger_flurry_api_key));

		// The flag is cleared after use, so the deferred fetch runs only once per request.
		if (isRefreshOnStart) {
			resetSkipAndListDictionary();
			refreshListWithBounding();
			isRefreshOnStart = false;
		}

		if (wasPaused) {
			spotTableList = (PullToRefreshListView) findViewById(R.id.spotListTable);
			resetSkipAndListDictionary();
			initializeData();
			initializeRequest();
			wasPaused = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MadsAdView.resume();
	}

	@Override
	protected void onStop() {
		findViewById(R.id.parentView).requestFocus();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/*
	 * Release listeners and drawables held by the views
	 */
	@Override
	protected void onDestroy() {
		// Listeners are detached from the views before super.onDestroy.
		mHandler = null;
		spotTableList.setOnRefreshListener(null);
		spotTableList.setOnItemClickListener(null);
		spotTableList.setOnScrollListener(null);
		searchTextField.setOnEditorActionListener(null);
		searchTextField.setOnClickListener(null);
		searchTextField.setCompoundDrawables(null, null, null, null);
		searchResultList.setOnItemClickListener(null);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MadsAdView.sleepSession();
	}

	/**
	 * Wires the back, tab, add-spot, search, clear and sub-filter buttons; it needs
	 * currentSportCategory and fbData to be set already.
	 */
	private void initializeButtons() {

		backBtn = (Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		listBtn = (Button) findViewById(R.id.btnList);
		// Each tab carries its PageOption as its tag.
		listBtn.setTag(PageOption.List);
		listBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Tapping List while already on List does nothing; Map and Feed always open their
				// activity.
				if (selectedPage != PageOption.List) {
					selectedPage = PageOption.List;
					showPageSelected();
				}
			}
		});

		mapBtn = (Button) findViewById(R.id.btnMap);
		mapBtn.setTag(PageOption.Map);
		mapBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectedPage = PageOption.Map;
				showPageSelected();
			}
		});

		feedBtn = (Button) findViewById(R.id.btnFeed);
		feedBtn.setTag(PageOption.Feed);
		feedBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectedPage = PageOption.Feed;
				showPageSelected();
			}
		});

		addSpotBtn = (ImageButton) findViewById(R.id.btnAddSpot);
		// For snow, the highlight colour and the header icon are replaced before any filter is
		// highlighted.
		if (currentSportCategory == SportCategory.SPOT_SNOW) {
			filterColor = getResources().getColor(R.color.bright_turqoise);
			findViewById(R.id.view1).setBackgroundColor(filterColor);
			findViewById(R.id.allSpotFilterIndicator).setBackgroundColor(filterColor);
			addSpotBtn.setImageDrawable(getResources().getDrawable(R.drawable.new_spot_snow_header));
		}
		addSpotBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Adding a spot needs a valid Facebook session; after a successful login the
				// screen goes on to doAddNewSpot, and cancelling does nothing.
				if (!fbData.facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(ListActivity.this, mHandler, new FacebookLoginDialogEventListener() {

						@Override
						public void onUserCancel() {
							// Do nothing
						}

						@Override
						public void onFacebookLoginSucceed() {
							doAddNewSpot();
						}
					});
				} else {
					doAddNewSpot();
				}
			}
		});

		btnSearch = (ImageButton) findViewById(R.id.btnDoSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch(isLocationSearch);
			}
		});

		btnClearSearchText = (ImageButton) findViewById(R.id.btnClearSearch);
		btnClearSearchText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The text is always cleared, but a refresh only runs if a search was active.
				searchTextField.setText("");

				if (isSearch) {
					isSearch = false;
					clearSearch();
				}
			}
		});
		
		showSubFilterBtn = (Button) findViewById(R.id.btnFilter);
		showSubFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		
		mapBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		listBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		backBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		feedBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		// Toggles the sort panel, only on the List page, and then makes the button's selected
		// state match whether the panel is visible.
		showSubFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showSelectedSubFilter();

				if (showSubFilterBtn.isSelected()) {
					if (selectedPage == PageOption.List) {
						subfilterPanel.setVisibility(View.INVISIBLE);
					}

				} else {
					if (selectedPage == PageOption.List) {
						subfilterPanel.setVisibility(View.VISIBLE);
					}
				}

				if (subfilterPanel.getVisibility() == View.VISIBLE) {
					showSubFilterBtn.setSelected(true);
				} else {
					showSubFilterBtn.setSelected(false);
				}

			}
		});

		allOptions = new Button[] { listBtn, mapBtn, feedBtn };

	}

	/**
	 * Sets up the four filter buttons and the table of filters that need Facebook, then highlights
	 * all_spot without fetching.
	 */
	private void initializeFilters() {
		selectedFilter = SpotFilter.all_spot;

		Button allSpotFilter = (Button) findViewById(R.id.btnAllSpotFilter);
		// Each filter button has two tags: the keyed tag holds its indicator strip, and the plain
		// tag holds its SpotFilter.
		allSpotFilter.setTag(R.string.spot_filter_button_description, findViewById(R.id.allSpotFilterIndicator));
		allSpotFilter.setTag(SpotFilter.all_spot);
		allSpotFilter.setSelected(true);
		allSpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		allSpotFilter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Tapping the filter that is already selected does not fetch again.
				if (selectedFilter != SpotFilter.all_spot) {
					selectedFilter = SpotFilter.all_spot;

					showSelectedFilter(true);
				}
			}

		});

		Button mySpotFilter = (Button) findViewById(R.id.btnMySpotFilter);
		mySpotFilter.setTag(R.string.spot_filter_button_description, findViewById(R.id.mySpotFilterIndicator));
		mySpotFilter.setTag(SpotFilter.my_spot);
		mySpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

		mySpotFilter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (selectedFilter != SpotFilter.my_spot) {
					selectedFilter = SpotFilter.my_spot;
					showSelectedFilter(true);
				}
			}

		});

		Button favoriteSpotFilter = (Button) findViewById(R.id.btnFavoriteSpotFilter);
		favoriteSpotFilter.setTag(R.string.spot_filter_button_description, findViewById(R.id.favoriteSpotFilterIndicator));
		favoriteSpotFilter.setTag(SpotFilter.favorite);
		favoriteSpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

		favoriteSpotFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedFilter != SpotFilter.favorite) {
					selectedFilter = SpotFilter.favorite;
					showSelectedFilter(true);
				}
			}
		});

		Button newSpotFilter = (Button) findViewById(R.id.btnNewSpotFilter);
		newSpotFilter.setTag(R.string.spot_filter_button_description, findViewById(R.id.newSpotFilterIndicator));
		newSpotFilter.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		newSpotFilter.setTag(SpotFilter.new_spot);

		newSpotFilter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (selectedFilter != SpotFilter.new_spot) {
					selectedFilter = SpotFilter.new_spot;
					showSelectedFilter(true);
				}
			}

		});

		allFilters = new Button[] { allSpotFilter, mySpotFilter, favoriteSpotFilter, newSpotFilter };

		// Every SpotFilter that the buttons can select must be a key here, because
		// showSelectedFilter unboxes the value.
		allFilterRequiredFB = new HashMap<SpotFilter, Boolean>();

		allFilterRequiredFB.put(SpotFilter.all_spot, false);
		allFilterRequiredFB.put(SpotFilter.favorite, true);
		allFilterRequiredFB.put(SpotFilter.my_spot, true);
		allFilterRequiredFB.put(SpotFilter.new_spot, false);

		// Passing false restyles the buttons and sets filterType without starting a request.
		showSelectedFilter(false);
	}

	/**
	 * Sets up the sort buttons and the three kind toggles; Distance is selected first.
	 */
	private void initializeSubFilter() {

		currentSpotSorting = SpotSorting.Distance;
		subfilterPanel = (LinearLayout) findViewById(R.id.filterMenuPanel);

		// Tapping the panel background closes it and unselects the toggle button.
		subfilterPanel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showSubFilterBtn.setSelected(false);
				subfilterPanel.setVisibility(View.INVISIBLE);
			}
		});

		TextView textView = (TextView) findViewById(R.id.sortByHeader);
		textView.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		textView = (TextView) findViewById(R.id.showByHeader);
		textView.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		// create distance filter button
		Button distanceFilterBtn = (Button) findViewById(R.id.btnDistanceFilter);
		// Each sort button's tag is its SpotSorting, which showSelectedSubFilter compares against.
		distanceFilterBtn.setTag(SpotSorting.Distance);
		distanceFilterBtn.setSelected(true);
		distanceFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		distanceFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (currentSpotSorting != SpotSorting.Distance) {
					currentSpotSorting = SpotSorting.Distance;
					showSelectedSubFilter();
				}
			}

		});

		// create popular filter button
		Button popularFilterBtn = (Button) findViewById(R.id.btnPopularFilter);
		popularFilterBtn.setTag(SpotSorting.Popularity);
		popularFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		popularFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (currentSpotSorting != SpotSorting.Popularity) {
					currentSpotSorting = SpotSorting.Popularity;
					showSelectedSubFilter();
				}
			}

		});

		// create rating filter button
		Button ratingFilterBtn = (Button) findViewById(R.id.btnRatingFilter);
		ratingFilterBtn.setTag(SpotSorting.Rating);
		ratingFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		ratingFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (currentSpotSorting != SpotSorting.Rating) {
					currentSpotSorting = SpotSorting.Rating;
					showSelectedSubFilter();
				}
			}
		});

		streetFilterBtn = (Button) findViewById(R.id.btnStreetFilter);
		streetFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
		streetFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		streetFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each kind toggle flips its flag, swaps the checkbox background and then
				// refetches through showSelectedSpotFilter(true).
				currentFilterSpotKind[0] = !currentFilterSpotKind[0];

				if (currentFilterSpotKind[0]) {
					streetFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
				} else {
					streetFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackclear));
				}

				showSelectedSpotFilter(true);
			}
		});

		parkResortFilterBtn = (Button) findViewById(R.id.btnParkResortFilter);
		parkResortFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));

		parkResortFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				currentFilterSpotKind[1] = !currentFilterSpotKind[1];

				if (currentFilterSpotKind[1]) {
					parkResortFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
				} else {
					parkResortFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackclear));
				}

				showSelectedSpotFilter(true);
			}
		});
		parkResortFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		shopFilterBtn = (Button) findViewById(R.id.btnShopFilter);
		shopFilterBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		shopFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));

		shopFilterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				currentFilterSpotKind[2] = !currentFilterSpotKind[2];

				if (currentFilterSpotKind[2]) {
					shopFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackselected));
				} else {
					shopFilterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sortcheckboxhackclear));
				}

				showSelectedSpotFilter(true);
			}
		});

		// Sorts the (still empty) list once with the default Distance order.
		allSubFilters = new Button[] { distanceFilterBtn, popularFilterBtn, ratingFilterBtn };

		showSelectedSubFilter();
	}

	/**
	 * For Map or Feed, logs an analytics event and starts the child activity for a result; the
	 * List page needs no action.
	 */
	private void showPageSelected() {
		listBtn.setSelected(true);

		if (selectedPage == PageOption.Map) {
			FlurryAgent.logEvent(String.format("Clicks on MAP %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate" : "snow"));

			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));

			// The map receives the page, the three kind flags, the filter as an integer and the
			// raw search text.
			SpotActivityIntent intentUserData = new SpotActivityIntent(PageOption.toInteger(selectedPage), currentFilterSpotKind,
					SpotFilter.toInteger(selectedFilter), searchTextField.getText().toString());

			intent.putExtra("pageintent", intentUserData);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, GOOGLE_MAP_VIEW);

		} else if (selectedPage == PageOption.Feed) {
			FlurryAgent.logEvent(String.format("Clicks on FEED %s side", currentSportCategory == SportCategory.SPOT_SKATE ? "skate" : "snow"));

			Intent intent = new Intent(this, FeedActivity.class);
			intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, SPOT_FEED_VIEW);
		}

	}

	/**
	 * Restores every filter and the search to their defaults; both show calls pass false, so
	 * clearSearch alone starts the single refetch.
	 */
	private void clearPage() {
		isSearch = false;
		currentFilterSpotKind = new boolean[] { true, true, true };
		selectedFilter = SpotFilter.all_spot;

		showPageSelected();
		showSelectedSpotFilter(false);
		showSelectedFilter(false);

		searchTextField.setText("");
		clearSearch();
	}

	/**
	 * The intent carries only a flag; the spot itself goes through the static
	 * SpotDiggerApplication.showSpot field.
	 */
	private void showSelectedSpot(Spot selectedSpot) {
		Intent intent = new Intent(this, SpotInformationViewActivity.class);
		intent.putExtra("take_spot_from_app_instance", true);

		SpotDiggerApplication.showSpot = selectedSpot;
		startActivityForResult(intent, SPOT_VIEW);
	}

	/**
	 * Highlights the selected filter and applies it, or, for a filter that needs Facebook, asks
	 * the user to log in first.
	 */
	private void showSelectedFilter(final boolean refreshData) {

		// The filter is applied when it needs no Facebook session or when the session is already
		// valid.
		if (allFilterRequiredFB.get(selectedFilter) == false || fbData.facebook.isSessionValid()) {

			for (Button filter : allFilters) {
				// Comparing with == works because enum constants are single instances.
				if (filter.getTag() == selectedFilter) {

					filter.setBackgroundColor(getResources().getColor(R.color.tab_selected_grey));
					View indicator = (View) filter.getTag(R.string.spot_filter_button_description);

					if (indicator != null) {
						indicator.setBackgroundColor(filterColor);
					}

					filter.setTextColor(Color.WHITE);
					filter.setBackgroundColor(getResources().getColor(R.color.filtergray));
					filter.setSelected(true);

				} else {
					View indicator = (View) filter.getTag(R.string.spot_filter_button_description);

					if (indicator != null) {
						indicator.setBackgroundColor(getResources().getColor(R.color.filtergray));
					}

					filter.setTextColor(0xffa4a4a4);
					filter.setBackgroundColor(getResources().getColor(R.color.title_area_grey));
					filter.setSelected(false);
				}
			}

			// Copies the selection into filterType, and refetches when refreshData is true.
			onFilterTypeChange(selectedFilter, refreshData);
		} else {

			SpotDiggerApplication.showFacebookLoginDialog(this, mHandler, new FacebookLoginDialogEventListener() {
				public void onUserCancel() {

					// On cancel, the buttons were never restyled, so the button still marked
					// selected holds the previous filter, which is restored.
					for (Button filter : allFilters) {
						if (filter.isSelected()) {
							selectedFilter = (SpotFilter) filter.getTag();
							break;
						}
					}
				}

				// After login the session is valid, so the repeated call takes the apply branch.
				public void onFacebookLoginSucceed() {
					showSelectedFilter(refreshData);
				}
			});
		}
	}

	/**
	 * Marks the current sort button with an arrow drawable and re-sorts the rows with the current
	 * order.
	 */
	private void showSelectedSubFilter() {
		for (Button filter : allSubFilters) {
			if (filter.getTag() == currentSpotSorting) {
				filter.setSelected(true);
				filter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selectionpylpyra, 0, 0, 0);
			} else {
				filter.setSelected(false);
				filter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			onSortingChange(currentSpotSorting);
		}
	}

	private void showSelectedSpotFilter(boolean refreshData) {

		// A button is marked selected when its kind is switched off, which is the opposite of its
		// flag.
		streetFilterBtn.setSelected(false == currentFilterSpotKind[0]);
		parkResortFilterBtn.setSelected(false == currentFilterSpotKind[1]);
		shopFilterBtn.setSelected(false == currentFilterSpotKind[2]);

		onSpotKindFilterChange(currentFilterSpotKind);

		if (refreshData) {
			doRefreshDataAndLocation();
		}

	}

	/**
	 * Stores the filter that the next request will use, and refetches only when asked.
	 */
	public void onFilterTypeChange(SpotFilter filterType, boolean refreshData) {
		this.filterType = filterType;

		if (refreshData) {
			doRefreshDataAndLocation();
		}
	}

	public void onSortingChange(SpotSorting sorting) {
		sortingIndex = SpotSorting.toInteger(sorting);
		doSorting();
	}

	/**
	 * Rebuilds the kind names sent to the server; for example, flags {true, false, true} give
	 * "street" and "shop".
	 */
	public void onSpotKindFilterChange(boolean[] spotKindFilter) {
		spotKindArray.clear();

		if (spotKindFilter[0]) {
			spotKindArray.add("street");
		}

		if (spotKindFilter[1]) {
			spotKindArray.add(String.format("%s", currentSportCategory == SportCategory.SPOT_SKATE ? "park" : "resort"));
		}

		if (spotKindFilter[2]) {
			spotKindArray.add("shop");
		}
	}

	/**
	 * Goes to either the location search or the text search, depending on the flag.
	 */
	private void doSearch(boolean isLocationSearch) {

		if (isLocationSearch) {
			doSearchLocation();
		} else {
			doSpotSearch();
		}
	}

	/**
	 * Stores a chosen point and its box, which then apply to every following request until
	 * clearSearch runs.
	 */
	public void doSearch(double searchLocationLat, double searchLocationLon, double topLeftLat, double topLeftLon, double bottomRightLat, double bottomRightLon) {
		this.searchLocationLat = searchLocationLat;
		this.searchLocationLon = searchLocationLon;
		this.searchTopLeftLat = topLeftLat;
		this.searchTopLeftLon = topLeftLon;
		this.searchBottomRightLat = bottomRightLat;
		this.searchBottomRightLon = bottomRightLon;

		doRefreshDataAndLocation();
	}

	private void doSearchLocation() {

	}

	private void doSpotSearch() {
		SpotDiggerApplication.hideKeyboard(this);

		// Blank or whitespace-only text does nothing; for example, "  park " is searched as
		// "park".
		String searchText = searchTextField.getText().toString().trim();
		if (!searchText.equals("")) {
			isSearch = true;

			doSpotSearch(searchText);
		}
	}

	public void doSpotSearch(String searchText) {
		this.searchText = searchText;

		doRefreshDataAndLocation();
	}

	/**
	 * Consumes isBackFromSpotView without fetching; if the list does not exist yet, it defers the
	 * fetch to onStart through isRefreshOnStart.
	 */
	private void doRefreshData() {

		if (isBackFromSpotView) {
			isBackFromSpotView = false;
		} else if (spotTableList != null) {
			resetSkipAndListDictionary();
			refreshListWithBounding();
		} else {
			isRefreshOnStart = true;
		}
	}

	protected boolean shouldAcceptNext;
	/**
	 * True while a text or area search applies, so tapping the field or the clear button knows to
	 * run clearSearch.
	 */
	private boolean isSearch;
	private boolean isBackFromSpotView;
	/**
	 * Makes sure the first response finishes the pull-to-refresh and sorts, even when no reload
	 * was flagged.
	 */
	boolean firstLoad;
	private boolean wasPaused;

	/**
	 * Kind names for the request, rebuilt by onSpotKindFilterChange from currentFilterSpotKind.
	 */
	private ArrayList<String> spotKindArray;
	private boolean[] currentFilterSpotKind;
	
	/**
	 * Creates a new request, clears the search, attaches the scroll and pull-to-refresh listeners,
	 * binds the shared rows and restores the scroll position.
	 */
	public void initializeData() {

		request = new SpotDiggerRequest(this);

		// Sets the sort index back to 0; the sort buttons are not updated here.
		sortingIndex = 0;
		searchTopLeftLat = null;
		searchTopLeftLon = null;
		searchBottomRightLat = null;
		searchBottomRightLon = null;
		searchLocationLat = null;
		searchLocationLon = null;
		searchText = null;

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated once, and addLoadingMoreSpotView and removeLoadingMoreSpotView
		// attach or detach this same view.
		loadingMoreSpotView = inflater.inflate(R.layout.spotlistloading, null, false);
		TextView loadingText = (TextView) loadingMoreSpotView.findViewById(R.id.loadingLabel);
		loadingText.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

		spotTableList.setFastScrollEnabled(false);
		spotTableList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				switch (view.getId()) {
				case R.id.spotListTable:

					// Loads the next page when the last row is visible; for example, if the first
					// visible row is 12 and 8 rows are visible out of 20, then 12 + 8 equals 20.
					// It only does so when a footer shows that more pages exist and no page load
					// is pending.
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem == totalItemCount) {
						if (spotTableList.getFooterViewsCount() > 0 && !isLoadingMoreSpot) {
							isLoadingMoreSpot = true;
							refreshListWithBounding();
						}
					}

					break;
				}
			}
		});

		// Pulling down refetches from offset 0, with isReloading set so the response replaces the
		// rows.
		spotTableList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				indicateLoading();
				doRefreshDataAndLocation();
			}
		});

		// Reuses the rows kept on the application object, so a new instance of this screen shows
		// them at once.
		if (SpotDiggerApplication.spotArray != null) {
			spotArray = SpotDiggerApplication.spotArray;
		}

		SpotDiggerApplication.spotArray = spotArray;
		spotInfoAdapter = new SpotInformationArrayAdapter(ListActivity.this, spotArray);
		spotInfoAdapter.setSpotInformationClickListener(new SpotInformationArrayAdapter.SpotInformationEventListener() {
			@Override
			public void onItemClick(Spot selectedSpot) {
				int selectedPos = spotArray.indexOf(selectedSpot);
				// Stores the clicked position plus 3, so a stored value of -1 or less than 5 means
				// "no position to restore".
				SpotDiggerApplication.spotPlaceReminder = selectedPos + 3;
				showSelectedSpot(selectedSpot);
			}
		});

		spotTableList.setAdapter(spotInfoAdapter);

		// For example, a click on row 5 stores 8, which restores row 5 and then resets the value;
		// clicks on rows 0 and 1 store 3 and 4, which are not restored.
		if (SpotDiggerApplication.spotPlaceReminder > 4) {
			spotTableList.setSelection(SpotDiggerApplication.spotPlaceReminder - 3);
			SpotDiggerApplication.spotPlaceReminder = -1;
		}
	}

	/**
	 * Attaches the response listener; all paging, reload and error state changes happen in its
	 * callbacks.
	 */
	private void initializeRequest() {
		if (request == null) {
			request = new SpotDiggerRequest(this);
		}

		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {

			public void onRequestFinish(SpotDiggerRequestResult result) {
				// Only status 200 adds rows; every other status skips straight to the shared
				// cleanup below.
				if (result.GetStatus() == 200) {
					// If reloading, clear
					if (isReloading) {
						spotArray.clear();
					}

					// Add 10 to skip for the new request
					skip += SpotDiggerApplication.SPOTLISTFETCH;

					// Parsed entries that are not Spot instances are skipped.
					ArrayList<Object> mutableArray = request.createSpotArrayFromSpotArrayData(result.GetData());

					for (Object spotInstance : mutableArray) {
						if (spotInstance instanceof Spot) {
							// With the new_spot filter, non-new spots are dropped on the client,
							// so a page can hold fewer rows than the server sent.
							if (filterType == SpotFilter.new_spot) {
								if (((Spot) spotInstance).isSpotNew()) {
									spotArray.add((Spot) spotInstance);
								}
							} else {
								spotArray.add((Spot) spotInstance);
							}
						}
					}

					// A row count equal to skip means every page so far was full, so the footer
					// stays; for example, with a page size of 10, 20 rows after two pages keep it,
					// while 17 rows remove it.
					if (spotArray.size() > 0) {
						if (spotArray.size() == skip) {
							addLoadingMoreSpotView();
						} else {
							removeLoadingMoreSpotView();
						}

						refreshTableData();
					}
				}

				// Ends a next-page load after every response, including non-200 ones, so scrolling
				// can ask for more again.
				isLoadingMoreSpot = false;

				// A reload or the first load also re-sorts and ends the pull-to-refresh spinner.
				if (isReloading || firstLoad) {
					isReloading = false;
					firstLoad = false;

					refreshTableData();
					doSorting();
					spotTableList.onRefreshComplete();
				}

				// Passes the fix accuracy to the adapter as whole metres; for example, 23.7 m
				// becomes 23.
				Location bestLocation = GoogleServicesLocationProvider.getLocation();
				if (bestLocation != null && bestLocation.hasAccuracy()) {
					spotInfoAdapter.setLocationAccuracy((int) bestLocation.getAccuracy());
				}
			}

			public void doInBackground(SpotDiggerRequestResult result) {
			}

			// Opens a Facebook login dialog without a listener, so nothing is retried after a
			// login.
			public void onAuthenticationNeeded(Activity activity) {
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}

			// Timeout, offline, client-update and server-500 errors all end a pending reload and
			// its spinner before showing a message.
			public void onConnectionTimeout(Activity activity) {
				isReloading = false;
				spotTableList.onRefreshComplete();

				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
			}

			public void onNoInternetOrLocation(Activity activity) {
				isReloading = false;
				spotTableList.onRefreshComplete();

				SpotDiggerApplication.showErrorToast(activity, "No internet connection", 5000);
			}

			public void onClientUpdateNeeded(Activity activity) {
				isReloading = false;
				spotTableList.onRefreshComplete();

				SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
			}

			public void onBackendErrorCode500(Activity activity) {
				isReloading = false;
				spotTableList.onRefreshComplete();
				Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
			}

			public void onClientErrorCode422(Activity activity) {
				Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
			}
		};

		// Request progress is shown through the loading dialog created in onCreate.
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, loadingDialog);
		request.setSpotDiggerAsyncParam(asyncParam);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		hideLoadingBlocker();
		// Back from the map or the feed, this screen shows the list page again.
		selectedPage = PageOption.List;

		// A child activity can close this screen by returning RESULT_OK with a "destroy" extra set
		// to true.
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				boolean destroy = intent.getBooleanExtra("destroy", false);

				if (destroy == true) {
					finish();
				}
			}
		}
	}

	/**
	 * Opens the create-spot screen with the category, the caller name and a forward flag.
	 */
	private void doAddNewSpot() {
		Intent intent = new Intent(ListActivity.this, CreateSpotActivity.class);
		intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));
		intent.putExtra("calleractivity", "ListActivity");
		intent.putExtra("forward", true);
		startActivityForResult(intent, CREATE_SPOT_VIEW);
	}

	/**
	 * The count check keeps the footer from being added twice; onScroll also reads the footer
	 * count to decide whether more pages exist.
	 */
	private void addLoadingMoreSpotView() {
		if (spotTableList.getFooterViewsCount() <= 0) {
			spotTableList.addFooterView(loadingMoreSpotView);
		}
	}

	private void removeLoadingMoreSpotView() {
		if (spotTableList.getFooterViewsCount() > 0) {
			spotTableList.removeFooterView(loadingMoreSpotView);
		}
	}

	/**
	 * Adapter notification is skipped until initializeData has created the adapter.
	 */
	private void refreshTableData() {
		if (spotInfoAdapter != null) {
			spotInfoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Prepares a fetch from offset 0; during a reload the rows stay visible until onRequestFinish
	 * clears them.
	 */
	private void resetSkipAndListDictionary() {

		skip = 0;

		if (!isBackFromSpotView) {
			removeLoadingMoreSpotView();
		}

		// Rows are cleared here only when no reload is pending and the screen is not returning
		// from a spot view.
		if (!isReloading) {

			if (isBackFromSpotView) {
				isBackFromSpotView = false;
			} else {
				spotArray.clear();
			}
		}
	}

	private boolean requestNewLocation() {
		return false;
	}

	/**
	 * Sets isReloading before doRefreshData, so the reset keeps the old rows and the next response
	 * replaces them.
	 */
	private void doRefreshDataAndLocation() {
		requestNewLocation();
		isReloading = true;

		doRefreshData();
	}

	/**
	 * Sorts the rows on the client with the comparator for sortingIndex 0, 1 or 2; any other index
	 * leaves the order unchanged.
	 */
	private void doSorting() {
		Comparator<Spot> comparator = null;

		switch (sortingIndex) {
		case 0:
			comparator = new SpotDistanceComparator();
			break;
		case 1:
			comparator = new SpotPopularComparator();
			break;
		case 2:
			comparator = new SpotRatingComparator();
			break;
		default:
			break;
		}

		if (comparator != null) {
			Collections.sort(spotArray, comparator);
			refreshTableData();
		}
	}

	/**
	 * Resolves the location, checks the inputs and sends the request for the current filter with
	 * the current offset, kinds, bounds and search text.
	 */
	public void refreshListWithBounding() {

		// After the first call, a reload does not notify the adapter here; the response handler
		// does it instead.
		if (isReloading && start) {

		} else {
			refreshTableData();
			start = true;
		}

		Location curLocation = GoogleServicesLocationProvider.getLocation();
		if (curLocation == null) {
			curLocation = GoogleServicesLocationProvider.getLocation();

			// The request only stops when there is neither a device location nor a search point.
			// The rows stay, and a pending page load or reload ends with its pull-to-refresh.
			if (curLocation == null && searchLocationLat == null) {
				SpotDiggerApplication.showErrorToast(this, "Could not get location.", 3000);
				isLoadingMoreSpot = false;
				isReloading = false;
				spotTableList.onRefreshComplete();
				return;
			}
		}

		// A search point takes priority; when there is no device fix, the check above guarantees
		// that searchLocationLat is set.
		double latitude = (searchLocationLat == null ? curLocation.getLatitude() : searchLocationLat);
		double longitude = (searchLocationLon == null ? curLocation.getLongitude() : searchLocationLon);

		// Returns before sending if the category, the kinds list or the request is missing.
		if (currentSportCategory == null || spotKindArray == null || request == null) {
			SpotDiggerApplication.showErrorToast(this, "Failed to retrieve data.", 3000);
			return;
		}

		String category = SportCategory.toString(currentSportCategory);
		String kind = SpotDiggerFunctions.arrayToCommaSeparateString(spotKindArray);

		// With every kind switched off there is nothing to request, so a reload just empties the
		// list and ends its spinner.
		if (kind == null || kind.equals("")) {
			isLoadingMoreSpot = false;

			if (isReloading) {
				spotArray.clear();
				isReloading = false;
				refreshTableData();
				spotTableList.onRefreshComplete();
			}

			return;
		}

		// The server is always asked for ascending distance; the chosen sort order is applied on
		// the client by doSorting.
		String order = "asc";
		String sortBy = "distance";

		final FBData fbData = FBUtility.initFacebookIfNecessary(this);

		// The favourite and my_spot calls take no fbData argument; the other two pass the session
		// returned by initFacebookIfNecessary.
		switch (filterType) {
		case all_spot:
			request.getAllListSpotsOfKind(kind, category, searchTopLeftLat, searchTopLeftLon, searchBottomRightLat, searchBottomRightLon, skip, sortBy, order, latitude,
					longitude, fbData, searchText);
			break;
		case new_spot:
			request.getAllListNewSpotsOfKind(kind, category, searchTopLeftLat, searchTopLeftLon, searchBottomRightLat, searchBottomRightLon, skip, sortBy, order, latitude,
					longitude, fbData, searchText);
			break;
		case favorite:
			request.getListUserFavoriteSpotsOfKind(kind, category, searchTopLeftLat, searchTopLeftLon, searchBottomRightLat, searchBottomRightLon, skip, sortBy, order,
					latitude, longitude, searchText);
			break;
		case my_spot:
			request.getAllListUserSpotsSortingOfKind(kind, category, searchTopLeftLat, searchTopLeftLon, searchBottomRightLat, searchBottomRightLon, skip, sortBy, order,
					latitude, longitude, searchText);
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the text and area search, then refetches from offset 0 with the device location.
	 */
	public void clearSearch() {
		searchTopLeftLat = null;
		searchTopLeftLon = null;
		searchBottomRightLat = null;
		searchBottomRightLon = null;
		searchLocationLat = null;
		searchLocationLon = null;
		searchText = null;

		doRefreshDataAndLocation();
	}

	/**
	 * Builds the Spot subclass that matches the JSON spot_category and spot_kind values; null
	 * input, any parse exception or an unknown category gives null.
	 */
	@SuppressWarnings("unused")
	private Spot getSpotByRequestResult(SpotDiggerRequestResult result) {

		Spot spot = null;

		try {
			if (result != null) {
				String jsonString = result.GetData();
				JSONObject spotJson = new JSONObject(jsonString);

				SportCategory currentCategory = SportCategory.fromString(spotJson.getString("spot_category"));
				SpotType currentKind = SpotType.fromString(spotJson.getString("spot_kind"));

				// Kinds other than park/resort and shop fall through to the street class, for
				// example a skate spot of any other kind becomes SkateStreet.
				if (currentCategory == SportCategory.SPOT_SKATE) { // skate spots
					if (currentKind == SpotType.SPOT_TYPE_PARK_RESORT) { // skate park
						spot = new SkatePark(result.GetData());
					} else if (currentKind == SpotType.SPOT_TYPE_SHOP) { // skate shops
						spot = new SkateShop(result.GetData());
					} else { // spots that are left are skate street spots
						spot = new SkateStreet(result.GetData());
					}
				} else if (currentCategory == SportCategory.SPOT_SNOW) { // snow spots
					if (currentKind == SpotType.SPOT_TYPE_PARK_RESORT) { // snow resort
						spot = new SnowResort(result.GetData());
					} else if (currentKind == SpotType.SPOT_TYPE_SHOP) { // snow shop
						spot = new SnowShop(result.GetData());
					} else {  // spots that are left are snow street spots
						spot = new SnowStreet(result.GetData());
					}
				}
			} else {
				spot = null;
			}
		} catch (Exception e) {
			spot = null;
		}

		return spot;

	}

	/**
	 * Multiplies by display density and truncates; for example, 13 at density 1.5 gives 19.
	 */
	private int getDPFromPixel(int pixel) {

		float scale = getResources().getDisplayMetrics().density;
		return (int) (pixel * scale);
	}

	/**
	 * Keeps the banner view hidden.
	 */
	private void showTopBannerAd() {
		((MadsDisplayView) findViewById(R.id.adsView)).setVisibility(View.GONE);
	}
	
}
