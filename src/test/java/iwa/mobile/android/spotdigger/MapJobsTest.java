/*
 * Robolectric tests of the three map screens: the spot map, the spot-locating map and the one-spot
 * map. Each test creates spots, starts a screen through start, then draws frames, drags, taps pins
 * and searches places, and reads the results from the map's overlays. pins turns the overlays into
 * a sorted string of latitudes, one per single spot or cluster. A cluster pin sits between its
 * spots: 60.1800 and 60.1802 give 60.1801. frame both draws and runs the looper, because the map
 * reports pans and zooms from its drawing and the app reloads after that report. DeviceGeocoder
 * stands in for Geocoder in every test, and noPlaces empties its places before each one.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import GoogleMaps.GoogleMapsMapView;
import GoogleMaps.MyItemizedOverlay;
import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.models.PageOption;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotActivityIntent;
import iwa.mobile.android.spotdigger.models.SpotFilter;

/** Jobs 11-13: the spot map, its place search and my-location button, and the one-spot map. */
@Config(shadows = MapJobsTest.DeviceGeocoder.class)
public class MapJobsTest extends AppTest {

	/**
	 * The device's geocoder: every place search finds these places. (Robolectric's own geocoder answers
	 * only the Geocoder instance a test holds, and not the blocking search that the app makes.)
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static and shared by every search, so noPlaces clears it before each test.
		 */
		static final List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			// Copies the first maxResults places, so callers never hold a view into the shared
			// list. Asking for 5 with 2 stored returns both.
			return new ArrayList<Address>(places.subList(0, Math.min(maxResults, places.size())));
		}
	}

	@Before
	public void noPlaces() {
		DeviceGeocoder.places.clear();
	}

	@Test
	public void theMapShowsTheSpotsInViewReloadsAfterAPanAndOpensATappedSpot() {
		signIn();
		// Corner rail is in the first view. The twin park and shop lie close enough to share one
		// cluster pin, and East bowl lies east, outside the first view.
		createSpot(new SkateStreet(), "Corner rail", 60.1650, 24.9200);
		createSpot(new SkatePark(), "Twin park", 60.1800, 24.9500);
		createSpot(new SkateShop(), "Twin shop", 60.1802, 24.9502);
		createSpot(new SkatePark(), "East bowl", 60.1750, 25.0300);
		// The feed's map tab starts the map with the sport alone.
		MapActivity activity = start(MapActivity.class, new Intent(app(), MapActivity.class).putExtra("sportcategory", 0)).get();
		GoogleMapsMapView map = map(activity);
		waitForPins(map, "60.1650 60.1801");
		String drawn = frame(map);
		// The canvas description names the drawables drawn, so both a single pin and a cluster pin
		// were drawn.
		assertTrue(drawn, drawn.contains("pinns_spotview_skate at") && drawn.contains("pinns_spotview_skate_grouping at"));

		// A 150 px drag to the left moves the view east, bringing East bowl in and dropping Corner
		// rail.
		drag(map, 250, 100, 150);
		// The frame lets the map report the pan, which starts the reload.
		frame(map);
		waitForPins(map, "60.1750 60.1801");

		tapPin(map, new GeoPoint(60175000, 25030000));
		View bar = activity.findViewById(R.id.spotInformationCell);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar shows the name with each word capitalised, while showSpot keeps the name as
		// stored.
		assertEquals("East Bowl", ((TextView) bar.findViewById(R.id.spotNameLabel)).getText().toString());
		bar.performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(SpotInformationViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("East bowl", SpotDiggerApplication.showSpot.getName());
	}

	@Test
	public void theFiltersAndKindTogglesReloadTheMap() {
		MainActivity main = signIn();
		createSpot(new SkateStreet(), "Their rail", 60.1650, 24.9100);
		// Created by the first user, then made a favourite of the second one below.
		Spot theirShop = createSpot(new SkateShop(), "Their shop", 60.1750, 24.9700);
		createSpot(new SkatePark(), "Twin park", 60.1850, 24.9450);
		createSpot(new SkateStreet(), "Twin rail", 60.1852, 24.9452);
		// Spots made after this sign-in belong to the second user, so Mine shows only My park.
		signOut(main);
		signIn();
		createSpot(new SkatePark(), "My park", 60.1550, 24.9384);
		assertTrue(new SpotDiggerRequest(app()).addUserFavoriteSpotByID(theirShop.getSpotID()));
		// The list's map tab hands on its filter and kinds.
		Intent intent = new Intent(app(), MapActivity.class).putExtra("sportcategory", 0).putExtra("pageintent", new SpotActivityIntent(
				PageOption.toInteger(PageOption.Map), new boolean[] { true, true, true }, SpotFilter.toInteger(SpotFilter.all_spot), ""));
		MapActivity activity = start(MapActivity.class, intent).get();
		GoogleMapsMapView map = map(activity);
		// The twin park and rail at 60.1850 and 60.1852 share a cluster pin at 60.1851.
		waitForPins(map, "60.1550 60.1650 60.1750 60.1851");

		// New spots come unclustered.
		activity.findViewById(R.id.btnNewSpotFilter).performClick();
		waitForPins(map, "60.1550 60.1650 60.1750 60.1850 60.1852");
		activity.findViewById(R.id.btnMySpotFilter).performClick();
		waitForPins(map, "60.1550");
		activity.findViewById(R.id.btnFavoriteSpotFilter).performClick();
		// Only the favourite, the first user's shop.
		waitForPins(map, "60.1750");
		activity.findViewById(R.id.btnAllSpotFilter).performClick();
		waitForPins(map, "60.1550 60.1650 60.1750 60.1851");

		activity.findViewById(R.id.btnFilter).performClick();
		activity.findViewById(R.id.btnMapStreetFilter).performClick();
		// Street off: both rails go, and the twin park stands alone at 60.1850.
		waitForPins(map, "60.1550 60.1750 60.1850");
		activity.findViewById(R.id.btnMapParkResortFilter).performClick();
		waitForPins(map, "60.1750");
		// With no kind left nothing is asked and the map empties.
		activity.findViewById(R.id.btnMapShopFilter).performClick();
		// Read at once, with no wait, because no request is made.
		assertEquals("", pins(map));
	}

	/** Signed out, the list's favourites filter opens the map with the login, and the filter applies after it. */
	@Test
	public void signedOutAFavouritesMapAsksForTheLoginAndShowsTheFavouritesAfterIt() {
		Intent intent = new Intent(app(), MapActivity.class).putExtra("sportcategory", 0).putExtra("pageintent", new SpotActivityIntent(
				PageOption.toInteger(PageOption.Map), new boolean[] { true, true, true }, SpotFilter.toInteger(SpotFilter.favorite), ""));
		MapActivity activity = start(MapActivity.class, intent).get();
		// A favourites filter handed on while signed out opens the login as soon as the screen
		// starts.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnFBLogin).performClick();
		waitFor(() -> activity.findViewById(R.id.btnFavoriteSpotFilter).isSelected());
	}

	@Test
	public void aTappedClusterZoomsIntoItsBoxWhereTheDeepestZoomShowsEverySpotSingly() {
		signIn();
		// Two spots a metre apart share a cluster cell even at the deepest zoom; the third is 5 m away.
		createSpot(new SnowStreet(), "Ledge", 60.1699, 24.93840);
		// 0.00002 degrees of longitude at 60.17° north is about 1.1 m, and 0.0001 degrees, to the
		// slope, about 5.5 m.
		createSpot(new SnowStreet(), "Stair", 60.1699, 24.93842);
		createSpot(new SnowResort(), "Slope", 60.1699, 24.93850);
		MapActivity activity = start(MapActivity.class, new Intent(app(), MapActivity.class).putExtra("sportcategory", 1)).get();
		GoogleMapsMapView map = map(activity);
		// The load made before the map is laid out asks a box of no size and finds the spot at its centre alone.
		waitFor(() -> pins(map).equals("60.1699") && frame(map).contains("pinns_spotview_snow_grouping at"));

		// The first overlay holds the one cluster pin, and its point is where the tap goes.
		tapPin(map, ((MyItemizedOverlay) map.getOverlays().get(0)).getItem(0).getPoint());
		assertEquals(map.getMaxZoomLevel(), map.getZoomLevel());
		// The centre is the middle of the box around the three spots: longitude (24.93840 +
		// 24.93850) / 2 = 24.93845.
		assertEquals(60169900, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(24938450, map.getMapCenter().getLongitudeE6(), 1);
		// The frame reports the zoom; the reload then gives three single pins and no cluster
		// drawable.
		frame(map);
		waitForPins(map, "60.1699 60.1699 60.1699");
		String drawn = frame(map);
		assertTrue(drawn, drawn.contains("pinns_spotview_snow at") && !drawn.contains("grouping"));
	}

	@Test
	public void aPlaceSearchCentresTheMapOnTheTappedPlaceAndMyLocationGoesToTheLatestFix() {
		DeviceGeocoder.places.add(place("Senate Square, Helsinki", 60.1694, 24.9527));
		DeviceGeocoder.places.add(place("Senate Square, Espoo", 60.2055, 24.6559));
		MapActivity activity = start(MapActivity.class, new Intent(app(), MapActivity.class).putExtra("sportcategory", 0)).get();
		GoogleMapsMapView map = map(activity);
		ListView results = search(activity, "senate square");
		// The two places plus one more item in the result list.
		assertEquals(3, results.getCount());
		assertEquals("Senate Square, Espoo", ((TextView) results.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
		results.getChildAt(1).performClick();
		assertEquals(View.INVISIBLE, results.getVisibility());
		// A tapped place hides the list and zooms to level 16 on it.
		assertEquals(16, map.getZoomLevel());
		assertEquals(60205500, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(24655900, map.getMapCenter().getLongitudeE6(), 1);

		// A fix that comes while the map shows (it may come without accuracy): the button goes to it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.2500);
		fix.setLongitude(25.0100);
		// Its time is later than any fix given before, so it counts as the latest.
		fix.setTime(System.currentTimeMillis() + 1000);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		activity.findViewById(R.id.btnCurrentLocation).performClick();
		assertEquals(60250000, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(25010000, map.getMapCenter().getLongitudeE6(), 1);
	}

	@Test
	public void theLocateScreensPlaceSearchListsThePlacesAndATappedOneMovesThePin() {
		DeviceGeocoder.places.add(place("Kamppi, Helsinki", 60.1688, 24.9316));
		// CreateSpotActivity starts the locate screen with the new spot alone.
		LocateSpotActivity activity = start(LocateSpotActivity.class,
				new Intent(app(), LocateSpotActivity.class).putExtra("currentspot", new SkateStreet())).get();
		GoogleMapsMapView map = map(activity);
		assertEquals("60.1699", pins(map));
		ListView results = search(activity, "kamppi");
		// The drag instruction, the place and the close item.
		assertEquals(3, results.getCount());
		assertEquals("Kamppi, Helsinki", ((TextView) results.getChildAt(1).findViewById(R.id.txtLocationName)).getText().toString());
		// Row 0 is the drag instruction; a tap on it leaves the list open.
		tap(results, 0);
		assertEquals("the instruction is not a result", View.VISIBLE, results.getVisibility());
		tap(results, 1);
		assertEquals(View.INVISIBLE, results.getVisibility());
		assertEquals("60.1688", pins(map));
		activity.findViewById(R.id.btnNext).performClick();
		// The next screen gets the spot with the tapped place's coordinates.
		Spot located = (Spot) shadowOf(activity).getNextStartedActivity().getParcelableExtra("currentspot");
		assertEquals(60.1688, located.getLatitude(), 1e-6);
		assertEquals(24.9316, located.getLongitude(), 1e-6);

		// Nothing found: a "not found" row, and the close item hides the list.
		DeviceGeocoder.places.clear();
		results = search(activity, "nowhere");
		assertEquals(activity.getString(R.string.search_result_not_found), ((TextView) results.getChildAt(1).findViewById(R.id.txtLocationName)).getText().toString());
		// Row 2 is the close item: it hides the list and leaves the pin where it was.
		tap(results, 2);
		assertEquals(View.INVISIBLE, results.getVisibility());
		assertEquals("60.1688", pins(map));

		// A fix the current-location button then centres on.
		feedFix(60.2000, 24.8000);
		activity.findViewById(R.id.btnCurrentLocation).performClick();
		assertEquals(60200000, map.getMapCenter().getLatitudeE6(), 1);
	}

	@Test
	public void theSpotMapShowsTheOneSpotWithItsNameInTheHeader() {
		signIn();
		String id = createSpot(new SnowResort(), "harbour hill", 60.1800, 24.9500).getSpotID();
		// The spot screen and the feed hand on the spot as the backend gave it.
		Spot spot = new SpotDiggerRequest(app()).getSpotByID(id);
		SpotInformationMapActivity activity = start(SpotInformationMapActivity.class,
				new Intent(app(), SpotInformationMapActivity.class).putExtra("currentspot", spot)).get();
		// The header capitalises only the name's first letter.
		assertEquals("Harbour hill", ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString());
		GoogleMapsMapView map = map(activity);
		assertEquals(60180000, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(24950000, map.getMapCenter().getLongitudeE6(), 1);
		assertEquals("60.1800", pins(map));
		assertTrue(frame(map).contains("pinns_spotview_snow at"));

		feedFix(60.2000, 24.8000);
		activity.findViewById(R.id.btnCurrentLocation).performClick();
		assertEquals(60200000, map.getMapCenter().getLatitudeE6(), 1);
	}

	/** Starts a map screen with the location provider that the start page creates, and draws its first frame. */
	private static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		// The start page normally creates the location provider; the idle lets it come up before
		// the screen asks for a location.
		GoogleServicesLocationProvider.create(app());
		idle();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// The first frame gives the map its drawn state and lets it report its first view.
		frame(map(controller.get()));
		return controller;
	}

	private static GoogleMapsMapView map(Activity screen) {
		// MapActivity's layout names the map googleMapsView; the other screens name it googleMap.
		return (GoogleMapsMapView) screen.findViewById(screen instanceof MapActivity ? R.id.googleMapsView : R.id.googleMap);
	}

	/**
	 * Draws the map as the device's next frame does (the map reports pans and zooms from its drawing)
	 * and lets the half second pass after which it reports them. Returns what was drawn.
	 */
	private static String frame(GoogleMapsMapView map) {
		// A bitmap of the map's own size, so the whole map is drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Robolectric's canvas records each draw call in this description; the tests search it for
		// drawable names.
		return shadowOf(canvas).getDescription();
	}

	/** The latitudes of the pins, the here-marker (always the last overlay) left out. */
	private static String pins(GoogleMapsMapView map) {
		List<String> pins = new ArrayList<String>();
		List<Overlay> overlays = map.getOverlays();
		// Every overlay but the last holds one pin. Its latitude in millionths is formatted with
		// Locale.ROOT, so 60180100 always reads "60.1801" with a dot.
		for (Overlay pin : overlays.subList(0, overlays.size() - 1))
			pins.add(String.format(Locale.ROOT, "%.4f", ((MyItemizedOverlay) pin).getItem(0).getPoint().getLatitudeE6() / 1e6));
		// Sorted so that the order of the overlays does not matter; only the here-marker left
		// gives an empty string.
		Collections.sort(pins);
		return String.join(" ", pins);
	}

	private static void waitForPins(GoogleMapsMapView map, String expected) {
		try {
			waitFor(() -> pins(map).equals(expected));
		} catch (AssertionError e) {
			// Reports the expected and the actual pins on a timeout. If they match by then, the
			// original timeout is rethrown.
			assertEquals(expected, pins(map));
			throw e;
		}
	}

	/** Taps a pin's head, a little above the point that the pin stands on. */
	private static void tapPin(GoogleMapsMapView map, GeoPoint point) {
		Point p = map.getProjection().toPixels(point, null);
		// 15 dp above the pin's foot, where its head is drawn: at a density of 1.5 that is 22 px,
		// after truncation.
		int y = p.y - (int) (15 * app().getResources().getDisplayMetrics().density);
		touch(map, MotionEvent.ACTION_DOWN, p.x, y);
		touch(map, MotionEvent.ACTION_UP, p.x, y);
	}

	private static void drag(GoogleMapsMapView map, int fromX, int toX, int y) {
		touch(map, MotionEvent.ACTION_DOWN, fromX, y);
		// The drag goes through a midpoint, so the map sees movement in two steps before the
		// release.
		touch(map, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(map, MotionEvent.ACTION_MOVE, toX, y);
		touch(map, MotionEvent.ACTION_UP, toX, y);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, so each event stands alone.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A finger's tap on a row of a list. */
	private static void tap(ListView list, int position) {
		View row = list.getChildAt(position);
		int x = row.getLeft() + row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		// Sent as touches through the list, so the list's own click handling picks the row; the
		// idle lets the posted click run.
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Types a place into the search field and presses search; returns the shown result list, laid out. */
	private static ListView search(Activity activity, String text) {
		EditText field = (EditText) activity.findViewById(R.id.searchTextField);
		// A finger in the field focuses it (Robolectric's activity does not track focus itself).
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
		activity.findViewById(R.id.btnDoSearch).performClick();
		ListView results = (ListView) activity.findViewById(R.id.searchResultList);
		// The list counts as shown only once it is visible, laid out, and has a child for every
		// item, so getChildAt(n) is the n-th result.
		waitFor(() -> results.getVisibility() == View.VISIBLE && !results.isLayoutRequested() && results.getChildCount() == results.getCount());
		return results;
	}

	private static Address place(String line, double latitude, double longitude) {
		Address address = new Address(Locale.ROOT);
		address.setAddressLine(0, line);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}
}
