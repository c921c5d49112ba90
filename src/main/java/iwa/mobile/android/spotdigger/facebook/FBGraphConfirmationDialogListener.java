package iwa.mobile.android.spotdigger.facebook;

/**
 * Yes/No callbacks for FBGraph's confirmation alert, run on the main thread.
 */
interface FBGraphConfirmationDialogListener {
	void onUserAgree();
	void onUserCancel();
}
