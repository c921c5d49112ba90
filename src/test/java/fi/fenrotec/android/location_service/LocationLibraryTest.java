/*
 * Robolectric tests of the location library. LocationMonitor is fed simulated GPS fixes through
 * the shadow LocationManager, BestLocationComparator is checked on two fixes in both orders, and
 * GoogleServicesLocationProvider is checked for connecting, returning the fed fix and running
 * ready callbacks. After each simulated fix the main looper is idled, so queued deliveries reach
 * the code under test before the assertions.
 */
package fi.fenrotec.android.location_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import fi.fenrotec.android.location_service.location_monitoring.LocationMonitor;
import fi.fenrotec.android.location_service.location_monitoring.LocationMonitor.MONITORING_MODE;
import fi.fenrotec.android.location_service.tools.BestLocationComparator;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = LocationLibraryTest.GpsStatusShadow.class)
public class LocationLibraryTest {

	/** A device keeps GpsStatus listeners for this app's old target SDK; Robolectric's SDK 35 refuses them. */
	@Implements(LocationManager.class)
	public static class GpsStatusShadow extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Accepting the listener without storing it lets the monitor register for GPS status;
			// no status events are ever sent.
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/**
	 * Builds a fix with the given provider, position, accuracy in metres and wall-clock time, and
	 * also stamps its elapsed realtime with the current nanoTime.
	 */
	static Location fix(String provider, double lat, double lon, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(System.nanoTime());
		return l;
	}

	@Test
	public void monitorReportsTheBestFixThenAdaptiveUpdatesUntilStopped() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationMonitor monitor = new LocationMonitor(context);
		final List<Location> reported = new ArrayList<Location>();
		monitor.startMonitoring(new LocationMonitor.LocationUpdateHandler() {
			public void handle(Location improvedLocation, BestLocationComparator.LOCATION_QUALITY quality) {
				reported.add(improvedLocation);
			}
		});
		// Starting puts the monitor in TOP_THAT mode before any fix has arrived.
		assertEquals(MONITORING_MODE.TOP_THAT, monitor.getMonitoringMode());

		long now = System.currentTimeMillis();
		Location first = fix(LocationManager.GPS_PROVIDER, 60.1699, 24.9384, 8f, now);
		shadowOf(manager).simulateLocation(first);
		// Idling the main looper delivers the simulated fix to the monitor, and from there to the
		// handler, before the checks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(first), reported);
		// The first fix is reported unchanged, and the mode then drops to ADAPTIVE.
		assertEquals(MONITORING_MODE.ADAPTIVE, monitor.getMonitoringMode());

		// A later, less accurate fix a minute on and about a kilometre north is still reported, as
		// the last entry's latitude shows.
		Location moved = fix(LocationManager.GPS_PROVIDER, 60.1799, 24.9484, 20f, now + 60000);
		shadowOf(manager).simulateLocation(moved);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(moved.getLatitude(), reported.get(reported.size() - 1).getLatitude(), 0);

		monitor.stopMonitoring();
		int count = reported.size();
		// A sharper fix after stopMonitoring must not reach the handler, so the count stays as it
		// was.
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.2, 25.0, 5f, now + 120000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MONITORING_MODE.NOT_MONITORING, monitor.getMonitoringMode());
		assertEquals(count, reported.size());
	}

	@Test
	public void theBetterFixWinsWhateverTheOrder() {
		long now = System.currentTimeMillis();
		Location coarseOld = fix(LocationManager.NETWORK_PROVIDER, 60.0, 24.0, 300f, now - 60000);
		Location sharpNew = fix(LocationManager.GPS_PROVIDER, 60.0, 24.0, 5f, now);
		// The comparator takes the current time, against which the network fix is a minute old.
		BestLocationComparator comparator = new BestLocationComparator(now);
		assertEquals(-Integer.signum(comparator.compare(sharpNew, coarseOld)),
				Integer.signum(comparator.compare(coarseOld, sharpNew)));
		for (List<Location> order : Arrays.asList(Arrays.asList(coarseOld, sharpNew), Arrays.asList(sharpNew, coarseOld))) {
			List<Location> sorted = new ArrayList<Location>(order);
			BestLocationComparator.sortByQuality(sorted);
			// Both starting orders end with the 5 m GPS fix last, so sortByQuality puts the better
			// fix at the end.
			assertSame(sharpNew, sorted.get(1));
		}
	}

	@Test
	public void providerConnectsGivesTheFedFixAndRunsWhenReady() {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Clearing the two static fields makes create start from nothing rather than reuse a
		// provider from an earlier test.
		GoogleServicesLocationProvider.instance = null;
		GoogleServicesLocationProvider.readyReturn = null;
		final List<String> ran = new ArrayList<String>();
		GoogleServicesLocationProvider.create(context);
		GoogleServicesLocationProvider.returnWhenReady(new Runnable() {
			public void run() {
				ran.add("on the next fix");
			}
		});
		// After the looper runs, the client is connected but no fix exists yet, so the ready
		// callback is still waiting.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GoogleServicesLocationProvider.instance.mLocationClient.isConnected());
		assertEquals(new ArrayList<String>(), ran);

		Location fed = fix(LocationManager.GPS_PROVIDER, 60.1699, 24.9384, 8f, System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fed);
		shadowOf(Looper.getMainLooper()).idle();
		// The first fix runs the waiting callback and becomes what getLocation returns.
		assertEquals(Arrays.asList("on the next fix"), ran);
		Location got = GoogleServicesLocationProvider.getLocation();
		assertEquals(fed.getLatitude(), got.getLatitude(), 0);
		assertEquals(fed.getLongitude(), got.getLongitude(), 0);

		GoogleServicesLocationProvider.returnWhenReady(new Runnable() {
			public void run() {
				ran.add("at once");
			}
		});
		// Once a fix is known, returnWhenReady runs its callback at once, without the looper being
		// idled.
		assertEquals(Arrays.asList("on the next fix", "at once"), ran);
	}
}
