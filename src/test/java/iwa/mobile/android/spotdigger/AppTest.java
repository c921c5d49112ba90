/*
 * Shared setup for the app's job tests. One BackendServer starts per class and is reset before
 * each test, along with a Facebook logout, an enabled GPS provider and a default position.
 * Robolectric runs the app on one test thread, so helpers that wait for the app's worker threads
 * poll while stepping the main looper instead of blocking. The media shadow and provider replace
 * Robolectric's media store behaviour, so the camera and gallery flows read real files written by
 * the tests.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import backend.BackendServer;
import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.Spot;

/**
 * Base of the app's job tests: the backend replacement runs on this machine and the app's backend
 * setting points at it; each test starts with empty data, signed out, with a device fix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.DeviceImages.class)
public abstract class AppTest {

	/**
	 * Static and started once in startBackend, so every test of a class talks to the same server
	 * and depends on resetApp to clear it.
	 */
	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() {
		backend = BackendServer.start();
	}

	@Before
	public void resetApp() {
		backend.reset();
		// Static fields keep their values between tests, so the location provider state from the
		// previous test is dropped here.
		GoogleServicesLocationProvider.instance = null;
		GoogleServicesLocationProvider.readyReturn = null;
		// initFacebookIfNecessary makes sure the facebook object exists before logout is called on
		// it.
		FBUtility.initFacebookIfNecessary(app()).facebook.logout(app());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The snow-resort test expects a spot created without a drag to sit at exactly these
		// coordinates.
		feedFix(60.1699, 24.9384);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Feeds a device fix through LocationManager's GPS provider. */
	protected static Location feedFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Stepping the main looper delivers the location callbacks that simulateLocation posted.
		idle();
		return fix;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the app's worker threads finish, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) {
		// Waits are capped at 20 seconds, checked every 20 ms.
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < deadline) {
				// The looper is stepped before each check, so work that was posted is done before
				// the condition is read.
				idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition, or an interrupt, becomes an assertion failure that
			// carries the cause.
			throw new AssertionError(e);
		}
		// Reached only when the deadline passes without the condition holding.
		fail("timed out waiting");
	}

	/** Marks the agreement of this version as accepted, so that the start page shows at once. */
	protected static void acceptAgreement() {
		// commit is synchronous, so an activity built right after this call already sees the
		// accepted agreement.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("eula_1", true).putBoolean("userconsent_1", true).putString("distanceOptions", "km").commit();
	}

	/** Signs in as a user does: the start page's Facebook button, then the backend login. */
	protected static MainActivity signIn() {
		acceptAgreement();
		// setup runs the activity through create, start and resume, so its buttons are live.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The same button signs in and signs out; signOut relies on that.
		main.findViewById(R.id.imgFBLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A non-empty token is taken as the end of the sign-in.
				return FBUtility.getFacebookAuthToken(app()).length() > 0;
			}
		});
		return main;
	}

	/** Signs out with the start page's Facebook button. */
	protected static void signOut(MainActivity main) {
		main.findViewById(R.id.imgFBLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FBUtility.getFacebookAuthToken(app()).isEmpty();
			}
		});
	}

	/** Creates a spot as the signed-in user through the app's own request. */
	protected static Spot createSpot(Spot spot, String name, double latitude, double longitude) {
		spot.setName(name);
		spot.setLocation(latitude, longitude);
		// The empty bitmap list uploads no photos, and with no async parameter the call blocks and
		// returns the created spot.
		return new SpotDiggerRequest(app()).createSpotFromObject(spot, new ArrayList<Bitmap>());
	}

	/** Installs the device's media provider (the camera's file scan and the gallery's picks use it). */
	protected static void installMediaProvider() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** The device's media store decodes a picture from what its Uri opens (Robolectric's gives a blank one). */
	@Implements(MediaStore.Images.Media.class)
	public static class DeviceImages {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// try-with-resources closes the stream even when decoding throws.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** The device's media provider: a file scan answers with the file's Uri; a gallery Uri's DATA is the path after "media". */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The method name is ignored and the argument is taken as a file path; the reply holds
			// that file's Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// The path is kept from the slash after the first "media". For example,
			// "/external/images/media/tmp/7.jpg" gives "/tmp/7.jpg".
			cursor.addRow(new Object[] {uri.getPath().substring(uri.getPath().indexOf("media/") + 5)});
			return cursor;
		}

		public String getType(Uri uri) {
			// Every Uri reports as a JPEG.
			return "image/jpeg";
		}

		/**
		 * The provider writes nothing: insert returns null, and delete and update return 0.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
