/*
 * A TextView that acts as a Facebook login/logout toggle. init must be called before anything
 * else, since it supplies the Facebook client, handler and activity the other methods use. A click
 * while logged out opens Facebook's auth dialog. On success, loginDidSucceed trades the Facebook
 * token for a server token, saves it and the user ID in preferences, and marks the button logged
 * in. A click while logged in starts a logout thread that clears those preferences and fires
 * SessionEvents. The listener registered in init then resets the button through the handler.
 */
package iwa.mobile.android.spotdigger.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a button that the user can click to initiate a login.
 */
public class LoginButton extends TextView {

	private Facebook mFb;
	/**
	 * Used to post the auth dialog and the post-logout UI refresh onto the handler's thread.
	 */
	private Handler mHandler;
	private Activity mActivity;
	private String[] mPermissions;
	private SessionListener mSessionListener = new SessionListener();
	private LoadingDialog mSpinner;
	private Drawable mLoginImage;
	private Drawable mLogoutImage;
	/**
	 * Decides what a click does. recheckButtonState sets it from the local Facebook session, and
	 * loginDidSucceed sets it to true after the server login.
	 */
	private boolean mIsLogIn = false;
	private boolean isShowLogoutSpinner = true;
	/**
	 * Shown while logged out and hidden while logged in; may be null.
	 */
	private TextView guestText = null;

	public LoginButton(Context context) {
		super(context);
		initializeData();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeData();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeData();
	}
	
	public void setGuestText(TextView gt) {
		guestText = gt;
	}
	
	public void setShowLogoutSpinner(boolean isShow) {
		this.isShowLogoutSpinner = isShow;
	}

	/**
	 * Set an alternate login image.
	 */
	public void setLoginImage(Drawable loginImage) {
		mLoginImage = loginImage;
	}

	/**
	 * Set an alternate logout image.
	 */
	public void setLogoutImage(Drawable logoutImage) {
		mLogoutImage = logoutImage;
	}

	/**
	 * Initialize the default login and logout images.
	 */
	private void initializeData() {
		mLoginImage = getResources().getDrawable(R.drawable.fb_login_button);
		mLogoutImage = getResources().getDrawable(R.drawable.fb_logout_button);
	}

	/**
	 * Initialize the login button. Function must be called during initialization
	 * of view to maintain session state.
	 */
	public void init(Activity activity, Handler handler, Facebook fb) {
		// Asks for no extra permissions.
		init(activity, handler, fb, new String[] {});
	}

	/* Initialize button with permissions */
	public void init(Activity activity, Handler handler, Facebook fb, String[] permissions) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		mHandler = handler;

		this.setBackgroundResource(R.color.share_blue);
		this.setText("Log in with Facebook");
		this.setTextColor(Color.WHITE);
		this.setGravity(Gravity.CENTER);
		
		// Needs mFb, so fb must not be null.
		recheckButtonState();
		
		drawableStateChanged();

		// Set up the auth listener to monitor login state
		SessionEvents.addAuthListener(mActivity, mSessionListener);
		SessionEvents.addLogoutListener(mActivity, mSessionListener);
		
		// Set onclick listener for login button
		this.setOnClickListener(new ButtonOnClickListener());
	}

	/**
	 * Check login state, and update the button accordingly.
	 * This method will not add a listener
	 */
	public void recheckButtonState() {
		// Only the Facebook session is checked, not the server token saved in preferences.
		mIsLogIn = mFb.isSessionValid();
		setButtonImageByState();
	}

	/**
	 * Update the button text based on state of mIsLogIn
	 */
	private void setButtonImageByState() {
		if (mIsLogIn) {
			// This branch changes only the text; color and gravity keep the values init set.
			this.setText("Logout");
			if (this.guestText != null) {
				this.guestText.setVisibility(View.INVISIBLE);
			}
		} else {
			this.setText("Log in with Facebook");
			this.setTextColor(Color.WHITE);
			this.setGravity(Gravity.CENTER);
			if (this.guestText != null) {
				this.guestText.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Enable Facebook login for SpotDigger server.
	 */
	private void loginDidSucceed() {
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
			public void onRequestFinish(SpotDiggerRequestResult result) {
				// Only status 200 counts as success. Any other status runs doLogout(false), so a
				// Facebook login the server rejects is undone.
				if (result.GetStatus() == 200) {
					try {
						// Save ID and Auth token.
						FlurryAgent.logEvent("Facebook logins");
						// The reply must hold auth_token and id. A missing key throws
						// JSONException, and the button stays logged out without onLoginSuccess.
						JSONObject object = new JSONObject(result.GetData());
						SharedPreferences.Editor editor = mActivity.getApplicationContext()
								.getSharedPreferences(FBUtility.FB_AUTH_SESSION, Context.MODE_PRIVATE)
								.edit();
						// FBUtility.getFacebookAuthToken reads this value, and FBGraph sends it as
						// access_token.
						editor.putString(FBUtility.FB_AUTH_TOKEN, object.getString("auth_token"));
						editor.putString(FBUtility.FB_USER_ID, object.getString("id"));
						editor.commit();
						
						// Set the display and notify Facebook session save.
						SessionStore.save(mFb, mActivity.getApplicationContext());
						mIsLogIn = true;
						setButtonImageByState();
						SessionEvents.onLoginSuccess(mActivity);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					doLogout(false);
				}
			}

			public void doInBackground(SpotDiggerRequestResult result) {
			}

			public void onConnectionTimeout(Activity activity) {
				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
			}
			
			public void onClientUpdateNeeded(Activity activity) {
				SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
			}
			
			public void onAuthenticationNeeded(Activity activity) {
			}
			
			public void onNoInternetOrLocation(Activity activity){
			}
			
			public void onBackendErrorCode500(Activity activity) {
				Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onClientErrorCode422(Activity activity) {
				Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
			}
		};
		
		// A non-cancelable wait dialog shown by the request machinery while the server login runs.
		LoadingDialog dialog = new LoadingDialog(this.mActivity);
		dialog.setMessage(getResources().getString(R.string.progress_wait_string));
		dialog.setCancelable(false);
		
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this.mActivity, requestListener, dialog);
		SpotDiggerRequest request = new SpotDiggerRequest(this.getContext());
		request.setSpotDiggerAsyncParam(asyncParam);
		// Sends the Facebook access token the auth dialog just produced.
		request.loginWithFacebookAccessToken(this.mFb.getAccessToken());
	}

	/**
	 * Invalidate the current user session with the Facebook Platform.
	 */
	private void doLogout(final boolean isShowLoading) {
		// The logout spinner is disabled.
		if (false) {
			mSpinner = new LoadingDialog(this.getContext());
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage("Loading...");
			mSpinner.show();
		} else {
			mSpinner = null;
		}

		// Logout runs on a worker thread. The SessionEvents below fire from that thread, which is
		// why SessionListener posts its UI work to mHandler.
		final Thread t = new Thread() {
			public void run() {
				try {
					SessionEvents.onLogoutBegin(mActivity);
					try {
						// Errors from the Facebook logout are ignored so the stored server token
						// and user ID are still removed.
						mFb.logout(mActivity.getApplicationContext());
					} catch (Exception e) {
					}
					// Clear authentication token.
					SharedPreferences.Editor editor = mActivity.getApplicationContext()
							.getSharedPreferences(FBUtility.FB_AUTH_SESSION, Context.MODE_PRIVATE)
							.edit();
					editor.remove(FBUtility.FB_AUTH_TOKEN);
					editor.remove(FBUtility.FB_USER_ID);
					editor.commit();
					
					// Listeners are told only after the preferences are committed.
					SessionEvents.onLogoutFinish(mActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Make sure the auth listeners are detached.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearAllListener();
	}

	/**
	 * Public so a caller can detach the listeners before the view leaves the window.
	 */
	public void clearAllListener() {
		SessionEvents.removeAuthListener(mActivity, mSessionListener);
		SessionEvents.removeLogoutListener(mActivity, mSessionListener);
	}

	/**
	 * Listen for button clicks and related events.
	 */
	private final class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (mIsLogIn) {
				doLogout(isShowLogoutSpinner);
			} else if (!mIsLogIn) {
				// FORCE_DIALOG_AUTH makes the login happen in Facebook's dialog; the result comes
				// back to LoginDialogListener.
				mHandler.post(new Runnable() {
					public void run() {
						mFb.authorize(mActivity, mPermissions, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
					}
				});
			}
		}
	}

	/**
	 * The Callback for notifying the application when authorization
	 * succeeds or fails.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Facebook has authorized, but the button stays logged out until the server accepts
			// the token.
			loginDidSucceed();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(mActivity, error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(mActivity, error.getMessage());
		}

		public void onCancel() {
			// A cancelled dialog is reported as a login error with a fixed message.
			SessionEvents.onLoginError(mActivity, "Action Canceled");
		}
	}

	/**
	 * Handle events for login and logout
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			// Do nothing.
		}

		public void onAuthFail(String error) {
			// Do nothing.
		}

		public void onLogoutBegin() {
			// Do nothing.
		}

		public void onLogoutFinish() {
			// Called from the logout thread, so the view update is posted to the handler.
			mHandler.post(new Runnable() {
				public void run() {
					// Removes the session SessionStore.save wrote at login, then updates the
					// button from the Facebook session.
					SessionStore.clear(mActivity.getApplicationContext());
					recheckButtonState();
				}
			});
		}
	}
}
