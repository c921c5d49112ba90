/*
 * Robolectric tests of the spot screen and of its custom controls, run against the backend that
 * AppTest provides. Spot screens are opened through openCopy, which holds back the screen's own
 * background reload so that assertions see the first build. Helpers then read the visible texts,
 * drive the ... menu and alert dialogs, and send synthetic touches. Most tests sign in, create a
 * spot through the backend, open it, act on it, and check both what the screen shows and what
 * server() reads back afterwards. The last tests build rows and rating views directly, without a
 * screen.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.*;
import iwa.mobile.android.spotdigger.fragments.SpotEditFragment;
import iwa.mobile.android.spotdigger.fragments.SpotInformationFragment;
import iwa.mobile.android.spotdigger.models.*;

/** Jobs 14-22: a spot's screen (SpotInformationViewActivity), opened as the list, feed and map open it. */
public class SpotJobsTest extends AppTest {

	/**
	 * The screen under test, set by openCopy; info, view and menu read it, so each test opens a
	 * spot before using them.
	 */
	private SpotInformationViewActivity activity;

	/**
	 * Opens the spot as the list and the map do. The screen's own reload of the spot is held back, as
	 * on a slow network, so the test acts on the screen's first build (the reload brings the same data).
	 */
	private void open(Spot spot) {
		// Reads the spot back from the backend first, so the screen starts from what is stored
		// rather than from the object createSpot returned.
		openCopy(server(spot));
	}

	/** Opens the screen on this copy of the spot, as open does. */
	private void openCopy(Spot copy) {
		SpotDiggerApplication.showSpot = copy;
		// The executor swap queues AsyncTask work in held instead of running it. Exactly one task,
		// the screen's reload, must be queued during setup, and it is never run. Putting the
		// default executor back afterwards lets later work such as likes, ratings and comments run
		// normally.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity = Robolectric.buildActivity(SpotInformationViewActivity.class,
				new Intent(app(), SpotInformationViewActivity.class).putExtra("take_spot_from_app_instance", true)).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(1, held.size());
	}

	/**
	 * The information fragment, found by tag; it can be null or viewless while fragments are
	 * swapped, which waitForScreen and the report test check for.
	 */
	private SpotInformationFragment info() {
		return (SpotInformationFragment) activity.getSupportFragmentManager().findFragmentByTag("information");
	}

	private View view(int id) {
		return info().getView().findViewById(id);
	}

	/**
	 * Null once the spot is gone, as the delete test expects.
	 */
	private static Spot server(Spot spot) {
		return new SpotDiggerRequest(app()).getSpotByID(spot.getSpotID());
	}

	/** The visible texts under v, each in [], rows of list views included. */
	private static String texts(View v) {
		// Nothing is added for a view that is not VISIBLE, so GONE or INVISIBLE subtrees drop out
		// entirely. A TextView adds its text in brackets, e.g. "[Harbour Park]", and then children
		// are walked in order.
		StringBuilder out = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			out.append('[').append(((TextView) v).getText()).append(']');
		// ListView rows are built through the adapter so that every row counts, not only the
		// attached children; the else keeps the ListView's own children from being walked as well.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				out.append(texts(list.getAdapter().getView(i, null, list)));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out.toString();
	}

	private void waitForScreen(String text) {
		// Fragment and view are checked on every poll because the screen may rebuild its fragment
		// while reloading.
		waitFor(() -> info() != null && info().getView() != null && texts(info().getView()).contains(text));
	}

	/** Picks an item of the spot's ... menu by its label. */
	private void menu(String label) {
		// The item is picked by its position in the dialog's item list, found from the label, so
		// the helper does not depend on the menu's order.
		view(R.id.extra_options_show).performClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(label));
		idle();
	}

	/** Waits for the alert with this message and answers it with its positive button. */
	private static void confirm(String message) {
		// The dialog must also be showing, so an earlier closed alert with the same message does
		// not count; getMessage gives a CharSequence, turned into a String for equals.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static boolean facebookPosted(String graphPath) {
		// Looks in the Robolectric log for a line under the tag Facebook starting with "POST
		// <path> "; the trailing space keeps one graph path from matching a longer one that starts
		// with it.
		return ShadowLog.getLogsForTag("Facebook").stream().anyMatch(item -> item.msg.startsWith("POST " + graphPath + " "));
	}

	private static void touch(View v, int action, int x, int y) {
		// Down time and event time are both now, and the coordinates are in the view's own frame,
		// as dispatchTouchEvent takes them.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	private static SkatePark park() {
		// Gives the values the view and edit tests look for: "Concrete,Wood" under Materials,
		// "Rails,Bowl" under Obstacles and Yes under Lights.
		SkatePark park = new SkatePark();
		park.setMaterial(list("Concrete", "Wood"));
		park.setObstacles(list("Rails", "Bowl"));
		park.setLights(true);
		return park;
	}

	private static int starOf(View star) {
		// The resource id the star's drawable was made from, read through its shadow, so stars can
		// be compared as ids such as R.drawable.star_yellow.
		return shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId();
	}

	private static List<Integer> stars(ViewGroup stars) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < stars.getChildCount(); i++)
			ids.add(starOf(stars.getChildAt(i)));
		return ids;
	}

	@Test
	public void viewShowsTheKindsSectionsThePhotoPagerCommentsAndCheckIns() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		assertTrue(new SpotDiggerRequest(app()).uploadSpotPhotosByObject(spot, new ArrayList<Bitmap>(Arrays.asList(photo, photo))));
		assertTrue(new SpotDiggerRequest(app()).checkInSpotByID(spot.getSpotID()));
		// The one-element array lets the anonymous callback set a flag. The wait makes sure the
		// comment is stored before the screen is opened, so its first build shows it.
		boolean[] sent = {false};
		HelperFunctions.sendCommentForSpot("Smooth bowl", spot.getSpotID(), app(), new HelperFunctions.SendCommentCallback() {
			public void Success() {
				sent[0] = true;
			}

			public void Error(String message, int statusCode) {
			}
		});
		waitFor(() -> sent[0]);

		open(spot);
		String shown = texts(info().getView());
		assertTrue(shown, shown.contains("[Harbour Park]"));
		// Sections appear in this order, list values are joined by commas with no space, and the
		// entrance fee, never set on park(), shows as No.
		assertTrue(shown, shown.contains("[Materials][Concrete,Wood][Obstacles][Rails,Bowl][Lights][Yes][Entrance Fee][No]"));
		// Comment rows show the writer's name and the text, with names matched as User followed by
		// digits. The comment must come before the check-in section, which lists the checked-in
		// user.
		assertTrue(shown, shown.matches(".*\\[User \\d+ Smooth bowl\\].*\\[Recent check-ins\\]\\[User \\d+\\].*"));
		// Two uploaded photos make two pager pages, and the page indicator is shown.
		assertEquals(2, ((ViewPager) view(R.id.spotPictureFrame)).getAdapter().getCount());
		assertEquals(View.VISIBLE, view(R.id.pageIndicator).getVisibility());
	}

	@Test
	public void favouriteAndUnfavouriteFollowTheBackend() {
		signIn();
		SnowResort resort = new SnowResort();
		resort.setPipe(true);
		Spot spot = createSpot(resort, "Fell Resort", 60.17, 24.94);
		open(spot);
		assertEquals(View.GONE, view(R.id.imgLikeSpot).getVisibility());

		// Liking uses the fragment's button and unliking uses the button found on the activity;
		// after each, the like image's visibility is checked against the backend's favourite flag.
		view(R.id.newLikeButton).performClick();
		waitFor(() -> view(R.id.imgLikeSpot).getVisibility() == View.VISIBLE);
		assertTrue(server(spot).isFavorite());

		activity.findViewById(R.id.btnLikeSpot).performClick();
		waitFor(() -> view(R.id.imgLikeSpot).getVisibility() == View.GONE);
		assertFalse(server(spot).isFavorite());
	}

	/** A like whose spot cannot be read back afterwards keeps the spot on the screen. */
	@Test
	public void aLikeWhoseSpotCannotBeReadBackKeepsTheSpotOnScreen() {
		signIn();
		Spot spot = createSpot(new SkatePark(), "Ramp Park", 60.17, 24.94);
		open(spot);
		// Set before the click, so the first spot read after the like is answered with 404; the
		// screen must keep its spot and stay open.
		backend.failNext("GET /api/spots/", 404);
		view(R.id.newLikeButton).performClick();
		waitFor(() -> view(R.id.imgLikeSpot).getVisibility() == View.VISIBLE);
		assertFalse(activity.isFinishing());
		assertEquals(spot.getSpotID(), activity.getCurrentSpot().getSpotID());
	}

	@Test
	public void ratingThroughTheDialogShowsTheBackendsNewMean() {
		MainActivity main = signIn();
		SkateStreet street = new SkateStreet();
		street.setRating(3);
		Spot spot = createSpot(street, "Quay Ledges", 60.17, 24.94);
		signOut(main);
		// The spot is created with rating 3 and rated again after signing out and in. The expected
		// 3.5 below is the mean of that 3 and the four stars picked in the dialog.
		signIn();
		open(spot);

		ViewGroup stars = (ViewGroup) view(R.id.ratingView);
		// A touch on the screen's stars opens the rating dialog rather than rating at once. In the
		// dialog the fourth star (index 3) is picked, and then Rate sends it.
		touch(stars.getChildAt(0), MotionEvent.ACTION_DOWN, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		touch(((ViewGroup) dialog.findViewById(R.id.ratingView)).getChildAt(3), MotionEvent.ACTION_DOWN, 1, 1);
		dialog.findViewById(R.id.btnRate).performClick();

		// The fourth star leaving the gray drawable shows that the screen has redrawn with the new
		// mean.
		waitFor(() -> starOf(stars.getChildAt(3)) != R.drawable.stars_not_selected);
		assertEquals(3.5, server(spot).getRating(), 0.001);
		int gold = R.drawable.star_yellow, gray = R.drawable.stars_not_selected;
		// 3.5 draws as three gold stars, a half star and one gray.
		assertEquals(Arrays.asList(gold, gold, gold, R.drawable.yellowhalf_star, gray), stars(stars));
	}

	@Test
	public void ratingASpotDeletedMeanwhileKeepsTheSpotsMenu() {
		signIn();
		Spot spot = createSpot(new SkateStreet(), "Quay Ledges", 60.17, 24.94);
		open(spot);
		// The spot is removed behind the screen's back, so the rating request fails.
		assertTrue(new SpotDiggerRequest(app()).DeleteSpotByID(spot.getSpotID()));

		touch(((ViewGroup) view(R.id.ratingView)).getChildAt(0), MotionEvent.ACTION_DOWN, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		touch(((ViewGroup) dialog.findViewById(R.id.ratingView)).getChildAt(3), MotionEvent.ACTION_DOWN, 1, 1);
		dialog.findViewById(R.id.btnRate).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The dialog shown after Rate is the loading dialog. Its closing marks the end of the
		// request, which fails here, after which the ... menu must still offer Report Spot.
		assertTrue(loading instanceof LoadingDialog);
		waitFor(() -> !loading.isShowing());
		view(R.id.extra_options_show).performClick();
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Report Spot"));
	}

	@Test
	public void checkInOffersTheFacebookShareAndTheSpotCanBeShared() {
		signIn();
		Spot spot = createSpot(new SnowStreet(), "Rail Alley", 60.17, 24.94);
		open(spot);

		view(R.id.btnCheckIn).performClick();
		// Checking in asks whether to share on Facebook. Answering yes posts the check_in action
		// and shows a success toast. The backend then counts one check-in, already made by this
		// user, and the button stays disabled.
		confirm("Do you want to share this activity on your Facebook timeline?");
		waitFor(() -> "Sharing activity succeeded".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(facebookPosted("me/spotdigger:check_in"));
		assertFalse(view(R.id.btnCheckIn).isEnabled());
		assertEquals(1, server(spot).getCheckInCount());
		assertTrue(server(spot).isAlreadyCheckedIn());

		// Sharing the spot asks the same way and posts the share action.
		view(R.id.btnShareSpot).performClick();
		confirm("Do you want to share this spot on your Facebook timeline?");
		waitFor(() -> "Sharing spot succeeded".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(facebookPosted("me/spotdigger:share"));
	}

	@Test
	public void commentReloadsTheSpotWithTheComment() {
		signIn();
		Spot spot = createSpot(new SkateShop(), "Deck Shop", 60.17, 24.94);
		open(spot);

		// The comment dialog uses sendcommentbutton, not the sendButton of SendCommentActivity;
		// after sending, the screen reloads, and waitForScreen waits for the text.
		view(R.id.sendCommentButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("New decks in");
		dialog.findViewById(R.id.sendcommentbutton).performClick();

		waitForScreen("New decks in");
		assertEquals(1, server(spot).getComments().size());
	}

	@Test
	public void aCommentIsSentFromASpotWhoseDataHasNoCommentList() throws Exception {
		signIn();
		Spot spot = createSpot(new SkateShop(), "Deck Shop", 60.17, 24.94);
		// The stored spot's JSON, with latest_comments removed, is turned back into a SkateShop
		// and shown through openCopy, so the send starts from a spot with no comment list. The
		// reload after sending reads the backend's copy, which holds the comment.
		JSONObject json = new JSONObject(server(spot).sourceJSON);
		json.remove("latest_comments");
		openCopy(new SkateShop(json.toString()));

		view(R.id.sendCommentButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("New decks in");
		dialog.findViewById(R.id.sendcommentbutton).performClick();
		waitForScreen("New decks in");
	}

	@Test
	public void reportFromTheMenuRefusesAnEmptyReasonAndSendsOne() {
		MainActivity main = signIn();
		Spot spot = createSpot(new SnowShop(), "Board Shop", 60.17, 24.94);
		// The spot is reported under a second sign-in, not by its creator.
		signOut(main);
		signIn();
		open(spot);

		menu("Report Spot");
		View report = activity.getSupportFragmentManager().findFragmentByTag("reportspot").getView();
		// Sending with the reason empty shows a custom toast whose errorDetail view holds the
		// message.
		report.findViewById(R.id.btnSendReportSpot).performClick();
		idle();
		assertEquals("Reason must not be empty",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.errorDetail)).getText().toString());

		EditText reason = (EditText) report.findViewById(R.id.txtReportReason);
		reason.setText("Closed for good");
		report.findViewById(R.id.btnSendReportSpot).performClick();
		// After a real reason is sent, the test waits until the information fragment is back and
		// the reason field is empty; the report fragment must then be gone.
		waitFor(() -> info() != null && info().isAdded() && reason.getText().length() == 0);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("reportspot"));
	}

	@Test
	public void editMovesThePinEditsTheSectionsPreviewsAndSaves() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		open(spot);

		menu("Edit Spot");
		// Edit starts EditSpotInformationActivity for a result; newspot must be false, and the
		// default of true makes a missing extra fail too.
		Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertFalse(editIntent.getBooleanExtra("newspot", true));
		EditSpotInformationActivity edit = Robolectric.buildActivity(EditSpotInformationActivity.class, editIntent).setup().get();
		// The edit screen at once starts LocateSpotActivity for a result, again not as a new spot.
		Intent locateIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(LocateSpotActivity.class.getName(), locateIntent.getComponent().getClassName());
		assertFalse(locateIntent.getBooleanExtra("newspot", true));

		LocateSpotActivity locate = Robolectric.buildActivity(LocateSpotActivity.class, locateIntent).setup().get();
		MapView map = (MapView) locate.findViewById(R.id.googleMap);
		// GeoPoint takes microdegrees, so 60170000 and 24940000 are the spot's 60.17 and 24.94.
		// The drag presses 5 pixels above the pin's projected point and moves 100 pixels up, which
		// sends the pin north.
		Point pin = map.getProjection().toPixels(new GeoPoint(60170000, 24940000), null);
		touch(map, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5);
		touch(map, MotionEvent.ACTION_MOVE, pin.x, pin.y - 105);
		touch(map, MotionEvent.ACTION_UP, pin.x, pin.y - 105);
		locate.findViewById(R.id.btnNext).performClick();
		// The activities were built separately, so the locate result is handed to the edit screen
		// with receiveResult.
		shadowOf(edit).receiveResult(locateIntent, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());

		// Sections are reached by index: 0 holds the name, 2 the spot type switch, whose A button
		// gives Indoor, and 5 the lights switch.
		List<SpotInformationSection> form = ((SpotEditFragment) edit.getSupportFragmentManager().findFragmentByTag("spotedit")).getCurrentEditSections();
		assertTrue("the stored lights show as Yes", form.get(5).getSectionRows().get(0).findViewById(R.id.btnSwitchA).isSelected());
		((EditText) form.get(0).getSectionRows().get(0).findViewById(R.id.txtEditText)).setText("Harbour Bowl");
		form.get(2).getSectionRows().get(0).findViewById(R.id.btnSwitchA).performClick();
		// Preview shows the unsaved form in the fragment tagged spotinfo.
		edit.findViewById(R.id.btnPreview).performClick();
		idle();
		String preview = texts(edit.getSupportFragmentManager().findFragmentByTag("spotinfo").getView());
		assertTrue(preview, preview.contains("[Harbour Bowl]") && preview.contains("[Spot Type][Indoor]"));

		// Done saves and finishes the edit screen; its result is handed back to the spot screen,
		// which reloads and shows the new name.
		edit.findViewById(R.id.btnDoneAddSpot).performClick();
		waitFor(edit::isFinishing);
		shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitForScreen("[Harbour Bowl]");
		String shown = texts(info().getView());
		assertTrue(shown, shown.contains("[Spot Type][Indoor][Materials][Concrete,Wood]") && shown.contains("[Lights][Yes]"));
		SkatePark saved = (SkatePark) server(spot);
		assertEquals("Harbour Bowl", saved.getName());
		// A latitude above 60.171 proves the drag moved the pin north; the longitude stays within
		// 0.0005 of 24.94 because the drag was vertical.
		assertTrue(saved.getLatitude() > 60.171);
		assertEquals(24.94, saved.getLongitude(), 0.0005);
		assertTrue(saved.isLights());
	}

	@Test
	public void deleteConfirmedRemovesTheSpotAndClosesTheScreen() {
		signIn();
		Spot spot = createSpot(new SnowResort(), "Fell Resort", 60.17, 24.94);
		open(spot);

		menu("Delete Spot");
		// Confirming deletes the spot on the backend, and the screen finishes with RESULT_OK and
		// destroy set to true in its result.
		confirm("Are you sure you want to delete this spot?");
		waitFor(activity::isFinishing);
		assertNull(server(spot));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("destroy", false));
	}

	@Test
	public void signedOutTheLikeAsksForTheFacebookLoginAndCarriesOn() {
		MainActivity main = signIn();
		Spot spot = createSpot(new SkateStreet(), "Quay Ledges", 60.17, 24.94);
		signOut(main);
		open(spot);

		// Signed out, the like opens the Facebook login dialog; logging in there closes it and
		// carries out the like without a second click.
		activity.findViewById(R.id.btnLikeSpot).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof FacebookLoginDialog);
		login.findViewById(R.id.btnFBLogin).performClick();
		waitFor(() -> view(R.id.imgLikeSpot).getVisibility() == View.VISIBLE);
		assertFalse(login.isShowing());
		assertTrue(server(spot).isFavorite());
	}

	/** The ... menu offers what the spot's editable and deletable allow, and each item does its own action. */
	@Test
	public void theMenuOffersWhatTheSpotAllowsAndEachItemDoesItsAction() throws Exception {
		signIn();
		String json = server(createSpot(park(), "Harbour Park", 60.17, 24.94)).sourceJSON;
		// The menu follows the editable and deletable flags: both give Edit, Report and Delete,
		// neither gives Report alone, and deletable alone gives Report and Delete.
		assertEquals(list("onEditSpotPressed", "onReportSpotPressed", "onDeleteSpotPressed"), pick(json, true, true));
		assertEquals(list("onReportSpotPressed"), pick(json, false, false));
		assertEquals(list("onReportSpotPressed", "onDeleteSpotPressed"), pick(json, false, true));
	}

	/** Picks each item of the menu of a spot with these flags in turn; answers the listener calls made. */
	private static List<String> pick(String json, boolean editable, boolean deletable) throws Exception {
		List<String> calls = new ArrayList<String>();
		// The layout is built on a bare Activity, and a dynamic proxy serves as the listener,
		// recording the name of each method called on it; the handler's result is ignored for void
		// methods.
		SpotInformationLayout layout = new SpotInformationLayout(Robolectric.buildActivity(Activity.class).setup().get());
		layout.setEditSpotListener((SpotInformationEditSectionListener) Proxy.newProxyInstance(SpotJobsTest.class.getClassLoader(),
				new Class<?>[] {SpotInformationEditSectionListener.class}, (proxy, method, args) -> calls.add(method.getName())));
		// The flags are written into the spot's JSON, which the layout reads when the spot is set.
		layout.setCurrentSpot(new SkatePark(new JSONObject(json).put("editable", editable).put("deletable", deletable).toString()));
		int item = 0;
		ShadowAlertDialog menu;
		// Each pass opens the menu afresh and clicks the next index. The count comes from the menu
		// just opened, so with three items it clicks 0, 1 and 2.
		do {
			layout.findViewById(R.id.extra_options_show).performClick();
			menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			menu.clickOnItem(item);
		} while (++item < menu.getItems().length);
		return calls;
	}

	@Test
	public void editRowsShowTheStoredValueAndAllSelectsEveryDayPart() {
		SpotInformationSwitchRow lights = new SpotInformationSwitchRow(app());
		// true selects switch A and false selects switch B, and getRowData returns the Boolean
		// that was set.
		lights.setRowData("Lights", true, "Yes", "No");
		assertTrue(lights.findViewById(R.id.btnSwitchA).isSelected() && !lights.findViewById(R.id.btnSwitchB).isSelected());
		assertEquals(true, lights.getRowData());
		lights.setRowData("Lights", false, "Yes", "No");
		assertTrue(lights.findViewById(R.id.btnSwitchB).isSelected() && !lights.findViewById(R.id.btnSwitchA).isSelected());
		assertEquals(false, lights.getRowData());

		SpotInformationBestTimeRow bestTime = new SpotInformationBestTimeRow(app());
		// The row takes its parts as a comma-separated string, as "Evening,Weekend" below also
		// shows.
		bestTime.setRowData("Morning");
		assertEquals(list("Morning"), bestTime.getRowData());
		// All gives just "All". Pressing Night then drops night from all the parts, leaving the
		// other four. The Night label also toggles it, so all five are on again and the row
		// reports "All".
		bestTime.findViewById(R.id.btnAllTime).performClick();
		assertEquals(list("All"), bestTime.getRowData());
		bestTime.findViewById(R.id.btnNight).performClick();
		assertEquals(list("Morning", "Midday", "Afternoon", "Evening"), bestTime.getRowData());
		bestTime.findViewById(R.id.txtNight).performClick();
		assertEquals(list("All"), bestTime.getRowData());

		SpotInformationBestTimeRow weekend = new SpotInformationBestTimeRow(app());
		weekend.setRowData("Evening,Weekend");
		assertEquals(list("Evening", "Weekend"), weekend.getRowData());
	}

	@Test
	public void aTapOnTheStarsReachesTheListenerOnce() {
		RatingView stars = new RatingView(app());
		int[] touches = {0};
		stars.setRatingEventListener(() -> touches[0]++);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			touch(stars.getChildAt(2), action, 1, 1);
		assertEquals(1, touches[0]);
	}

	@Test
	public void starViewsShowAHalfStarInBothDirections() {
		int gold = R.drawable.star_yellow, gray = R.drawable.stars_not_selected;
		RatingView large = new RatingView(app());
		SmallRatingView small = new SmallRatingView(app());
		// true fills from the left, so 3.5 is three gold stars, a half and one gray; false fills
		// from the right, using the right-hand half star. The small view uses the same drawables.
		large.setStar(3.5, true);
		small.setStar(3.5, true);
		assertEquals(Arrays.asList(gold, gold, gold, R.drawable.yellowhalf_star, gray), stars(large));
		assertEquals(stars(large), stars(small));
		large.setStar(3.5, false);
		small.setStar(3.5, false);
		assertEquals(Arrays.asList(gray, R.drawable.yellowhalf_right_star, gold, gold, gold), stars(large));
		assertEquals(stars(large), stars(small));
	}
}
