/*
 * Checks SpotDiggerRequest against the local backend in its two modes. Without an async parameter
 * a call blocks and returns a model or a boolean. Once an async parameter is set, the same call
 * runs on a worker thread and reports through a listener. The Recorder listener turns each
 * callback into a text line tagged with its thread, so the call helper can compare the exact order
 * and number of callbacks. The tests sign in first, because the favourite call answers 401 once
 * signed out.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.Test;

import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateStreet;

/** The rules the jobs rest on: SpotDiggerFunctions through the models, and the async call's status dispatch. */
public class ApiRulesTest extends AppTest {

	@Test
	public void flagsListsAndTimestampsReadBackAsTheAppWroteThem() {
		signIn();
		SkatePark park = new SkatePark();
		park.setMaterial(new ArrayList<String>(Arrays.asList("Metal", "Wood")));
		park.setObstacles(new ArrayList<String>(Arrays.asList("Rails", "Mini Ramp")));
		park.setLights(true);
		park.setProtection(true);
		// The device zone is saved so the finally block can restore it, since later tests in the
		// same JVM read the default zone.
		TimeZone zone = TimeZone.getDefault();
		// The timestamps are UTC whatever the device's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			// before is rounded down to a whole second because created_at holds only seconds. A
			// creation at 12.345 s is stored as 12 s, which would fall below an unrounded before
			// of 12.345 s.
			long before = System.currentTimeMillis() / 1000 * 1000;
			String id = createSpot(park, "Kallio Park", 60.1841, 24.9496).getSpotID();
			// after needs no rounding, because the stored second is never later than the clock
			// reading taken after the create returned.
			long after = System.currentTimeMillis();
			// The favourite is added before the read so that is_favorite comes back true in the
			// assertion below.
			assertTrue(new SpotDiggerRequest(app()).addUserFavoriteSpotByID(id));
			// The cast holds only if getSpotByID builds the same model kind that was created.
			SkatePark read = (SkatePark) new SpotDiggerRequest(app()).getSpotByID(id);

			// lights yes, entrance fee no, protection required, is_favorite a JSON boolean
			assertEquals(Arrays.asList(true, false, true, true),
					Arrays.asList(read.isLights(), read.isEntranceFee(), read.isProtection(), read.isFavorite()));
			assertEquals(Arrays.asList("Metal", "Wood"), read.getMaterial());
			assertEquals(Arrays.asList("Rails", "Mini Ramp"), read.getObstacles());
			// the edit form's option rows select the stored items again
			ArrayList<SpotInformationSection> form = read.getSpotEditSections(app());
			// Sections 3 and 4 of the edit form carry the material and obstacle options; their
			// first row's data is the selected list.
			assertEquals(Arrays.asList("Metal", "Wood"), form.get(3).getSectionRows().get(0).getRowData());
			assertEquals(Arrays.asList("Rails", "Mini Ramp"), form.get(4).getSectionRows().get(0).getRowData());
			// created_at is the creation's second (text that fails to parse gives the parse time instead)
			long created = read.getCreatedDate().getTime();
			assertTrue(before + " <= " + created + " <= " + after, created >= before && created <= after);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void asyncCallsDispatchTheBackendStatusOnceAfterTheWorkerAndDismissTheDialog() {
		MainActivity main = signIn();
		final String id = createSpot(new SkateStreet(), "Pier", 60.1702, 24.9390).getSpotID();

		// A 200 and a 404 both reach doInBackground on the worker and then onRequestFinish, so a
		// missing spot is reported to the caller rather than routed to an error handler.
		assertEquals(Arrays.asList("worker 200", "finish 200"), call(main, r -> r.getSpotByID(id), false));
		assertEquals(Arrays.asList("worker 404", "finish 404"), call(main, r -> r.getSpotByID("404404"), false));
		// The backend answers an empty reason with 422, which goes to onClientErrorCode422 in
		// place of onRequestFinish.
		assertEquals(Arrays.asList("worker 422", "client error 422"), call(main, r -> r.reportSpotWithID(id, ""), false));
		List<String> cancelled = call(main, r -> r.getSpotByID(id), true);
		// List.remove drops only one occurrence, so a second worker line would still fail the
		// assertion.
		cancelled.remove("worker 200"); // the worker may have finished before the cancel
		assertEquals("a cancelled call calls nothing on the UI thread", Collections.emptyList(), cancelled);

		signOut(main);
		// After sign-out the backend answers 401, and the listener hears onAuthenticationNeeded
		// instead of a finish.
		assertEquals(Arrays.asList("worker 401", "authentication needed"), call(main, r -> r.addUserFavoriteSpotByID(id), false));
	}

	@Test
	public void aCallThatFailsAfterOneThatSucceededOnTheSameRequestFails() {
		signIn();
		String id = createSpot(new SkateStreet(), "Pier", 60.1702, 24.9390).getSpotID();
		SpotDiggerRequest request = new SpotDiggerRequest(app());
		// The first success must not leave the request reporting success for the calls that
		// follow.
		assertTrue(request.addUserFavoriteSpotByID(id));
		assertFalse("an ID no URL can carry", request.removeUserFavoriteSpotByID(id + " "));
		// A success between the two failures shows that each call's result is its own.
		assertTrue(request.addUserFavoriteSpotByID(id));
		assertFalse("a report without a reason is not sent", request.reportSpotWithID(id, null));
	}

	/** Makes one call through SpotDiggerRequest's async mode with a LoadingDialog; returns what the listener heard. */
	private static List<String> call(Activity activity, Consumer<SpotDiggerRequest> act, boolean cancel) {
		Recorder recorder = new Recorder();
		LoadingDialog dialog = new LoadingDialog(activity);
		SpotDiggerRequest request = new SpotDiggerRequest(app());
		// Setting the async parameter switches the request to async mode, and the request shows
		// and dismisses the dialog it is given.
		request.setSpotDiggerAsyncParam(new SpotDiggerAsyncParam(activity, recorder, dialog));
		act.accept(request);
		// The dialog already shows when the call returns, before the main looper has run anything.
		assertTrue(dialog.isShowing());
		if (cancel) {
			// The cancel comes before any looper step, so no UI-thread callback has yet had a
			// chance to run.
			request.CancelRequest();
		}
		// Dismissal marks the end of the call; waitFor steps the main looper so the callbacks
		// posted to it run first.
		waitFor(() -> !dialog.isShowing());
		return recorder.calls;
	}

	private static class Recorder implements SpotDiggerRequestListener {
		/**
		 * Synchronized because doInBackground adds from the worker thread while the test thread
		 * reads the list.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		public void doInBackground(SpotDiggerRequestResult result) {
			// The thread tag lets the expected lists require that doInBackground runs off the main
			// thread.
			calls.add((Thread.currentThread() == Looper.getMainLooper().getThread() ? "main " : "worker ") + result.GetStatus());
		}

		public void onRequestFinish(SpotDiggerRequestResult result) {
			calls.add("finish " + result.GetStatus());
		}

		public void onAuthenticationNeeded(Activity activity) {
			calls.add("authentication needed");
		}

		public void onClientErrorCode422(Activity activity) {
			calls.add("client error 422");
		}

		/**
		 * Each handler records a distinct line, so a wrong route shows up as a mismatch in the
		 * compared list.
		 */
		public void onBackendErrorCode500(Activity activity) {
			calls.add("backend error 500");
		}

		public void onConnectionTimeout(Activity activity) {
			calls.add("timeout");
		}

		public void onNoInternetOrLocation(Activity activity) {
			calls.add("offline");
		}

		public void onClientUpdateNeeded(Activity activity) {
			calls.add("update needed");
		}
	}
}
