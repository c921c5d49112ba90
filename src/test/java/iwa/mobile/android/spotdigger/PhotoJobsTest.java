/*
 * Robolectric tests drive the photo flows of the spot screens against the test backend: adding
 * photos from the camera and the gallery through the preview, and swiping, liking, sharing,
 * commenting on and deleting photos full screen. The assertions re-read the spot from the server
 * after each action, so they check what was stored and not only what the screen shows. The camera
 * and gallery helpers play the other app: they catch the start-for-result request, write a JPEG to
 * disk and hand a result back around a stop and restart of the activity. Facebook shares are
 * counted as log entries under the "Facebook" tag.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.FullScreenImageViewDialog;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.Spot;

public class PhotoJobsTest extends AppTest {

	/**
	 * Both are compared against likeColour, the fill colour of the like button's background.
	 */
	private static final int LIKED = 0xFFD99220, NOT_LIKED = 0xFFFFFFFF;
	/**
	 * dialog() matches a message exactly, so these strings must stay word for word in step with
	 * the app's dialogs.
	 */
	private static final String SHARE_NEW = "Do you want to share these photos on your Facebook timeline?";
	private static final String DELETE = "Are you sure to delete this image?";

	@Before
	public void deviceMediaAndCamera() {
		// Every test starts with a media provider installed and the camera feature reported as
		// present.
		installMediaProvider();
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	@Test
	public void addPhotosFromCameraAndGalleryUploadsThemAndTheSpotShowsThem() throws Exception {
		signIn();
		Spot spot = createSpot(new SkateStreet(), "old mill", 60.17, 24.94);
		SpotInformationViewActivity spotScreen = openSpot(spot.getSpotID());
		// The click starts AddSpotPhotoActivity for result, and idle lets the start finish before
		// the shadow is asked for the intent.
		spotScreen.findViewById(R.id.btnAddPhoto).performClick();
		idle();
		IntentForResult addPhoto = shadowOf(spotScreen).getNextStartedActivityForResult();
		assertEquals(AddSpotPhotoActivity.class.getName(), addPhoto.intent.getComponent().getClassName());
		assertTrue(addPhoto.intent.getBooleanExtra("uploadphoto", false));
		// Robolectric records the start but does not run it, so the add screen is built here from
		// the captured intent.
		ActivityController<AddSpotPhotoActivity> controller = Robolectric.buildActivity(AddSpotPhotoActivity.class, addPhoto.intent).setup();
		AddSpotPhotoActivity add = controller.get();

		takePhoto(controller);
		assertEquals(1, previewCount(add));
		press(add, R.id.btnAddAnother);
		pickFromGallery(controller, "gallery.jpg");
		assertEquals(2, previewCount(add));
		press(add, R.id.btnNext);
		// Accepting the share prompt uploads and shares, and the toast then holds one line per
		// photo in upload order.
		dialog(SHARE_NEW).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals("Sharing photo 1 succeeded.\nSharing photo 2 succeeded.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowLog.getLogsForTag("Facebook").size() == 2);

		// The add screen's result goes back to the spot screen as the system would deliver it, and
		// only then does the spot screen show the new photos.
		shadowOf(spotScreen).receiveResult(addPhoto.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitFor(() -> pager(spotScreen).isShown() && pager(spotScreen).getAdapter().getCount() == 2);
		waitFor(() -> spotScreen.getCurrentSpot().totalPhotos() == 2);
		// Uploads are 600 wide: the camera's 1200x900 and the gallery's 640x800 keep their shapes.
		assertEquals("600x450", storedSize(spot, 0));
		assertEquals("600x750", storedSize(spot, 1));
	}

	@Test
	public void thePreviewHoldsThreePhotosAndRetakeAndDeleteDropTheirFiles() throws Exception {
		signIn();
		Spot spot = createSpot(new SkateStreet(), "old mill", 60.17, 24.94);
		Intent intent = new Intent(app(), AddSpotPhotoActivity.class).putExtra("currentspot", spot).putExtra("uploadphoto", true);
		ActivityController<AddSpotPhotoActivity> controller = Robolectric.buildActivity(AddSpotPhotoActivity.class, intent).setup();
		AddSpotPhotoActivity add = controller.get();
		// Three sources in turn (camera, gallery, camera) fill the preview to its limit of three.
		File first = takePhoto(controller);
		press(add, R.id.btnAddAnother);
		File picked = pickFromGallery(controller, "picked.jpg");
		press(add, R.id.btnAddAnother);
		File third = takePhoto(controller);
		View warning = preview(add).findViewById(R.id.maxUploadReached);
		assertEquals(View.VISIBLE, warning.getVisibility());
		// At the limit, add-another adds nothing, and the count stays at three.
		press(add, R.id.btnAddAnother);
		assertEquals("no fourth photo", 3, previewCount(add));

		// Delete acts on the page the preview pager shows, page 0 here, so the first camera photo
		// goes along with its file, and the warning hides once the count is under three.
		press(add, R.id.btnDeleteImage);
		assertEquals(2, previewCount(add));
		assertEquals(View.INVISIBLE, warning.getVisibility());
		assertFalse(first.exists());
		// The gallery photo leaves the list, but its file belongs to the gallery and is kept.
		press(add, R.id.btnDeleteImage);
		assertEquals(1, previewCount(add));
		assertTrue("the gallery's own file stays", picked.exists());
		// Retake deletes the camera file it replaces and removes the preview fragment, so the next
		// takePhoto starts again from the source chooser.
		press(add, R.id.btnRetakeImage);
		assertFalse(third.exists());
		assertNull("retake goes back to the sources", add.getSupportFragmentManager().findFragmentByTag("imagepreview"));
		takePhoto(controller);
		assertEquals(1, previewCount(add));

		press(add, R.id.btnNext);
		// Declining the share still uploads the photo and still finishes with RESULT_OK, but
		// nothing reaches the Facebook log.
		dialog(SHARE_NEW).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals(1, serverSpot(spot).totalPhotos());
		assertTrue(ShadowLog.getLogsForTag("Facebook").isEmpty());
	}

	/** After a rotation the screen shows once, and back still asks before dropping the taken photos and then goes back to the sources. */
	@Test
	public void afterARotationBackStillAsksBeforeDroppingThePhotos() throws Exception {
		signIn();
		Spot spot = createSpot(new SkateStreet(), "old mill", 60.17, 24.94);
		Intent intent = new Intent(app(), AddSpotPhotoActivity.class).putExtra("currentspot", spot).putExtra("uploadphoto", true);
		ActivityController<AddSpotPhotoActivity> controller = Robolectric.buildActivity(AddSpotPhotoActivity.class, intent).setup();
		File photo = takePhoto(controller);
		// recreate is the rotation: the activity is destroyed and rebuilt from its saved state,
		// and the photo file must survive it.
		controller.recreate();
		idle();
		AddSpotPhotoActivity add = controller.get();
		assertEquals("the restored control is not shown twice", 1, ((ViewGroup) add.findViewById(R.id.contentPanel)).getChildCount());
		// The first back asks, and confirming deletes the taken photo and returns to the chooser;
		// with no photos left, the second back finishes at once.
		add.onBackPressed();
		dialog("Do you wish to continue?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(photo.exists());
		assertFalse("back to the sources", add.isFinishing());
		add.onBackPressed();
		assertTrue(add.isFinishing());
	}

	@Test
	public void aPhotoDialogShownAfterItsDownloadShowsThePhoto() {
		FullScreenImageViewDialog dialog = new FullScreenImageViewDialog(Robolectric.buildActivity(Activity.class).setup().get());
		// Running AsyncTask work on the calling thread makes the download that setCurrentImage
		// starts finish before show(); the override is cleared right away so it does not reach
		// later tasks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		dialog.setCurrentImage(null, backend.baseUrl() + "/placeholder.png");
		ShadowPausedAsyncTask.overrideExecutor(null);
		// idle delivers the posted result of the task before the dialog is shown.
		idle();
		dialog.show();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageDisplay).getVisibility());
	}

	@Test
	public void photosFullScreenSwipeLikeShareCommentAndDeleteFromThePager() throws Exception {
		signIn();
		Spot spot = spotWithPhotos(3);
		String last = photoId(spot, 2);
		// The last photo gets one comment first, so the comment text can be checked after the
		// swipe to it.
		commentOn(spot, last);
		SpotInformationViewActivity spotScreen = openSpot(spot.getSpotID());
		ViewPager pager = pager(spotScreen);
		assertEquals(3, pager.getAdapter().getCount());
		// Clicking the image on the first page starts SpotImageFullscreenActivity, and the test
		// builds it from the recorded intent.
		page(pager, 0).getChildAt(0).performClick();
		SpotImageFullscreenActivity full = Robolectric.buildActivity(SpotImageFullscreenActivity.class,
				shadowOf(spotScreen).getNextStartedActivity()).setup().get();
		ViewPager photos = (ViewPager) full.findViewById(R.id.fullscreenImageContainer);
		TextView likes = (TextView) full.findViewById(R.id.likesText);
		TextView comments = (TextView) full.findViewById(R.id.commentsText);
		assertFalse("no spinner over the photo", full.findViewById(R.id.loadingProgressBar).isShown());
		assertEquals("No Comments", comments.getText().toString());
		// Positions 1 to 3 hold the three photos, and the outer positions jump to the other end: 0
		// lands on 3 (the last photo), and 4 lands on 1.
		photos.setCurrentItem(0);
		assertEquals("a swipe back from the first photo shows the last", 3, photos.getCurrentItem());
		assertEquals("1 Comment", comments.getText().toString());
		assertEquals("No Likes", likes.getText().toString());

		// The like shows at once in the text and the colour, and the server's count catches up
		// later.
		full.findViewById(R.id.likeButton).performClick();
		assertEquals("1 Like", likes.getText().toString());
		assertEquals(LIKED, likeColour(full));
		waitFor(() -> photo(spot, last).getInt("likes_count") == 1);

		full.findViewById(R.id.btnSharePhoto).performClick();
		dialog("Do you want to share this photo on your Facebook timeline?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Sharing photo succeeded".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> ShadowLog.getLogsForTag("Facebook").size() == 1);
		// The logged request names the photo's share path, proving the share went out for the
		// photo on screen.
		assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.contains("/photo/" + last + "/share"));

		// Sending from the comment popup closes the full-screen activity; the server then holds
		// the earlier "first" comment and this one.
		full.findViewById(R.id.comment).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((TextView) popup.findViewById(R.id.editText1)).setText("nice line");
		popup.findViewById(R.id.sendcommentbutton).performClick();
		waitFor(() -> full.isFinishing());
		assertEquals(2, photo(spot, last).getInt("comments_count"));

		// The pager and the spot here are the pre-delete copies, so page 0 and photoId(spot, 0)
		// both still mean the first photo.
		trash(page(pager, 0)).performClick();
		dialog(DELETE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> pager.getAdapter().getCount() == 2);
		assertNull(photo(spot, photoId(spot, 0)));
		assertEquals(2, serverSpot(spot).totalPhotos());
	}

	@Test
	public void aSecondPhotoCanBeLikedAfterOneIsLikedOrALikedOneWasShown() throws Exception {
		MainActivity main = signIn();
		Spot spot = spotWithPhotos(3);
		// The full-screen view opens on the first photo, at pager position 1.
		SpotDiggerApplication.showFullScreenImageActivity(main, spot, photoId(spot, 0));
		SpotImageFullscreenActivity full = Robolectric.buildActivity(SpotImageFullscreenActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ViewPager photos = (ViewPager) full.findViewById(R.id.fullscreenImageContainer);
		TextView likes = (TextView) full.findViewById(R.id.likesText);
		full.findViewById(R.id.likeButton).performClick();
		assertEquals(LIKED, likeColour(full));
		// A second click on a liked photo neither unlikes it nor counts it again.
		full.findViewById(R.id.likeButton).performClick();
		assertEquals("a liked photo is not liked twice", "1 Like", likes.getText().toString());

		// Position 2 is the second photo, and its own like state shows: none yet, and the unliked
		// colour.
		photos.setCurrentItem(2);
		assertEquals("No Likes", likes.getText().toString());
		assertEquals(NOT_LIKED, likeColour(full));
		full.findViewById(R.id.likeButton).performClick();
		assertEquals("1 Like", likes.getText().toString());
		photos.setCurrentItem(4);
		assertEquals("a swipe on from the last photo shows the first", 1, photos.getCurrentItem());
		assertEquals(LIKED, likeColour(full));
		// Position 0 wraps to 3, the third photo, so by the end all three photos are liked.
		photos.setCurrentItem(0);
		full.findViewById(R.id.likeButton).performClick();
		assertEquals(LIKED, likeColour(full));
		for (int i = 0; i < 3; i++) {
			// The id is copied into a fresh local on each pass so the lambda can capture it.
			String id = photoId(spot, i);
			waitFor(() -> photo(spot, id).getBoolean("is_favorite"));
		}
	}

	@Test
	public void onlyDeletablePhotosHaveATrashButtonAndCancelKeepsThePhoto() throws Exception {
		MainActivity main = signIn();
		// The first photo is uploaded by the first user; after switchUser, the second is uploaded
		// by the new user, who may delete only that one.
		Spot spot = spotWithPhotos(1);
		switchUser(main);
		upload(spot, 1);
		ViewPager pager = pager(openSpot(spot.getSpotID()));
		assertNull("another user's photo", trash(page(pager, 0)));
		pager.setCurrentItem(1);
		trash(page(pager, 1)).performClick();
		// Cancelling the delete prompt leaves both photos on the server.
		dialog(DELETE).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, serverSpot(spot).totalPhotos());
		trash(page(pager, 1)).performClick();
		dialog(DELETE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> pager.getAdapter().getCount() == 1 && serverSpot(spot).totalPhotos() == 1);
	}

	/** Starts the spot screen as the list does: the spot as the server lists it, through SpotDiggerApplication.showSpot. */
	private static SpotInformationViewActivity openSpot(String id) {
		Spot spot = new SpotDiggerRequest(app()).getSpotByID(id);
		// The screen reads the spot from this static field when the intent carries
		// take_spot_from_app_instance.
		SpotDiggerApplication.showSpot = spot;
		Intent intent = new Intent(app(), SpotInformationViewActivity.class).putExtra("take_spot_from_app_instance", true);
		SpotInformationViewActivity screen = Robolectric.buildActivity(SpotInformationViewActivity.class, intent).setup().get();
		// The check compares identity: it passes once the screen has replaced the handed-over
		// object with a spot of its own.
		waitFor(() -> screen.getCurrentSpot() != spot);
		idle();
		return screen;
	}

	/** A spot of the signed-in user with photos uploaded through the app's request; the server's copy. */
	private static Spot spotWithPhotos(int count) {
		Spot spot = createSpot(new SkateStreet(), "old mill", 60.17, 24.94);
		upload(spot, count);
		// The server copy is returned so that getPhotosJSON lists the uploaded photos with their
		// ids.
		return serverSpot(spot);
	}

	private static void upload(Spot spot, int count) {
		ArrayList<Bitmap> images = new ArrayList<Bitmap>();
		// Blank 120x90 bitmaps, one per photo; the request's boolean must report success.
		for (int i = 0; i < count; i++)
			images.add(Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888));
		assertTrue(new SpotDiggerRequest(app()).uploadSpotPhotosByObject(spot, images));
	}

	private static void commentOn(Spot spot, String photo) {
		// The callbacks do nothing; the comment is confirmed by polling the server's comment count
		// instead.
		HelperFunctions.sendCommentForImage("first", spot.getSpotID(), photo, app(), new HelperFunctions.SendCommentCallback() {
			public void Success() {}

			public void Error(String message, int statusCode) {}
		});
		waitFor(() -> photo(spot, photo).getInt("comments_count") == 1);
	}

	private static Spot serverSpot(Spot spot) {
		return new SpotDiggerRequest(app()).getSpotByID(spot.getSpotID());
	}

	private static String photoId(Spot spot, int index) throws Exception {
		// Indexes follow the order of the spot's photos JSON, and that spot may be an older copy
		// than the server's.
		return spot.getPhotosJSON().getJSONObject(index).getString("id");
	}

	/** Width x height of the photo of that index as the server stored it. */
	private static String storedSize(Spot spot, int index) throws Exception {
		// The image is downloaded from its photo_url and decoded, so the size is the stored size
		// and not the uploaded one.
		BufferedImage image = ImageIO.read(new URL(serverSpot(spot).getPhotosJSON().getJSONObject(index).getString("photo_url")));
		return image.getWidth() + "x" + image.getHeight();
	}

	/** The photo as the server has it now, or null. */
	private static JSONObject photo(Spot spot, String id) throws Exception {
		// A linear search of the current server copy; null means the photo was deleted, as the
		// pager test expects.
		JSONArray photos = serverSpot(spot).getPhotosJSON();
		for (int i = 0; i < photos.length(); i++)
			if (photos.getJSONObject(i).getString("id").equals(id))
				return photos.getJSONObject(i);
		return null;
	}

	/** Signs out with the start page's button and in again, as a new user. */
	private static void switchUser(MainActivity main) {
		// One button signs out and signs in: the first wait is for an empty token and the login
		// label, the second for a new token.
		TextView button = (TextView) main.findViewById(R.id.imgFBLogin);
		button.performClick();
		waitFor(() -> FBUtility.getFacebookAuthToken(app()).isEmpty() && "Log in with Facebook".equals(button.getText().toString()));
		button.performClick();
		waitFor(() -> !FBUtility.getFacebookAuthToken(app()).isEmpty());
	}

	private static ViewPager pager(Activity activity) {
		return (ViewPager) activity.findViewById(R.id.spotPictureFrame);
	}

	/** The pager's page of photo index (pages are tagged with it). */
	private static ViewGroup page(ViewPager pager, int index) {
		// Only pages the pager currently holds as children can be found, matched by an Integer tag
		// equal to the index; any other index raises an AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag()))
				return (ViewGroup) pager.getChildAt(i);
		throw new AssertionError("no page " + index);
	}

	private static View trash(ViewGroup page) {
		// The first ImageButton child is taken as the trash button, and null means the page offers
		// no delete.
		for (int i = 0; i < page.getChildCount(); i++)
			if (page.getChildAt(i) instanceof ImageButton)
				return page.getChildAt(i);
		return null;
	}

	private static int likeColour(Activity full) {
		// getColor returns a colour state list, and its default colour is the fill shown in the
		// normal state.
		return ((GradientDrawable) full.findViewById(R.id.likeButton).getBackground()).getColor().getDefaultColor();
	}

	private static AlertDialog dialog(String message) {
		// Waits until the newest alert dialog is showing with exactly this message; String.valueOf
		// turns its CharSequence into a String for the comparison.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View preview(AddSpotPhotoActivity add) {
		// Throws a NullPointerException when no "imagepreview" fragment is attached, as after a
		// retake.
		return add.getSupportFragmentManager().findFragmentByTag("imagepreview").getView();
	}

	private static void press(AddSpotPhotoActivity add, int button) {
		preview(add).findViewById(button).performClick();
		// idle lets fragment transactions and posted work from the click finish before anything is
		// asserted.
		idle();
	}

	private static int previewCount(AddSpotPhotoActivity add) {
		// Counts the items in the adapter, so pages the pager has not laid out are counted too.
		return ((ViewPager) preview(add).findViewById(R.id.spotPictureFrame)).getAdapter().getCount();
	}

	private static IntentForResult source(ActivityController<AddSpotPhotoActivity> controller, int button, String action) {
		// The source buttons live in the "choosesource" fragment; the click must start an activity
		// for result with the expected action.
		controller.get().getSupportFragmentManager().findFragmentByTag("choosesource").getView().findViewById(button).performClick();
		IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		return request;
	}

	/** The device's camera writes a JPEG where EXTRA_OUTPUT says; the file the preview shows. */
	private static File takePhoto(ActivityController<AddSpotPhotoActivity> controller) throws Exception {
		IntentForResult camera = source(controller, R.id.btnTakePhoto, MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is written at the EXTRA_OUTPUT path before the answer, and the result carries
		// no data, as a camera's does; 1200x900 is what the first test expects to come back as
		// 600x450.
		File photo = jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1200, 900);
		answer(controller, camera.intent, null);
		return photo;
	}

	/** The device's gallery answers with a content Uri whose DATA column is the picked file. */
	private static File pickFromGallery(ActivityController<AddSpotPhotoActivity> controller, String name) throws Exception {
		IntentForResult gallery = source(controller, R.id.btnFromLibrary, Intent.ACTION_GET_CONTENT);
		File picked = jpeg(new File(app().getExternalFilesDir(null), name), 640, 800);
		// The file's absolute path begins with a slash, so appending it to the media Uri gives a
		// valid content Uri path.
		answer(controller, gallery.intent, new Intent().setData(Uri.parse("content://media/external/images/media" + picked)));
		return picked;
	}

	/** As on a device at this app's target SDK: stopped while the other app runs, the result, then started again. */
	private static void answer(ActivityController<AddSpotPhotoActivity> controller, Intent request, Intent result) {
		// Pause and stop come before the result, and restart and resume after it, so the result
		// handler runs while the activity is stopped, as it would on a device.
		controller.pause().stop();
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, result);
		controller.restart().resume();
		idle();
	}

	private static File jpeg(File file, int width, int height) throws Exception {
		// The parent folders are created for the camera's output path; the image is an all-black
		// RGB image, and write returns false when no JPEG writer is found.
		file.getParentFile().mkdirs();
		assertTrue(ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file));
		return file;
	}
}
