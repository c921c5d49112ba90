/*
 * Robolectric tests of the sports-event feed screen. Each test signs in, creates spots through the
 * shared backend, opens FeedActivity as the start page's sport button does, and checks cards,
 * likes, comments, navigation, paging and the pull-to-refresh header. The helpers share the feed
 * and list fields that openFeed sets, so openFeed must run before card, rows, event, like or
 * comment. Position 0 of the list is the pull header, so data row n is list position n + 1
 * throughout. Most steps run the main looper with settle and then poll with waitFor until the
 * reloaded adapter shows the expected state.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialog;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotFeedArrayAdapter;
import iwa.mobile.android.spotdigger.models.SpotFeedData;

public class FeedJobsTest extends AppTest {

	/**
	 * The feed screen under test. Each openFeed replaces it, so after a second openFeed every
	 * helper reads the new screen.
	 */
	private FeedActivity feed;
	/**
	 * The feed's ListView: the pull header at position 0, then the data rows, then a loading
	 * footer while more pages may follow.
	 */
	private ListView list;

	/** Job 6: cards of the first page, pull to refresh brings the newest event. */
	@Test
	public void theFeedShowsTheSportsEventsAsCardsAndPullToRefreshReloads() throws Exception {
		signIn();
		// The park lies 0.01 degrees north of the device at 60.1699, 24.9384; at about 111 km per
		// degree that gives the "1.1km" checked on each card.
		Spot park = createSpot(new SkatePark(), "Ramp Park", 60.1799, 24.9384);
		// A spot of the other sport, which the skate feed must leave out.
		createSpot(new SnowResort(), "Snow Hill", 61.0, 25.0);
		SpotDiggerRequest request = new SpotDiggerRequest(app());
		park.setName("Ramp Park Two");
		// The rename, the rating of 4 and the photo upload each add an event for the park on top
		// of its creation event.
		assertTrue(request.UpdateSpotInformation(park));
		assertTrue(request.rateSpotFromSpotID(park.getSpotID(), 4));
		assertTrue(request.uploadSpotPhotosByObject(park, photos(1)));

		openFeed(R.id.btnSkate);
		// Three rows: only the park's events, since the snow resort belongs to the other sport.
		assertEquals(3, rows());
		// Newest first: the photo upload, then the update, then the creation.
		String[] actions = { "NEW PHOTO", "UPDATED", "NEW SPOT" };
		for (int row = 0; row < 3; row++) {
			View card = card(row);
			assertEquals("Ramp Park Two", text(card, R.id.spot_name));
			assertEquals(actions[row], text(card, R.id.action_text));
			assertEquals(me(), text(card, R.id.user_name));
			assertEquals("1.1km", text(card, R.id.distance_text));
			assertEquals("1min", text(card, R.id.time_text));
			LinearLayout stars = (LinearLayout) card.findViewById(R.id.starsholder);
			assertEquals(5, stars.getChildCount());
			// A rating of 4 lights stars 0 to 3 in yellow; star 4, the fifth, stays another
			// drawable.
			assertEquals(R.drawable.star_yellow, drawableOf((ImageView) stars.getChildAt(3)));
			assertTrue(R.drawable.star_yellow != drawableOf((ImageView) stars.getChildAt(4)));
			LinearLayout likesAndComments = (LinearLayout) card.findViewById(R.id.comments_likes_holder);
			// With no likes and no comments the holder holds only the likes line.
			assertEquals(1, likesAndComments.getChildCount());
			assertEquals("No likes yet!", text(likesAndComments, R.id.likestext));
		}
		final View photoCard = card(0);
		// The photo card loads its image in the background; the hidden progress bar marks the end
		// of that load.
		waitFor(() -> photoCard.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertNotNull(((ImageView) photoCard.findViewById(R.id.spot_image)).getDrawable());
		// Copies the update event's JSON without the user picture, then renders it through a fresh
		// adapter outside the list, so getView is checked on that input alone.
		JSONObject withoutPicture = new JSONObject(event(1).toString());
		withoutPicture.remove("facebook_picture_url");
		ArrayList<SpotFeedData> items = new ArrayList<SpotFeedData>(Arrays.asList(new SpotFeedData(withoutPicture)));
		assertEquals("a user without a picture", "UPDATED", text(new SpotFeedArrayAdapter(feed, feed, items).getView(0, null, list), R.id.action_text));
		// The same with the target removed; this only checks that a view comes back instead of an
		// exception.
		JSONObject withoutTarget = new JSONObject(event(1).toString());
		withoutTarget.remove("target");
		items.set(0, new SpotFeedData(withoutTarget));
		assertNotNull("an item without a target", new SpotFeedArrayAdapter(feed, feed, items).getView(0, null, list));

		// A newer spot that the refresh has to bring to the top.
		createSpot(new SkatePark(), "Bowl", 60.0, 24.0);
		// The header only reacts to a pull while the list is scrolled to its top.
		list.setSelection(0);
		settle();
		// Twelve moves of 40 px end 480 px below the touch, far enough for the header to offer
		// release.
		pull(list, 40);
		assertEquals("Release to refresh", text(list, R.id.pull_to_refresh_text));
		release(list);
		waitFor(() -> rows() == 4 && "Bowl".equals(text(card(0), R.id.spot_name)));
		// Once the refresh ends, the header returns to its resting text.
		assertEquals("Tap to refresh", text(list, R.id.pull_to_refresh_text));
	}

	/** Job 7: a like on a spot's card and on a photo's card is sent once, then the feed reloads at that row with the card liked. */
	@Test
	public void likingASpotOrAPhotoSendsItOnceAndReloadsAtThatRowShownAsLiked() throws Exception {
		signIn();
		Spot park = createSpot(new SkatePark(), "Ramp Park", 60.1799, 24.9384);
		assertTrue(new SpotDiggerRequest(app()).uploadSpotPhotosByObject(park, photos(1)));
		// Bowl is created last, so its event is row 0, the park's photo event row 1 and the park's
		// creation row 2.
		createSpot(new SkatePark(), "Bowl", 60.0, 24.0);
		openFeed(R.id.btnSkate);

		// A like on the spot card stores the spot as a favourite; the count proves it was sent
		// exactly once.
		like(2);
		assertEquals(1, backend.requests("POST /api/me/favorites/" + park.getSpotID() + "/"));
		// Read before the like, because the like reloads the list and replaces the items.
		String photoId = event(1).getString("photo_id");
		like(1);
		assertEquals(1, backend.requests("POST /api/spots/" + park.getSpotID() + "/photos/" + photoId + "/like_photo/"));
		// Bowl's event stays unliked, so liking the park marked no other spot.
		assertFalse(event(0).getBoolean("is_favorite"));
	}

	/** Job 8: the comment dialog sends the comment, closes, and the reloaded card shows it; so it does where a listed comment lacks its time. */
	@Test
	public void aCommentSentThroughTheDialogShowsOnTheReloadedCard() throws Exception {
		signIn();
		Spot park = createSpot(new SkatePark(), "Ramp Park", 60.1799, 24.9384);
		openFeed(R.id.btnSkate);

		comment("Smooth ledges", 1);
		LinearLayout likesAndComments = (LinearLayout) card(0).findViewById(R.id.comments_likes_holder);
		// Child 0 of the holder is the likes line; child 1 shows the comment as user name and
		// text.
		assertEquals(me() + " Smooth ledges", text(likesAndComments.getChildAt(1), R.id.textView1));
		assertEquals(1, backend.requests("POST /api/spots/" + park.getSpotID() + "/comment/"));

		// Removes the time from the comment in the loaded item, so the next comment is sent from a
		// card whose listed comment has no created_at.
		event(0).getJSONArray("comments").getJSONObject(0).remove("created_at");
		comment("Wax the rail", 2);
		likesAndComments = (LinearLayout) card(0).findViewById(R.id.comments_likes_holder);
		// After the second comment, the first comment slot shows the newer comment.
		assertEquals(me() + " Wax the rail", text(likesAndComments.getChildAt(1), R.id.textView1));
	}

	/** Sends the text through the first card's comment dialog and waits for the reload with that many comments. */
	private void comment(String text, int comments) {
		// ImageButton01 is the card's comment button; it opens the comment dialog, which is then
		// the latest dialog.
		card(0).findViewById(R.id.ImageButton01).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.editText1)).setText(text);
		dialog.findViewById(R.id.sendcommentbutton).performClick();
		// The reload replaces every item, so the wait is for the dialog to close and for the first
		// event to carry the expected number of comments.
		waitFor(() -> !dialog.isShowing() && event(0).getJSONArray("comments").length() == comments);
	}

	/** Job 9: the spot name, the photo (the spot, when it has none) and the pin open their screens; the tabs open the list and the map. */
	@Test
	public void aCardOpensItsSpotItsPhotoAndItsMapAndTheTabsOpenListAndMap() {
		signIn();
		createSpot(new SkatePark(), "Bowl", 60.0, 24.0);
		// Bowl is created first, so its creation event is the oldest row (3); the two photos give
		// rows 0 and 1, and the park's creation is row 2.
		Spot park = createSpot(new SkatePark(), "Ramp Park", 60.1799, 24.9384);
		assertTrue(new SpotDiggerRequest(app()).uploadSpotPhotosByObject(park, photos(2)));
		openFeed(R.id.btnSkate);

		card(2).findViewById(R.id.spot_name).performClick();
		Intent spot = nextStarted(SpotInformationViewActivity.class);
		assertEquals("Ramp Park", ((Spot) spot.getParcelableExtra("currentspot")).getName());
		card(1).findViewById(R.id.spot_image).performClick();
		Intent photo = nextStarted(SpotImageFullscreenActivity.class);
		// Row 1 is the older photo event, so the fullscreen screen opens at index 0 of the park's
		// two photo URLs.
		assertEquals("the older photo of two", 0, photo.getIntExtra("startIndex", -1));
		assertEquals(2, photo.getStringArrayListExtra("fullscreenUrls").size());
		// Bowl has no photo, so a tap on its image opens the spot screen instead.
		card(3).findViewById(R.id.spot_image).performClick();
		assertEquals("Bowl", ((Spot) nextStarted(SpotInformationViewActivity.class).getParcelableExtra("currentspot")).getName());
		card(0).findViewById(R.id.imageView1).performClick();
		Intent map = nextStarted(SpotInformationMapActivity.class);
		assertEquals(park.getSpotID(), ((Spot) map.getParcelableExtra("currentspot")).getSpotID());

		feed.findViewById(R.id.btnList).performClick();
		// The tabs pass on sport category 0, the skate button's, and the feed finishes after
		// switching.
		assertEquals(0, nextStarted(ListActivity.class).getIntExtra("sportcategory", -1));
		feed.findViewById(R.id.btnMap).performClick();
		assertEquals(0, nextStarted(MapActivity.class).getIntExtra("sportcategory", -1));
		assertTrue(feed.isFinishing());
	}

	/** Paging: a full page keeps the footer, a short one ends paging; a reload afterwards keeps every loaded row. */
	@Test
	public void pagingStopsAfterAShortPageAndAReloadKeepsTheLoadedRows() throws Exception {
		signIn();
		// Twelve spots, more than one page of 10 events.
		for (int n = 0; n < 12; n++)
			createSpot(new SkatePark(), "Spot " + n, 60.1799, 24.9384);
		openFeed(R.id.btnSkate);
		// A full first page of 10 keeps the footer, which loads the next page when it scrolls into
		// view.
		assertEquals(10, rows());
		assertEquals(1, list.getFooterViewsCount());

		list.setSelection(list.getCount() - 1);
		// The second page has only 2 events. Because it is shorter than a page, the footer is
		// removed and paging stops.
		waitFor(() -> rows() == 12);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("Spot 0", text(card(11), R.id.spot_name));
		// One request for each of the two pages.
		assertEquals(2, backend.requests("GET /api/events/"));

		// The like's reload is request 3 and still holds all 12 rows. Scrolling to the end
		// afterwards sends no fourth request, because paging already stopped.
		like(11);
		assertEquals(12, rows());
		assertEquals("Spot 11", text(card(0), R.id.spot_name));
		list.setSelection(list.getCount() - 1);
		settle();
		assertEquals("no page after the short one", 3, backend.requests("GET /api/events/"));
	}

	/** After a page load answered with a server error paging goes on, and a failed page load keeps the loaded rows. */
	@Test
	public void pagingGoesOnAfterAServerErrorAndAFailedPageLoadKeepsTheRows() {
		signIn();
		// 22 spots make pages of 10, 10 and 2.
		for (int n = 0; n < 22; n++)
			createSpot(new SkatePark(), "Spot " + n, 60.1799, 24.9384);
		openFeed(R.id.btnSkate);
		// The first scroll to the end gets a 500 answer. Later polls of scrolledToTheEnd scroll
		// again and still load the remaining pages, so waitFor reaches 22 rows only if paging
		// survives the failure.
		backend.failNext("GET /api/events/", 500);
		waitFor(() -> scrolledToTheEnd() == 22);

		openFeed(R.id.btnSkate);
		backend.failNext("GET /api/events/", 503);
		waitFor(() -> scrolledToTheEnd() == 22);
		// The rows loaded before the failure stay in place, newest first.
		assertEquals("Spot 21", text(card(0), R.id.spot_name));
	}

	/** The pull header: a short pull does nothing; offline the no-internet message shows and a tap on the header retries. */
	@Test
	public void aShortPullDoesNotRefreshAndOfflineTheHeaderTapRetries() {
		signIn();
		createSpot(new SkatePark(), "Ramp Park", 60.1799, 24.9384);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the first load fails at once with the no-internet toast and sends
		// no request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		openFeed(R.id.btnSkate);
		assertEquals(app().getString(R.string.notification_nointernet),
				text(ShadowToast.getLatestToast().getView(), R.id.errorDetail));
		assertEquals(0, rows());
		assertEquals("Tap to refresh", text(list, R.id.pull_to_refresh_text));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Twelve moves of 3 px drag only 36 px, too short to arm the refresh; the release then
		// sends no request.
		pull(list, 3);
		assertEquals("Pull to refresh", text(list, R.id.pull_to_refresh_text));
		release(list);
		settle();
		assertEquals(0, backend.requests("GET /api/events/"));
		// Child 0 is the header. A tap on it retries the load now that the network is back.
		list.getChildAt(0).performClick();
		waitFor(() -> rows() == 1);
		assertEquals("Ramp Park", text(card(0), R.id.spot_name));
	}

	/** Signed out, a like asks for the Facebook login and goes on after it; a comment whose login is declined sends nothing. */
	@Test
	public void signedOutALikeGoesOnAfterTheLoginAndADeclinedLoginSendsNoComment() {
		signIn();
		Spot park = createSpot(new SkatePark(), "Ramp Park", 60.1799, 24.9384);
		// Logs out of Facebook while the app's spots stay in the backend, so the feed opens signed
		// out.
		FBUtility.initFacebookIfNecessary(app()).facebook.logout(app());
		openFeed(R.id.btnSkate);

		card(0).findViewById(R.id.ImageButton01).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof FacebookLoginDialog);
		login.findViewById(R.id.btnNoThank).performClick();
		settle();
		assertFalse(login.isShowing());
		// Declining the login closes it and opens no comment dialog: the latest dialog is still
		// the login.
		assertTrue(ShadowDialog.getLatestDialog() == login);

		card(0).findViewById(R.id.like_button).performClick();
		login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.btnFBLogin).performClick();
		// Request 1 was the feed's first load. The second comes from the reload after the like
		// that the login let through.
		waitFor(() -> backend.requests("GET /api/events/") == 2);
		assertEquals(1, backend.requests("POST /api/me/favorites/" + park.getSpotID() + "/"));
	}

	/** Taps like on a row's card, waits for the reload and checks that it shows that row, liked. */
	private void like(final int row) {
		// The item object at the row's position. A reload puts new objects there, so a changed
		// identity shows the reload happened.
		final Object before = list.getItemAtPosition(row + 1);
		card(row).findViewById(R.id.like_button).performClick();
		waitFor(() -> list.getItemAtPosition(row + 1) != before && event(row).getBoolean("is_favorite"));
		settle();
		// The reload scrolls back so the liked row, at position row + 1, is the first visible one.
		assertEquals("the reload shows the liked row", row + 1, list.getFirstVisiblePosition());
		// The like button shows the liked drawable after the reload.
		assertEquals(R.drawable.like_comment_icons_white_like, drawableOf((ImageView) card(row).findViewById(R.id.like_button)));
	}

	/** The signed-in user's name as the backend replacement gives it. */
	private static String me() {
		// Must match the name the backend replacement gives the signed-in user, or the user-name
		// checks fail.
		return "User " + FBUtility.getFacebookUserID(app());
	}

	/**
	 * The raw event JSON behind a data row. It is the same object the adapter renders, so changes
	 * to it affect the shown card.
	 */
	private JSONObject event(int row) {
		return ((SpotFeedData) list.getItemAtPosition(row + 1)).dataJSON;
	}

	private Intent nextStarted(Class<?> screen) {
		// Some taps start their screen only after background work, so the method polls before
		// taking the intent. Taking it removes it, so each started screen is checked once.
		waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
		Intent intent = shadowOf(feed).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void openFeed(int sportButton) {
		// Builds MainActivity and takes the intent its sport button starts, so the feed gets
		// exactly the extras the app gives it.
		acceptAgreement();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(sportButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
		list = (ListView) feed.findViewById(R.id.feedListTable);
		// The feed's progress bar leaves the visible state once its first load ends, whether that
		// load succeeded or failed.
		waitFor(() -> feed.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		settle();
	}

	/** Scrolls to the last row (the footer, while there is one); returns the rows. */
	private int scrolledToTheEnd() {
		// Selecting the last position brings the footer into view, which asks for the next page;
		// used inside waitFor, each poll scrolls again.
		list.setSelection(list.getCount() - 1);
		return rows();
	}

	private int rows() {
		// Example: 10 rows plus header plus footer give an adapter count of 12, and 12 - 1 - 1 =
		// 10.
		settle();
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The card of a data row, scrolled into view. */
	private View card(int row) {
		list.setSelection(row + 1);
		settle();
		// ListView holds only the visible children, so the child index is the position minus the
		// first visible position.
		View card = list.getChildAt(row + 1 - list.getFirstVisiblePosition());
		assertNotNull("card " + row + " in view", card);
		return card;
	}

	/** A finger on the top of the list pulling it down in twelve steps of the given pixels. */
	private static void pull(View view, int step) {
		long time = SystemClock.uptimeMillis();
		// The touch starts at y = 20, and move n lands at 20 + n × step; a step of 40 ends at 500,
		// a step of 3 at 56.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int n = 1; n <= 12; n++)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + n * 10, MotionEvent.ACTION_MOVE, 50, 20 + n * step, 0));
	}

	private static void release(View view) {
		long time = SystemClock.uptimeMillis();
		// Lifts the finger 200 ms after the pull began.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	private static void settle() {
		// Runs everything posted to the main looper within the next 200 ms, including short
		// delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int drawableOf(ImageView view) {
		// The drawable resource id Robolectric recorded when the drawable was made, comparable
		// with R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static ArrayList<Bitmap> photos(int count) {
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		for (int n = 0; n < count; n++)
			list.add(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		return list;
	}
}
