/*
 * Static event hub for Facebook session changes. Screens and buttons register listeners with the
 * add methods, and code that completes a login or logout calls the matching on method, which calls
 * every registered listener in turn. Auth and logout listeners live in separate lists, so an
 * object that needs both must be added to each.
 */
package iwa.mobile.android.spotdigger.facebook;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered listeners about Facebook login and logout. Listeners are kept in one list for
 * the whole app; the activity arguments name the screen the event comes from or the listener
 * belongs to (it may be null) and do not filter. Listeners are called on the thread that fires the
 * event: LoginButton fires the logout pair from a worker thread. A listener may remove itself while
 * it is being called.
 */
public class SessionEvents {

	/**
	 * Loops over a CopyOnWriteArrayList run over a snapshot: a listener added or removed during a
	 * fire is not seen by that loop, and add and remove may come from any thread.
	 */
	private static List<AuthListener> mAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static List<LogoutListener> mLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener(Activity activity, AuthListener listener) {
		// Nothing prevents duplicates: a listener added twice is called twice per event, and one
		// remove takes out one copy.
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(Activity activity, AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(Activity activity, LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(Activity activity, LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess(Activity activity) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(Activity activity, String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin(Activity activity) {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish(Activity activity) {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public static interface AuthListener {

		/**
		 * Called after the backend login succeeded and its token is stored.
		 */
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {

		public void onLogoutBegin();

		/**
		 * Called after the backend token and user id are removed.
		 */
		public void onLogoutFinish();
	}
}
