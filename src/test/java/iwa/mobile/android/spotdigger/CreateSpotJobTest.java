/*
 * Drives the spot creation flow screen by screen, as a user does. It goes from the start page into
 * a feed, then through the create, locate, photo and edit screens, and ends with the spot as the
 * backend stores it. Robolectric only records started intents, so follow builds each recorded
 * intent into the next activity. chain and intents keep those screens, so finishCreating can hand
 * every result back down the chain in reverse. The cases are a camera skate street with a dragged
 * pin, a gallery snow resort at the default position, and the handling of a zero location, an
 * empty name, a lost session and a missing photo.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GoogleMaps.GoogleMapsMapView;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialog;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.fragments.SpotEditFragment;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.Spot;

public class CreateSpotJobTest extends AppTest {

	/** The screens of the chain from the feed on, and the intent each was started with. */
	private final List<Activity> chain = new ArrayList<Activity>();
	/**
	 * The intent at each index is the one that started the screen at the same index of chain.
	 */
	private final List<Intent> intents = new ArrayList<Intent>();

	@Before
	public void deviceMedia() {
		// The camera's file scan and the gallery's query both go through this provider.
		installMediaProvider();
	}

	@Test
	public void aSkateStreetByCameraAndASnowResortFromTheGalleryAreCreatedFromTheFeed() throws Exception {
		MainActivity main = signIn();

		LocateSpotActivity locate = openLocate(main, R.id.btnSkate, R.id.btnStreet);
		// The drag moves the spot away from the default position; the check on its latitude below
		// relies on that.
		GeoPoint dropped = dragPin(locate, 40, 30);
		EditSpotInformationActivity edit = addPhoto(locate, true);
		type(edit, "Spot Name", "Harbour Ledges");
		type(edit, "Comment", "Waxed granite ledges by the water");
		row(edit, "Spot Type").findViewWithTag("Ledge").performClick();
		// Sharing is accepted, and category 0 is the feed a skate spot returns to.
		SkateStreet skate = (SkateStreet) finishCreating(edit, true, 0);
		assertEquals("Harbour Ledges", skate.getName());
		assertEquals("Ledge", skate.getSpotTypeString());
		// GeoPoint holds microdegrees, so dividing by 1e6 gives the degrees the model stores.
		assertEquals(dropped.getLatitudeE6() / 1e6, skate.getLatitude(), 1e-6);
		assertEquals(dropped.getLongitudeE6() / 1e6, skate.getLongitude(), 1e-6);
		assertTrue(Math.abs(skate.getLatitude() - 60.1699) > 1e-4);
		assertEquals(1, skate.totalPhotos());
		assertEquals("Waxed granite ledges by the water", skate.getComments().get(0).getString("text"));

		// The same start page is reused; finishCreating emptied chain for this second run.
		locate = openLocate(main, R.id.btnSnow, R.id.btnParkResort);
		edit = addPhoto(locate, false);
		type(edit, "Spot Name", "Fell Resort");
		type(edit, "Website", "https://fell.example");
		type(edit, "Comment", "Long groomed runs");
		// Category 1 is the feed a snow spot returns to.
		SnowResort snow = (SnowResort) finishCreating(edit, false, 1);
		assertEquals("Fell Resort", snow.getName());
		assertEquals("https://fell.example", snow.getWebsite());
		// No drag happened, so the spot sits at the position resetApp fed.
		assertEquals(60.1699, snow.getLatitude(), 1e-6);
		assertEquals(24.9384, snow.getLongitude(), 1e-6);
		assertEquals(1, snow.totalPhotos());
		assertEquals("Long groomed runs", snow.getComments().get(0).getString("text"));
	}

	@Test
	public void aZeroLocationAnEmptyNameAndARefusedCreateAreHandled() throws Exception {
		// The zero position is fed before sign-in, so the locate screen opens at 0, 0.
		feedFix(0, 0);
		LocateSpotActivity locate = openLocate(signIn(), R.id.btnSkate, R.id.btnStreet);
		locate.findViewById(R.id.btnNext).performClick();
		// Next starts nothing and only shows the zero-location toast.
		assertNull(shadowOf(locate).getNextStartedActivityForResult());
		assertEquals(locate.getString(R.string.notification_location_zero), ShadowToast.getTextOfLatestToast());

		// Dragging moves the pin off zero, so Next is accepted this time.
		dragPin(locate, 40, 30);
		EditSpotInformationActivity edit = addPhoto(locate, true);
		edit.findViewById(R.id.btnPreview).performClick();
		idle();
		assertEquals(edit.getString(R.string.spot_name_require_text),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.errorDetail)).getText().toString());
		// The add panel stays hidden while the name is missing.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.addSpotPanel).getVisibility());

		// The backend forgets the session: the create is refused and the upload dialog goes away.
		type(edit, "Spot Name", "Square Gap");
		edit.findViewById(R.id.btnPreview).performClick();
		// The reset comes after the preview and before Done, so the form is accepted and only the
		// backend's create is refused.
		backend.reset();
		edit.findViewById(R.id.btnDoneAddSpot).performClick();
		// At this point the latest dialog is the upload dialog that Done showed.
		final LoadingDialog uploading = (LoadingDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !uploading.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof FacebookLoginDialog);
		// The refused create leaves the edit screen open, so the user can sign in and retry.
		assertFalse(edit.isFinishing());
	}

	/** Done with the photo gone from the device sends nothing and ends the upload; a created spot that cannot be read back still finishes with its comment. */
	@Test
	public void doneWithAPhotoGoneEndsTheUploadAndACreatedSpotThatCannotBeReadBackStillFinishes() throws Exception {
		EditSpotInformationActivity edit = addPhoto(openLocate(signIn(), R.id.btnSkate, R.id.btnStreet), true);
		type(edit, "Spot Name", "Harbour Ledges");
		type(edit, "Comment", "Waxed granite ledges");
		// The last recorded intent is the one that started the edit screen, and it carries the
		// photo Uris under "spotimageuri".
		File photo = new File(((ArrayList<Uri>) intents.get(intents.size() - 1).getSerializableExtra("spotimageuri")).get(0).getPath());
		// Renaming hides the photo without deleting it, so it can be put back for the second
		// attempt.
		assertTrue(photo.renameTo(new File(photo.getPath() + ".away")));
		edit.findViewById(R.id.btnPreview).performClick();
		edit.findViewById(R.id.btnDoneAddSpot).performClick();
		idle();
		assertFalse(((LoadingDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertEquals("Spot creation failed", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.errorDetail)).getText().toString());
		// No create request reached the backend while the photo was missing.
		assertEquals(0, backend.requests("POST /api/spots/create"));

		assertTrue(new File(photo.getPath() + ".away").renameTo(photo));
		// The app's read-back of the new spot gets a 404; finishCreating's own read comes later.
		backend.failNext("GET /api/spots/", 404);
		Spot created = finishCreating(edit, false, 0);
		assertEquals("Harbour Ledges", created.getName());
		assertEquals("Waxed granite ledges", created.getComments().get(0).getString("text"));
	}

	/** From the start page through the feed's add button and the kind's button to the locate screen. */
	private LocateSpotActivity openLocate(MainActivity main, int sportButton, int kindButton) {
		main.findViewById(sportButton).performClick();
		// The start page starts the feed for a result; the feed becomes the first screen of chain.
		Intent feedIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, feedIntent).setup().get();
		chain.add(feed);
		intents.add(feedIntent);
		feed.findViewById(R.id.btnAddSpot).performClick();
		// The add button opens the create screen, whose kind button then starts the locate screen.
		follow(CreateSpotActivity.class).get().findViewById(kindButton).performClick();
		return follow(LocateSpotActivity.class).get();
	}

	/** Builds the screen the last one of the chain started for a result. */
	private <T extends Activity> ActivityController<T> follow(Class<T> type) {
		// getNextStartedActivityForResult consumes the intent, so each started screen is followed
		// only once.
		Intent intent = shadowOf(chain.get(chain.size() - 1)).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		chain.add(controller.get());
		intents.add(intent);
		return controller;
	}

	/** Drags the pin by (dx, dy) pixels and returns the point it was dropped on. */
	private static GeoPoint dragPin(LocateSpotActivity locate, int dx, int dy) {
		GoogleMapsMapView map = (GoogleMapsMapView) locate.findViewById(R.id.googleMap);
		// The pin is drawn at the map centre, so the centre's pixel is where the drag starts.
		Point pin = map.getProjection().toPixels(map.getMapCenter(), null);
		// All three events share the same one-pixel offset, so the pin moves by exactly (dx, dy)
		// and the drop point is computed from the unshifted centre.
		touch(map, MotionEvent.ACTION_DOWN, pin.x, pin.y - 1);
		touch(map, MotionEvent.ACTION_MOVE, pin.x + dx, pin.y - 1 + dy);
		touch(map, MotionEvent.ACTION_UP, pin.x + dx, pin.y - 1 + dy);
		return map.getProjection().fromPixels(pin.x + dx, pin.y + dy);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Next on the locate screen, then a photo from the camera or the gallery (the device answers
	 * while the photo screen is stopped), and Next on the preview.
	 */
	private EditSpotInformationActivity addPhoto(LocateSpotActivity locate, boolean camera) throws Exception {
		locate.findViewById(R.id.btnNext).performClick();
		ActivityController<AddSpotPhotoActivity> controller = follow(AddSpotPhotoActivity.class);
		AddSpotPhotoActivity photo = controller.get();
		Intent result = null;
		if (camera) {
			// With the camera feature reported, the take-photo button starts the camera intent
			// instead of refusing.
			shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			photo.findViewById(R.id.btnTakePhoto).performClick();
		} else {
			photo.findViewById(R.id.btnFromLibrary).performClick();
		}
		Intent device = shadowOf(photo).getNextStartedActivityForResult().intent;
		if (camera) {
			// The picture is written where the app told the camera to save it.
			writeJpeg(new File(((Uri) device.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, device.getAction());
			File picked = new File(app().getCacheDir(), "7.jpg");
			writeJpeg(picked);
			// The Uri is built so that MediaProvider.query maps it back to the picked file's path.
			result = new Intent().setData(Uri.parse("content://media/external/images/media" + picked.getPath()));
		}
		// The result arrives while the photo screen is stopped and is followed by restart and
		// resume, as happens on a device when the camera covers the screen.
		controller.pause().stop();
		shadowOf(photo).receiveResult(device, Activity.RESULT_OK, result);
		controller.restart().resume();
		// Next on the preview fragment is the button that starts the edit screen.
		photo.getSupportFragmentManager().findFragmentByTag("imagepreview").getView().findViewById(R.id.btnNext).performClick();
		return follow(EditSpotInformationActivity.class).get();
	}

	private static File writeJpeg(File file) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// One coloured pixel keeps the picture from being uniform.
		image.setRGB(10, 10, 0xff8800);
		// ImageIO.write returns false when no JPEG writer is found, so the assertion catches a
		// missing writer.
		assertTrue(ImageIO.write(image, "jpg", file));
		return file;
	}

	/** The first row of the form section with that title. */
	private static View row(EditSpotInformationActivity edit, String title) {
		SpotEditFragment form = (SpotEditFragment) edit.getSupportFragmentManager().findFragmentByTag("spotedit");
		// Sections are matched by title, and the first row holds the section's input.
		for (SpotInformationSection section : form.getCurrentEditSections())
			if (title.equals(section.getSectionTitle()))
				return section.getSectionRows().get(0);
		// A missing title fails the test.
		throw new AssertionError("no section " + title);
	}

	private static void type(EditSpotInformationActivity edit, String title, String text) {
		((EditText) row(edit, title).findViewById(R.id.txtEditText)).setText(text);
	}

	/**
	 * Preview and Done, the answer to the share prompt, then the feed of the category opens and the
	 * result closes every screen of the chain. Returns the spot as the backend now has it.
	 */
	private Spot finishCreating(EditSpotInformationActivity edit, boolean share, int category) throws Exception {
		edit.findViewById(R.id.btnPreview).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.addSpotPanel).getVisibility());
		// The dialog that is showing now is saved, so the wait below can tell when a new one
		// appears.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.btnDoneAddSpot).performClick();
		// The upload dialog also counts as an AlertDialog here, so it is excluded; the wait ends
		// at the share prompt.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof LoadingDialog));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to share this spot on your Facebook timeline?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(share ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// The share answer leads to the feed being started, and the edit screen finishes.
		waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
		assertTrue(edit.isFinishing());
		if (share)
			assertEquals("Sharing spot succeeded", ShadowToast.getTextOfLatestToast());
		Intent feed = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals(category, feed.getIntExtra("sportcategory", -1));
		// Walks from the last screen down to index 1, giving each screen's result to the screen
		// that started it, together with the starting intent. Each screen must already be
		// finishing, which shows that the result closes the whole chain.
		for (int i = chain.size() - 1; i > 0; i--) {
			Activity screen = chain.get(i);
			assertTrue(screen.isFinishing());
			shadowOf(chain.get(i - 1)).receiveResult(intents.get(i), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		// The feed at index 0 closes as well once it receives the result.
		assertTrue(chain.get(0).isFinishing());
		// Both lists are emptied so the next creation starts a fresh chain.
		chain.clear();
		intents.clear();
		// whereToSendAfter holds the spot that was just created, and the blocking request reads it
		// back from the backend.
		return new SpotDiggerRequest(app()).getSpotByID(SpotDiggerApplication.whereToSendAfter.getSpotID());
	}
}
