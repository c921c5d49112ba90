package iwa.mobile.android.spotdigger.custom_controls;

/**
 * Told how a FacebookLoginDialog ended: exactly one of the two is called per dialog.
 */
public interface FacebookLoginDialogEventListener {

	/**
	 * The user closed the dialog with "no thanks" or Back.
	 */
	public void onUserCancel();

	/**
	 * The login finished and the backend token is stored.
	 */
	public void onFacebookLoginSucceed();
}
