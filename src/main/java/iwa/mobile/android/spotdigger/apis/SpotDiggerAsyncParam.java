/*
 * Holder whose fields are set only in the constructor; SpotDiggerAsyncBackendCall's constructor
 * reads all three and keeps its own references.
 */
package iwa.mobile.android.spotdigger.apis;

import android.app.Activity;

import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;

/**
 * What SpotDiggerRequest needs to run its calls asynchronously: the activity handed to the
 * listener's callbacks, the listener, and an optional dialog (null for none) that the call shows
 * while it runs and dismisses when it ends.
 */
public class SpotDiggerAsyncParam {

    /**
     * Also serves as the Context for the connectivity check made before anything is sent.
     */
    private Activity activity;
    private SpotDiggerRequestListener listener;
    private LoadingDialog dialog;

    public SpotDiggerAsyncParam(Activity activity, SpotDiggerRequestListener listener, LoadingDialog dialog) {
        this.activity = activity;
        this.listener = listener;
        this.dialog = dialog;
    }

    public Activity getActivity() {
        return activity;
    }

    public SpotDiggerRequestListener getListener() {
        return listener;
    }

    public LoadingDialog getDialog() {
        return dialog;
    }
}
