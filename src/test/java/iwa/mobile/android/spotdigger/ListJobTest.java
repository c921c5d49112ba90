/*
 * Robolectric tests of the spot list screen. Each test creates spots on the device's longitude at
 * chosen latitudes, opens ListActivity for a sport category, then drives the filter, kind, sort,
 * search, paging and refresh controls. It compares the names the adapter holds with the expected
 * order. await polls names() until the whole list matches, which absorbs the asynchronous reloads;
 * click and pull run the looper after each action. The list and table fields are set by open and
 * read by every helper, so open must run first. The expected names have each word capitalised, as
 * the rows display them.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialog;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.Spot;

/** The spot list (job 10); the device stands at 60.1699, 24.9384 and the spots lie north of it. */
public class ListJobTest extends AppTest {

	/**
	 * The list screen under test, replaced by each open.
	 */
	private ListActivity list;
	/**
	 * The screen's ListView: a header first, and a footer while more pages may follow.
	 */
	private ListView table;

	@Test
	public void theNearestSpotsAreListedWithDistanceKindAndStarsAndATapOpensOne() {
		signIn();
		SkateStreet rail = new SkateStreet();
		rail.setSpotType(new ArrayList<String>(Arrays.asList("Rail", "Ledge")));
		// The farthest skate spot. It is kept to check that a tap hands it on.
		Spot far = spot(rail, "far rail", 60.30, 0);
		SkatePark park = new SkatePark();
		park.setSpotType(new ArrayList<String>(Arrays.asList("Outdoor")));
		spot(park, "near park", 60.18, 4);
		spot(new SkateShop(), "mid shop", 60.20, 0);
		// The nearest spot, but of the other sport, so the skate list leaves it out.
		spot(new SnowResort(), "snow hill", 60.17, 0);
		open(0);
		await("Near Park", "Mid Shop", "Far Rail");

		View near = row("Near Park");
		// 60.18 − 60.1699 = 0.0101 degrees of latitude at about 111 km each, shown as "1.12 km".
		assertEquals("1.12 km", text(near, R.id.spotDistanceLabel));
		assertEquals("Outdoor", text(near, R.id.spotBasicInfoLabel));
		// Several spot types are joined with a comma and no space.
		assertEquals("Rail,Ledge", text(row("Far Rail"), R.id.spotBasicInfoLabel));
		assertEquals(4, goldStars(near));

		row("Far Rail").findViewById(R.id.spotinformation_container).performClick();
		Intent spotIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(SpotInformationViewActivity.class.getName(), spotIntent.getComponent().getClassName());
		// The spot screen gets the spot through SpotDiggerApplication.showSpot, not an extra; the
		// flag tells it to read from there.
		assertTrue(spotIntent.getBooleanExtra("take_spot_from_app_instance", false));
		assertEquals(far.getSpotID(), SpotDiggerApplication.showSpot.getSpotID());

		shadowOf(list).receiveResult(spotIntent, android.app.Activity.RESULT_CANCELED, null);
		// Lies at 60.19, between the park and the mid shop, so after the refresh it appears
		// second.
		spot(new SkateShop(), "new shop", 60.19, 0);
		pull();
		await("Near Park", "New Shop", "Mid Shop", "Far Rail");
	}

	@Test
	public void kindTogglesReloadTheListAndNoneTickedEmptiesIt() {
		signIn();
		spot(new SnowStreet(), "city rail", 60.18, 0);
		spot(new SnowResort(), "big hill", 60.19, 0);
		spot(new SnowShop(), "board shop", 60.20, 0);
		open(1);
		await("City Rail", "Big Hill", "Board Shop");
		// Opens the filter panel. Each kind button after it turns that kind off or back on, and
		// each toggle reloads the list.
		click(R.id.btnFilter);
		click(R.id.btnParkResortFilter);
		await("City Rail", "Board Shop");
		click(R.id.btnStreetFilter);
		await("Board Shop");
		click(R.id.btnShopFilter);
		// With every kind off the list is empty.
		await();
		click(R.id.btnParkResortFilter);
		await("Big Hill");
	}

	@Test
	public void favouritesAndMineNeedALoginAndThenReloadFromTheirEndpoints() {
		MainActivity main = signIn();
		Spot park = spot(new SkatePark(), "old park", 60.18, 0);
		spot(new SkateStreet(), "old rail", 60.19, 0);
		// The two spots were made by the user signed in before this sign-out, so the list opens
		// signed out.
		signOut(main);
		open(0);
		await("Old Park", "Old Rail");

		click(R.id.btnFavoriteSpotFilter);
		FacebookLoginDialog declined = (FacebookLoginDialog) ShadowDialog.getLatestDialog();
		declined.findViewById(R.id.btnNoThank).performClick();
		idle();
		assertFalse(declined.isShowing());
		// Declining the login leaves the All filter selected.
		assertTrue(list.findViewById(R.id.btnAllSpotFilter).isSelected());
		click(R.id.btnFavoriteSpotFilter);
		FacebookLoginDialog dialog = (FacebookLoginDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog != declined && dialog.isShowing());
		dialog.findViewById(R.id.btnFBLogin).performClick();
		waitFor(() -> !dialog.isShowing());
		// Right after the login the favourites list is empty, since nothing has been added yet.
		await();
		assertTrue(list.findViewById(R.id.btnFavoriteSpotFilter).isSelected());

		spot(new SkateShop(), "my shop", 60.20, 0);
		assertTrue(new SpotDiggerRequest(app()).addUserFavoriteSpotByID(park.getSpotID()));
		// Mine lists only the shop created after the dialog's login, not the two spots made before
		// the sign-out.
		click(R.id.btnMySpotFilter);
		await("My Shop");
		click(R.id.btnFavoriteSpotFilter);
		await("Old Park");
		click(R.id.btnNewSpotFilter);
		await("Old Park", "Old Rail", "My Shop");
	}

	@Test
	public void sortingByPopularityAndRatingReordersTheRows() {
		signIn();
		spot(new SkatePark(), "near park", 60.18, 2);
		spot(new SkateShop(), "mid shop", 60.20, 5);
		Spot far = spot(new SkateStreet(), "far rail", 60.30, 3);
		// One check-in puts the far rail first when sorting by popularity; the other two have
		// none.
		assertTrue(new SpotDiggerRequest(app()).checkInSpotByID(far.getSpotID()));
		open(0);
		await("Near Park", "Mid Shop", "Far Rail");
		click(R.id.btnPopularFilter);
		assertEquals(Arrays.asList("Far Rail", "Near Park", "Mid Shop"), names());
		click(R.id.btnRatingFilter);
		// Ratings of 5, 3 and 2 give the rating order.
		assertEquals(Arrays.asList("Mid Shop", "Far Rail", "Near Park"), names());
		click(R.id.btnDistanceFilter);
		assertEquals(Arrays.asList("Near Park", "Mid Shop", "Far Rail"), names());
	}

	@Test
	public void aNameSearchReloadsTheListAndClearingItRestoresIt() {
		signIn();
		spot(new SkatePark(), "central park", 60.18, 0);
		spot(new SkateStreet(), "central rail", 60.19, 0);
		spot(new SkateShop(), "harbour shop", 60.20, 0);
		open(0);
		await("Central Park", "Central Rail", "Harbour Shop");
		EditText field = (EditText) list.findViewById(R.id.searchTextField);
		// Upper case and a trailing space still match both spots with "central" in their name.
		field.setText("CENTRAL ");
		click(R.id.btnDoSearch);
		await("Central Park", "Central Rail");
		click(R.id.btnClearSearch);
		await("Central Park", "Central Rail", "Harbour Shop");
		// Clearing also empties the field.
		assertEquals("", field.getText().toString());

		field.setText("harbour");
		// The keyboard's search action runs the same search as the button.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await("Harbour Shop");
		// A tap on the field restores the full list.
		field.performClick();
		await("Central Park", "Central Rail", "Harbour Shop");
	}

	@Test
	public void pullToRefreshReloadsAndScrollingToTheFooterLoadsTheNextPage() {
		signIn();
		List<String> all = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			// i runs from 1, so the names run from "rail b" at 60.18 to "rail m" at 60.29, nearest
			// first.
			spot(new SkateStreet(), "rail " + (char) ('a' + i), 60.17 + i * 0.01, 0);
			all.add("Rail " + (char) ('A' + i));
		}
		open(0);
		await(all.subList(0, 10).toArray(new String[0]));
		// A first page of 10 keeps the footer.
		assertEquals(1, table.getFooterViewsCount());
		table.setSelection(table.getCount() - 1);
		// Scrolling to the footer loads the last 2 spots; that short page removes the footer.
		await(all.toArray(new String[0]));
		assertEquals(0, table.getFooterViewsCount());

		// The nearest spot of all. The refresh goes back to a first page of 10 with it on top.
		spot(new SkatePark(), "rail a", 60.1700, 0);
		all.add(0, "Rail A");
		pull();
		await(all.subList(0, 10).toArray(new String[0]));
		assertEquals("Tap to refresh", text(table, R.id.pull_to_refresh_text));
	}

	@Test
	public void aPullWithoutANetworkShowsTheErrorAndEndsTheRefresh() {
		signIn();
		spot(new SkatePark(), "near park", 60.18, 0);
		open(0);
		await("Near Park");
		spot(new SkateShop(), "mid shop", 60.20, 0);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		// With no active network, the pull ends in the no-internet toast and the rows stay as they
		// were.
		network.setActiveNetworkInfo(null);
		pull();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No internet connection", text(ShadowToast.getLatestToast().getView(), R.id.errorDetail));
		assertEquals("Tap to refresh", text(table, R.id.pull_to_refresh_text));
		assertEquals(Arrays.asList("Near Park"), names());

		network.setActiveNetworkInfo(online);
		pull();
		await("Near Park", "Mid Shop");
	}

	/** Without a device location a pull shows the error, keeps the rows and ends the refresh. */
	@Test
	public void aPullWithoutALocationShowsTheErrorAndEndsTheRefresh() {
		signIn();
		spot(new SkatePark(), "near park", 60.18, 0);
		open(0);
		await("Near Park");
		// With no location provider instance, the app has no location to load around.
		GoogleServicesLocationProvider.instance = null;
		pull();
		assertEquals("Could not get location.", text(ShadowToast.getLatestToast().getView(), R.id.errorDetail));
		assertEquals("Tap to refresh", text(table, R.id.pull_to_refresh_text));
		assertEquals(Arrays.asList("Near Park"), names());
	}

	@Test
	public void theMapAndFeedTabsOpenThoseScreens() {
		// Opened without signing in; the tabs need no login.
		open(1);
		click(R.id.btnMap);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getIntExtra("sportcategory", -1));
		// Returning from the map screen before the filter panel is opened again.
		shadowOf(list).receiveResult(map, android.app.Activity.RESULT_CANCELED, null);
		click(R.id.btnFilter);
		assertEquals("back on the list the filters open", View.VISIBLE, list.findViewById(R.id.filterMenuPanel).getVisibility());
		click(R.id.btnFeed);
		Intent feed = shadowOf(list).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals(1, feed.getIntExtra("sportcategory", -1));
		// Starts both screens from the intents the tabs made, to check that they run with those
		// extras.
		Robolectric.buildActivity(MapActivity.class, map).setup();
		Robolectric.buildActivity(FeedActivity.class, feed).setup();
	}

	/** Starts the list as the feed's list tab does, once the Play-services stand-in is up (MainActivity makes it). */
	private void open(int sportCategory) {
		// MainActivity normally creates the provider. The idle lets it come up before the list
		// asks for a location.
		GoogleServicesLocationProvider.create(app());
		idle();
		Intent intent = new Intent(app(), ListActivity.class).putExtra("sportcategory", sportCategory);
		list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		table = (ListView) list.findViewById(R.id.spotListTable);
	}

	private static Spot spot(Spot spot, String name, double latitude, double rating) {
		// The rating is set before creation so the backend stores it. The longitude is the
		// device's, so distance depends on latitude alone.
		spot.setRating(rating);
		return createSpot(spot, name, latitude, 24.9384);
	}

	private void click(int id) {
		list.findViewById(id).performClick();
		idle();
	}

	private void await(String... names) {
		// Compares the whole ordered list; with no names it waits for an empty list.
		waitFor(() -> names().equals(Arrays.asList(names)));
	}

	/** The spot rows' names in list order, "(New)" left out. */
	private List<String> names() {
		// Unwraps the header and footer adapter. The loop skips the wrapped adapter's position 0,
		// so only spot rows are read.
		ListAdapter spots = ((HeaderViewListAdapter) table.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 1; i < spots.getCount(); i++)
			names.add(text(spots.getView(i, null, table), R.id.spotNameLabel).replace("(New)", "").trim());
		return names;
	}

	/** The row the list shows for the named spot. */
	private View row(String name) {
		// A name at index i sits at wrapped position i + 1, which is list position i + 2 after the
		// header.
		table.setSelection(names().indexOf(name) + 2);
		idle();
		for (int i = 0; i < table.getChildCount(); i++) {
			View child = table.getChildAt(i);
			TextView label = (TextView) child.findViewById(R.id.spotNameLabel);
			// Matched by suffix, because the label may carry the "(New)" marker before the name.
			if (label != null && label.getText().toString().endsWith(name))
				return child;
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int goldStars(View row) {
		ViewGroup stars = (ViewGroup) row.findViewById(R.id.smallRatingView);
		int gold = 0;
		for (int i = 0; i < stars.getChildCount(); i++)
			if (shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.star_yellow)
				gold++;
		return gold;
	}

	/** Drags the list down from its top well past the refresh header and lets go. */
	private void pull() {
		// The refresh header only reacts while the list is at its top.
		table.setSelection(0);
		idle();
		long now = SystemClock.uptimeMillis();
		// The finger goes down at 10 and moves to 400, far past the header, before lifting there.
		float[] ys = { 10, 40, 60, 400 };
		table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (float y : ys)
			table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 400, 0));
		idle();
	}
}
