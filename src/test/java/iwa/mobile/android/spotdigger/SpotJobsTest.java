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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialog;
import iwa.mobile.android.spotdigger.custom_controls.RatingView;
import iwa.mobile.android.spotdigger.custom_controls.SmallRatingView;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationBestTimeRow;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationEditSectionListener;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationLayout;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSwitchRow;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.fragments.SpotEditFragment;
import iwa.mobile.android.spotdigger.fragments.SpotInformationFragment;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.Spot;

/** Jobs 14-22: a spot's screen, opened as the list, feed and map open it. */
public class SpotJobsTest extends AppTest {

	private SpotInformationViewActivity activity;

	/** Opens the spot as the list and the map do, and waits for the screen's own reload of it. */
	private SpotInformationViewActivity open(Spot spot) {
		final Spot shown = server(spot);
		SpotDiggerApplication.showSpot = shown;
		Intent intent = new Intent(app(), SpotInformationViewActivity.class).putExtra("take_spot_from_app_instance", true);
		activity = Robolectric.buildActivity(SpotInformationViewActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info() != null && info().getView() != null && info().getCurrentSpot() != shown;
			}
		});
		return activity;
	}

	private SpotInformationFragment info() {
		return (SpotInformationFragment) activity.getSupportFragmentManager().findFragmentByTag("information");
	}

	private View view(int id) {
		return info().getView().findViewById(id);
	}

	private static Spot server(Spot spot) {
		return new SpotDiggerRequest(app()).getSpotByID(spot.getSpotID());
	}

	/** The visible texts under root, rows of list views included. */
	private static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			out.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				collect(list.getAdapter().getView(i, null, list), out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private void waitForScreen(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info() != null && info().getView() != null && texts(info().getView()).contains(text);
			}
		});
	}

	/** Picks an item of the spot's ... menu by its label. */
	private void menu(String label) {
		view(R.id.extra_options_show).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		shadow.clickOnItem(Arrays.asList(shadow.getItems()).indexOf(label));
		idle();
	}

	private static AlertDialog waitForAlert(final String message) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null && text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The detail of the latest ErrorDialog (a toast with its own view). */
	private static String errorText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.errorDetail)).getText().toString();
	}

	private static boolean facebookPosted(String graphPath) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook"))
			if (item.msg.startsWith("POST " + graphPath + " "))
				return true;
		return false;
	}

	/** Signs the current user out through the start page's button and signs in a new one. */
	private static void signInAnotherUser() {
		signIn().findViewById(R.id.imgFBLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FBUtility.getFacebookAuthToken(app()).isEmpty();
			}
		});
		signIn();
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	private static SkatePark park() {
		SkatePark park = new SkatePark();
		park.setMaterial(list("Concrete", "Wood"));
		park.setObstacles(list("Rails", "Bowl"));
		park.setLights(true);
		return park;
	}

	@Test
	public void viewShowsTheKindsSectionsThePhotoPagerCommentsAndCheckIns() throws Exception {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		assertTrue(new SpotDiggerRequest(app()).uploadSpotPhotosByObject(spot, new ArrayList<Bitmap>(Arrays.asList(photo, photo))));
		assertTrue(new SpotDiggerRequest(app()).checkInSpotByID(spot.getSpotID()));
		final boolean[] sent = {false};
		HelperFunctions.sendCommentForSpot("Smooth bowl", spot.getSpotID(), app(), new HelperFunctions.SendCommentCallback() {
			public void Success() {
				sent[0] = true;
			}

			public void Error(String message, int statusCode) {
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent[0];
			}
		});

		open(spot);

		String shown = texts(info().getView());
		assertTrue(shown, shown.contains("[Harbour Park]"));
		assertTrue(shown, shown.contains("[Materials][Concrete,Wood][Obstacles][Rails,Bowl][Lights][Yes][Entrance Fee][No]"));
		assertTrue(shown, shown.contains("Smooth bowl"));
		assertTrue(shown, shown.matches(".*\\[Recent check-ins\\]\\[User \\d+\\].*"));
		assertEquals(2, ((ViewPager) view(R.id.spotPictureFrame)).getAdapter().getCount());
		assertEquals(View.VISIBLE, view(R.id.picturePanel).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pageIndicator).getVisibility());
	}

	@Test
	public void favouriteAndUnfavouriteFollowTheBackend() {
		signIn();
		final Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		open(spot);
		assertEquals(View.GONE, view(R.id.imgLikeSpot).getVisibility());

		view(R.id.newLikeButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(R.id.imgLikeSpot).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(server(spot).isFavorite());

		activity.findViewById(R.id.btnLikeSpot).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(R.id.imgLikeSpot).getVisibility() == View.GONE;
			}
		});
		assertFalse(server(spot).isFavorite());
	}

	@Test
	public void ratingThroughTheDialogShowsTheBackendsNewMean() {
		signIn();
		SkatePark park = park();
		park.setRating(3);
		Spot spot = createSpot(park, "Harbour Park", 60.17, 24.94);
		signInAnotherUser();
		open(spot);

		ViewGroup stars = (ViewGroup) view(R.id.ratingView);
		touch(stars.getChildAt(0), MotionEvent.ACTION_DOWN);
		Dialog dialog = ShadowDialog.getLatestDialog();
		touch(((ViewGroup) dialog.findViewById(R.id.ratingView)).getChildAt(3), MotionEvent.ACTION_DOWN);
		dialog.findViewById(R.id.btnRate).performClick();

		final View fourth = stars.getChildAt(3);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return starOf(fourth) == R.drawable.yellowhalf_star;
			}
		});
		assertEquals(3.5, server(spot).getRating(), 0.001);
		assertEquals(R.drawable.star_yellow, starOf(stars.getChildAt(2)));
		assertEquals(R.drawable.stars_not_selected, starOf(stars.getChildAt(4)));
	}

	private static int starOf(View star) {
		return shadowOf(((android.widget.ImageView) star).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void checkInOffersTheFacebookShareAndTheSpotCanBeShared() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		open(spot);

		view(R.id.btnCheckIn).performClick();
		waitForAlert("Do you want to share this activity on your Facebook timeline?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Sharing activity succeeded");
		assertTrue(facebookPosted("me/spotdigger:check_in"));
		assertFalse(view(R.id.btnCheckIn).isEnabled());
		assertEquals(1, server(spot).getCheckInCount());
		assertTrue(server(spot).isAlreadyCheckedIn());

		view(R.id.btnShareSpot).performClick();
		waitForAlert("Do you want to share this spot on your Facebook timeline?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Sharing spot succeeded");
		assertTrue(facebookPosted("me/spotdigger:share"));
	}

	@Test
	public void commentReloadsTheSpotWithTheComment() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		open(spot);

		view(R.id.sendCommentButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("Fresh wax on the ledges");
		dialog.findViewById(R.id.sendcommentbutton).performClick();

		waitForScreen("Fresh wax on the ledges");
		assertEquals(1, server(spot).getComments().size());
	}

	@Test
	public void reportFromTheMenuRefusesAnEmptyReasonAndSendsOne() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		signInAnotherUser();
		open(spot);

		menu("Report Spot");
		final View report = activity.getSupportFragmentManager().findFragmentByTag("reportspot").getView();
		report.findViewById(R.id.btnSendReportSpot).performClick();
		idle();
		assertEquals("Reason must not be empty", errorText());

		final EditText reason = (EditText) report.findViewById(R.id.txtReportReason);
		reason.setText("Closed for good");
		report.findViewById(R.id.btnSendReportSpot).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info().isAdded() && reason.getText().length() == 0;
			}
		});
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("reportspot"));
	}

	@Test
	public void deleteConfirmedRemovesTheSpotAndClosesTheScreen() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		open(spot);

		menu("Delete Spot");
		waitForAlert("Are you sure you want to delete this spot?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertNull(server(spot));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("destroy", false));
	}

	@Test
	public void editMovesThePinEditsTheSectionsPreviewsAndSaves() {
		signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		open(spot);

		menu("Edit Spot");
		Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertFalse(editIntent.getBooleanExtra("newspot", true));
		EditSpotInformationActivity edit = Robolectric.buildActivity(EditSpotInformationActivity.class, editIntent).setup().get();
		Intent locateIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(LocateSpotActivity.class.getName(), locateIntent.getComponent().getClassName());
		assertFalse(locateIntent.getBooleanExtra("newspot", true));

		LocateSpotActivity locate = Robolectric.buildActivity(LocateSpotActivity.class, locateIntent).setup().get();
		MapView map = (MapView) locate.findViewById(R.id.googleMap);
		Point pin = map.getProjection().toPixels(new GeoPoint(60170000, 24940000), null);
		drag(map, pin.x, pin.y - 5, pin.x, pin.y - 105);
		locate.findViewById(R.id.btnNext).performClick();
		shadowOf(edit).receiveResult(locateIntent, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());

		ArrayList<SpotInformationSection> form = ((SpotEditFragment) edit.getSupportFragmentManager().findFragmentByTag("spotedit")).getCurrentEditSections();
		assertTrue("the stored lights show as Yes", form.get(5).getSectionRows().get(0).findViewById(R.id.btnSwitchA).isSelected());
		((EditText) form.get(0).getSectionRows().get(0).findViewById(R.id.txtEditText)).setText("Harbour Bowl");
		form.get(2).getSectionRows().get(0).findViewById(R.id.btnSwitchA).performClick();
		edit.findViewById(R.id.btnPreview).performClick();
		idle();
		String preview = texts(edit.getSupportFragmentManager().findFragmentByTag("spotinfo").getView());
		assertTrue(preview, preview.contains("[Harbour Bowl]") && preview.contains("[Spot Type][Indoor]"));

		edit.findViewById(R.id.btnDoneAddSpot).performClick();
		final Activity editing = edit;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editing.isFinishing();
			}
		});
		shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitForScreen("[Harbour Bowl]");
		String shown = texts(info().getView());
		assertTrue(shown, shown.contains("[Spot Type][Indoor][Materials][Concrete,Wood]") && shown.contains("[Lights][Yes]"));
		SkatePark saved = (SkatePark) server(spot);
		assertEquals("Harbour Bowl", saved.getName());
		assertTrue(saved.getLatitude() > 60.171);
		assertEquals(24.94, saved.getLongitude(), 0.0005);
		assertTrue(saved.isLights());
	}

	private static void drag(View v, int fromX, int fromY, int toX, int toY) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void signedOutTheLikeAsksForTheFacebookLoginAndCarriesOn() {
		MainActivity main = signIn();
		Spot spot = createSpot(park(), "Harbour Park", 60.17, 24.94);
		main.findViewById(R.id.imgFBLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FBUtility.getFacebookAuthToken(app()).isEmpty();
			}
		});
		open(spot);

		activity.findViewById(R.id.btnLikeSpot).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof FacebookLoginDialog);
		login.findViewById(R.id.btnFBLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(R.id.imgLikeSpot).getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(login.isShowing());
		assertTrue(server(spot).isFavorite());
	}

	/** What the ... menu offers follows editable and deletable, and each item does its own action. */
	@Test
	public void theMenuOffersWhatTheSpotAllowsAndEachItemDoesItsAction() throws Exception {
		signIn();
		String json = server(createSpot(park(), "Harbour Park", 60.17, 24.94)).sourceJSON;
		assertEquals(Arrays.asList("Edit Spot", "Report Spot", "Delete Spot"), pick(json, true, true, 0, 1, 2));
		assertEquals(Arrays.asList("Report Spot"), pick(json, false, false, 0));
		assertEquals(Arrays.asList("Report Spot", "Delete Spot"), pick(json, false, true, 0, 1));
	}

	/** Opens the menu of a spot with these flags, picks each item in turn; answers the actions done. */
	private static ArrayList<String> pick(String json, boolean editable, boolean deletable, int... items) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<String> done = new ArrayList<String>();
		SpotInformationLayout layout = new SpotInformationLayout(host);
		layout.setEditSpotListener(new SpotInformationEditSectionListener() {
			public void onEditSpotPressed() {
				done.add("Edit Spot");
			}

			public void onDeleteSpotPressed() {
				done.add("Delete Spot");
			}

			public void onReportSpotPressed() {
				done.add("Report Spot");
			}

			public void onCommentPressed() {
			}

			public void onLikePressed() {
			}

			public void onMapPressed() {
			}
		});
		layout.setCurrentSpot(new SkatePark(new JSONObject(json).put("editable", editable).put("deletable", deletable).toString()));
		for (int item : items) {
			layout.findViewById(R.id.extra_options_show).performClick();
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(items.length, menu.getItems().length);
			assertEquals(done.size(), Arrays.asList(menu.getItems()).indexOf(menu.getItems()[item]));
			menu.clickOnItem(item);
			assertEquals(menu.getItems()[item], done.get(done.size() - 1));
		}
		return done;
	}

	@Test
	public void editRowsShowTheStoredValueAndAllSelectsEveryDayPart() {
		SpotInformationSwitchRow lights = new SpotInformationSwitchRow(app());
		lights.setRowData("Lights", true, "Yes", "No");
		assertTrue(lights.findViewById(R.id.btnSwitchA).isSelected());
		assertFalse(lights.findViewById(R.id.btnSwitchB).isSelected());
		assertEquals(Boolean.TRUE, lights.getRowData());
		lights.setRowData("Lights", false, "Yes", "No");
		assertTrue(lights.findViewById(R.id.btnSwitchB).isSelected());
		assertEquals(Boolean.FALSE, lights.getRowData());

		SpotInformationBestTimeRow bestTime = new SpotInformationBestTimeRow(app());
		bestTime.setRowData("Morning");
		assertEquals(Arrays.asList("Morning"), bestTime.getRowData());
		bestTime.findViewById(R.id.btnAllTime).performClick();
		assertEquals(Arrays.asList("All"), bestTime.getRowData());
		bestTime.findViewById(R.id.btnNight).performClick();
		assertEquals(Arrays.asList("Morning", "Midday", "Afternoon", "Evening"), bestTime.getRowData());
		bestTime.findViewById(R.id.txtNight).performClick();
		assertEquals(Arrays.asList("All"), bestTime.getRowData());
	}

	@Test
	public void starViewsShowAHalfStarInBothDirections() {
		int gold = R.drawable.star_yellow, gray = R.drawable.stars_not_selected;
		for (ViewGroup stars : Arrays.<ViewGroup>asList(new RatingView(app()), new SmallRatingView(app()))) {
			setStar(stars, 3.5, true);
			assertEquals(Arrays.asList(gold, gold, gold, R.drawable.yellowhalf_star, gray), starsOf(stars));
			setStar(stars, 3.5, false);
			assertEquals(Arrays.asList(gray, R.drawable.yellowhalf_right_star, gold, gold, gold), starsOf(stars));
		}
	}

	private static void setStar(ViewGroup stars, double value, boolean leftToRight) {
		if (stars instanceof RatingView)
			((RatingView) stars).setStar(value, leftToRight);
		else
			((SmallRatingView) stars).setStar(value, leftToRight);
	}

	private static ArrayList<Integer> starsOf(ViewGroup stars) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < stars.getChildCount(); i++)
			ids.add(starOf(stars.getChildAt(i)));
		return ids;
	}
}
