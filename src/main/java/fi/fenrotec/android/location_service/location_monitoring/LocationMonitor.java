package fi.fenrotec.android.location_service.location_monitoring;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import fi.fenrotec.android.location_service.tools.BestLocationComparator;

/**
 * Location update implementation that returns the best possible location that
 * we have available.
 */
public class LocationMonitor {
	
	/**
	 * TOP_THAT takes every update from every provider until a better fix arrives. ADAPTIVE then
	 * throttles updates to 5 s and 5 m.
	 */
	public enum MONITORING_MODE{
		NOT_MONITORING, TOP_THAT, ADAPTIVE;
	}
	
	private MONITORING_MODE monitoringMode = MONITORING_MODE.NOT_MONITORING;
	protected LocationUpdateHandler locationUpdateHandler;
	
	private LocationManager locationManager;
	private Location lastKnownLocation;
	
	public LocationMonitor(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * @return the current monitoring mode of this monitor
	 */
	public MONITORING_MODE getMonitoringMode() {
		return monitoringMode;
	}
	
	/**
	 * @return true if this monitor is actively trying to find the best fresh location for the user
	 */
	public boolean isMonitoring() {
		return monitoringMode != null && monitoringMode != MONITORING_MODE.NOT_MONITORING;
	}

	/**
	 * Start monitoring for location updates.
	 * 
	 * @return returns the best last known location possible.
	 */
	public Location startMonitoring(LocationUpdateHandler handler) {
		// The handler is replaced even while monitoring, so a second call redirects updates
		// without registering again.
		this.locationUpdateHandler = handler;
		// Cached. Providers are only queried while no location is known.
		this.lastKnownLocation = getLastKnownLocation();
		if(!isMonitoring()) {
			// Starts from the last known location, so only fixes that beat it are reported.
			topThatLocationListener = new TopThatLocationListener(lastKnownLocation){
				
				@Override
				public void locationTopped(Location topNotch, BestLocationComparator.LOCATION_QUALITY quality) {
					// The handler runs before the switch, so the topping fix is delivered before
					// adaptive updates begin.
					locationUpdateHandler.handle(topNotch, quality);
					
					// now that we have the best possible we can move to adaptive monitoring
					moveOnToAdaptiveMonitoring();
				}
			};
			// The mode must be TOP_THAT so that stopMonitoring removes this listener.
			monitoringMode = MONITORING_MODE.TOP_THAT;
			locationManager.addGpsStatusListener(gpsStatusListener);
			for(String provider : locationManager.getAllProviders()) {
				// A minimum time of 0 ms and distance of 0 m deliver every fix from every
				// provider, enabled or not.
				locationManager.requestLocationUpdates(provider, 0, 0.0f, topThatLocationListener);	
			}
		}
		return lastKnownLocation;
	}

	/**
	 * stopMonitoring resets the mode to NOT_MONITORING, so ADAPTIVE must be set after it.
	 */
	protected void moveOnToAdaptiveMonitoring() {
		// first stop top that monitoring
		stopMonitoring();
		// then start adaptive monitoring;
		monitoringMode = MONITORING_MODE.ADAPTIVE;
		adaptiveLocationListener = new AdaptiveLocationListener() {
			@Override
			public void newLocationAvailable(Location location, BestLocationComparator.LOCATION_QUALITY newQuality) {
				locationUpdateHandler.handle(location, newQuality);
			}
		};
		for(String provider : locationManager.getAllProviders()) {
			// Updates come at most every 5000 ms and only after a move of 5 m.
			locationManager.requestLocationUpdates(provider, 5000, 5.0f, adaptiveLocationListener);	
		}
		
	}

	private TopThatLocationListener topThatLocationListener;
	private AdaptiveLocationListener adaptiveLocationListener;
	
	/**
	 * GPS status listener that ignores all events.
	 */
	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		
		public void onGpsStatusChanged(int event) {
			
		}
	};


	/**
	 * Stop location monitoring
	 */
	public void stopMonitoring() {
		// Does nothing when idle, so repeated calls have no effect. Also removes the GPS status
		// listener added in startMonitoring.
		if(monitoringMode !=MONITORING_MODE.NOT_MONITORING){
			locationManager.removeGpsStatusListener(gpsStatusListener);
			if(monitoringMode ==MONITORING_MODE.TOP_THAT){
				locationManager.removeUpdates(topThatLocationListener);
			}
			if(monitoringMode ==MONITORING_MODE.ADAPTIVE){
				locationManager.removeUpdates(adaptiveLocationListener);
			}
			monitoringMode = MONITORING_MODE.NOT_MONITORING;
		}
		
	}

	/**
	 * Receives location updates from the monitor.
	 */
	public interface LocationUpdateHandler {
		/**
		 * @param improvedLocation the better location that was received
		 * @param quality the quality of the received location
		 */
		void handle(Location improvedLocation, BestLocationComparator.LOCATION_QUALITY quality);
	}
	

	/**
	 * @return the current location of the user, if not yet known NULL
	 */
	public Location getLastKnownLocation() {
		// Null means no provider had a fix. The next call asks the providers again.
		if(lastKnownLocation == null) {
			lastKnownLocation = BestLocationComparator.getBestPossibleLasKnownLocation(locationManager);
		}
		return lastKnownLocation;
	}
}
