/*
 * Calls the subclass's shutdown once, maxIdleTime milliseconds after start, on the Timer's
 * background thread, unless cancel comes first. restart cancels and then schedules again. All
 * three methods synchronize on the instance around the shared timer field.
 */
package fi.fenrotec.android.location_service.tools;

import java.util.Timer;
import java.util.TimerTask;

/** Timer that runs shutdown after a given maxIdleTime unless it is cancelled first. */
public abstract class ShutdownTimer {
	
	private long maxIdleTime;
	public ShutdownTimer(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}
	
	private Timer timer = null;
	
	public abstract void shutdown();
	
	public synchronized void start() {
		// The field stays set after shutdown has fired, so a later start throws until cancel or
		// restart clears it.
		if(timer != null) {
			throw new IllegalStateException("The timer was already set. In case you want to restart the timer if it exists please be explicit and use restart() instead of start().");
		}
		timer = new Timer();
		TimerTask timerTask = new TimerTask() { @Override public void run(){ shutdown();}};
		timer.schedule(timerTask, maxIdleTime);
	}
	
	public synchronized void cancel() {
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	public synchronized void restart() {
		cancel();
		start();
	}
}
