/*
 * doInBackground receives the same result object that onRequestFinish later gets, so work done on
 * it in the background is visible in the UI callback. A call reaches at most one UI-thread
 * callback.
 */
package iwa.mobile.android.spotdigger.apis;

import android.app.Activity;

/**
 * Callbacks of one SpotDiggerAsyncBackendCall. doInBackground runs on the worker thread, so it may
 * make blocking requests; it runs before the one UI-thread callback that follows. The callbacks
 * that take an Activity get the one from the SpotDiggerAsyncParam.
 */
public interface SpotDiggerRequestListener {
    /**
     * Every status that has no callback of its own, failed requests included (status 0).
     */
    void onRequestFinish(SpotDiggerRequestResult result);
    /**
     * Skipped for a cancelled call, and so never called on the offline path.
     */
    void doInBackground(SpotDiggerRequestResult result);
    /** Status 401. */
    void onAuthenticationNeeded(Activity activity);
    /**
     * A socket or connect timeout; no result is passed on.
     */
    void onConnectionTimeout(Activity activity);
    /** No network: nothing was sent. */
    void onNoInternetOrLocation(Activity activity);
    /** No status is mapped to this one yet. */
    void onClientUpdateNeeded(Activity activity);
    /** Status 500. */
    void onBackendErrorCode500(Activity activity);
    /** Status 422. */
    void onClientErrorCode422(Activity activity);
}
