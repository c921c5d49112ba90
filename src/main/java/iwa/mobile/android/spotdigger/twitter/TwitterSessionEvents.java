/*
 * Static event hub for Twitter session changes, built like the Facebook one. Listeners register
 * through the add methods, and the on methods call each registered listener in order. Auth and
 * logout listeners sit in separate lists.
 */
package iwa.mobile.android.spotdigger.twitter;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered listeners about Twitter login and logout. Listeners are kept in one list for
 * the whole app; the activity arguments name the screen the event comes from or the listener
 * belongs to (it may be null) and do not filter. Listeners are called on the thread that fires the
 * event, and a listener may remove itself while it is being called.
 */
public class TwitterSessionEvents {

	/**
	 * Copy-on-write lists: each fire walks a snapshot, so listeners added or removed mid-fire are
	 * not seen by that pass, and registering from other threads needs no lock.
	 */
	private static List<TwitterAuthListener> mAuthListeners = new CopyOnWriteArrayList<TwitterAuthListener>();
	private static List<TwitterLogoutListener> mLogoutListeners = new CopyOnWriteArrayList<TwitterLogoutListener>();

	public static void addAuthListener(Activity activity, TwitterAuthListener listener) {
		// Duplicates are kept: adding the same listener twice makes it run twice per event until
		// it has been removed twice.
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(Activity activity, TwitterAuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(Activity activity, TwitterLogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(Activity activity, TwitterLogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess(Activity activity) {
		for (TwitterAuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLogoutBegin(Activity activity) {
		for (TwitterLogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish(Activity activity) {
		for (TwitterLogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public static interface TwitterAuthListener {

		/**
		 * Called after the backend login succeeded and its token is stored.
		 */
		public void onAuthSucceed();

		/**
		 * Nothing fires this yet; TwitterLoginButton ignores it.
		 */
		public void onAuthFail(String error);
	}

	public static interface TwitterLogoutListener {

		public void onLogoutBegin();

		/**
		 * Called after the backend token and user id are removed.
		 */
		public void onLogoutFinish();
	}
}
