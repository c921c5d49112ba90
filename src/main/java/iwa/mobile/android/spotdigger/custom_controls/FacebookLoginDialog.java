/*
 * Shows a titleless dialog with the Facebook login button and a "no thanks" button. initializeData
 * supplies the activity and handler that onCreate hands to the button. While the dialog is on
 * screen, its auth listener waits for SessionEvents to report a login, which dismisses the dialog
 * and tells the listener. Back or "no thanks" cancel it instead, and the cancel listener passes
 * that on.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.facebook.LoginButton;
import iwa.mobile.android.spotdigger.facebook.SessionEvents;

/**
 * Asks the user to log in with Facebook before an action that needs it. The dialog closes itself
 * once its login button reports a successful login, or when the user declines.
 */
public class FacebookLoginDialog extends Dialog {

	private Activity activity;
	private Handler handler;
	private FacebookLoginDialogEventListener listener = null;

	/**
	 * SessionEvents keeps one list for the whole app, so this listener reacts to a login fired
	 * from any screen, not only from this dialog's button.
	 */
	private SessionEvents.AuthListener authListener = new SessionEvents.AuthListener() {
		public void onAuthSucceed() {
			dismiss();
			if (listener != null)
				listener.onFacebookLoginSucceed();
		}

		public void onAuthFail(String error) {
			// The dialog stays open so the user can try again or decline.
		}
	};

	public FacebookLoginDialog(Activity activity) {
		super(activity);
	}

	/**
	 * Must be called before the first show: the login button is initialised with this activity
	 * and handler.
	 */
	public void initializeData(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * A null listener is allowed; the dialog then just closes.
	 */
	public void setFacebookLoginDialogEventListener(FacebookLoginDialogEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is set, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebooklogindialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		initializeComponent();
	}

	private void initializeComponent() {
		LoginButton loginButton = (LoginButton) findViewById(R.id.btnFBLogin);
		// The button gets the Facebook object from FBUtility.initFacebookIfNecessary, which is
		// passed the application context. It also gets the permissions list, alongside the
		// activity and handler from initializeData.
		loginButton.init(activity, handler, FBUtility.initFacebookIfNecessary(activity.getApplicationContext()).facebook,
				FBUtility.PERMISSSIONS);

		// Back and "no thanks" both cancel the dialog, which tells the listener. A successful
		// login dismisses it instead, so onUserCancel is not called then.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onUserCancel();
			}
		});

		Button btnNoThanks = (Button) findViewById(R.id.btnNoThank);
		btnNoThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Listens for a login only while the dialog is showing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SessionEvents.addAuthListener(activity, authListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the listener in onStop keeps a closed dialog from dismissing itself or calling
		// its listener again when a later login is fired.
		SessionEvents.removeAuthListener(activity, authListener);
	}
}
