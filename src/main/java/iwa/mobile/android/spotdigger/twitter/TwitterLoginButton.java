/*
 * Image button that toggles a Twitter sign-in. When signed out, a click shows a web login dialog
 * and fetches an OAuth request token on a background thread; the dialog's callback trades the
 * verifier for an access token, which is then sent to the SpotDigger backend. A 200 reply stores
 * the backend auth token and user id, saves the Twitter token, switches the image and fires the
 * login event. A click while signed in, or a backend failure, drops the shared client and the
 * stored backend credentials, and SessionListener's logout-finish callback clears the saved
 * Twitter token and resets the image. init must run before the button is clicked, since clicks and
 * callbacks use the activity and handler it stores.
 */
package iwa.mobile.android.spotdigger.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.TwitterLoginDialog;
import iwa.mobile.android.spotdigger.custom_controls.TwitterLoginDialogEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginButton extends ImageButton {
	/**
	 * Registered for auth and logout events in init and removed on detach; only its logout-finish
	 * callback does any work.
	 */
	private SessionListener mSessionListener = new SessionListener();
	private Activity mActivity;

	/**
	 * True while a Twitter access token is held; it picks both the shown image and what a click
	 * does.
	 */
	private boolean mIsLogIn = false;
	/**
	 * Controls the loading dialog only for click-started logouts; logouts after backend failures
	 * pass false and never show one.
	 */
	private boolean isShowLogoutSpinner = true;
	private Drawable mLoginImage;
	private Drawable mLogoutImage;

	private Handler mHandler;
	/**
	 * Set by doLogIn on a background thread and read by processIntentResult to exchange the
	 * verifier for an access token.
	 */
	private RequestToken requestToken;
	/**
	 * Logout loading dialog hidden when logout finishes; null when no spinner was requested, so
	 * there is nothing to hide.
	 */
	private LoadingDialog mSpinner;
	/**
	 * Built once per button and reused for every login attempt.
	 */
	private TwitterLoginDialog loginDialog;

	public TwitterLoginButton(Context context) {
		super(context);
		initializeData();
	}

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeData();
	}

	public TwitterLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeData();
	}

	public void setShowLogoutSpinner(boolean isShow)
	{
		this.isShowLogoutSpinner = isShow;
	}
	public void setLoginImage(Drawable loginImage){
		mLoginImage = loginImage;
	}
	public void setLogoutImage(Drawable logoutImage){
		mLogoutImage = logoutImage;
	}
	/**
	 * Sets the default images and wires the login dialog so the redirect URI it reports reaches
	 * processIntentResult.
	 */
	private void initializeData() {
		mLoginImage = getResources().getDrawable(R.drawable.fb_login_button);
		mLogoutImage = getResources().getDrawable(R.drawable.fb_logout_button);

		loginDialog = new TwitterLoginDialog(getContext(), android.R.style.Theme);
		loginDialog.setLoginListener(new TwitterLoginDialogEventListener() {
			@Override
			public void onAuthenticationFinish(Uri uri) {
				processIntentResult(uri);
			}
		});
	}

	/**
	 * Stores the activity and handler, derives the login state from whether the shared client
	 * holds a token, registers for session events and attaches the click handler.
	 */
	public void init(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		mIsLogIn = TwitterUtility.initTwitterIfNecessary(mActivity).twitterAccessToken != null;

		setBackgroundColor(Color.TRANSPARENT);
		drawableStateChanged();

		TwitterSessionEvents.addAuthListener(mActivity, mSessionListener);
		TwitterSessionEvents.addLogoutListener(mActivity, mSessionListener);

		setOnClickListener(new ButtonOnClickListener());

		setButtonImageByState();
	}

	/**
	 * Rereads login state from the shared client; if clearAllData dropped it,
	 * initTwitterIfNecessary rebuilds it from the saved token.
	 */
	public void recheckButtonState() {
		mIsLogIn = TwitterUtility.initTwitterIfNecessary(mActivity.getApplicationContext()).twitterAccessToken != null;
		setButtonImageByState();
	}

	private void setButtonImageByState() {
		if (mIsLogIn)
			setImageDrawable(mLogoutImage);
		else
			setImageDrawable(mLoginImage);
	}

	/**
	 * Fetching the request token is a network call, so it runs in an AsyncTask; the shared client
	 * is cleared first so a newly built one is used.
	 */
	private void doLogIn() {
		AsyncTask<Void, Void, Void> loginAsync = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					TwitterUtility.clearAllData();
					Twitter twitter = TwitterUtility.initTwitterIfNecessary(
							mActivity.getApplicationContext()).twitter;
					requestToken = twitter.getOAuthRequestToken("twittercallback:///myapp");
					String authUrl = requestToken.getAuthenticationURL();
					loginDialog.navigateTo(authUrl);
				} catch (TwitterException e) {
					e.printStackTrace();
					// On failure the dialog, already shown by the click handler, is cleared and
					// closed.
					loginDialog.stopAndClear();
					loginDialog.dismiss();
				}
				return null;
			}
		};
		loginAsync.execute();
	}

	/**
	 * Reads oauth_verifier from the redirect URI and exchanges it, with the stored request token,
	 * for an access token. A null token leads to a silent logout; a TwitterException is only
	 * printed, leaving the button signed out.
	 */
	private void processIntentResult(Uri uri) {
		try {
			loginDialog.stopAndClear();
			Twitter twitter = TwitterUtility.initTwitterIfNecessary(mActivity.getApplicationContext()).twitter;
			String verifier = uri.getQueryParameter("oauth_verifier");

			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
			if (accessToken != null) {
				// Stored on the shared data as well, so later initTwitterIfNecessary calls see the
				// login.
				TwitterUtility.initTwitterIfNecessary(mActivity.getApplicationContext()).twitterAccessToken = accessToken;
				twitter.setOAuthAccessToken(accessToken);
				loginDidSucceed(accessToken);
			} else {
				doLogout(false);
			}
		} catch (TwitterException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the Twitter token to the SpotDigger backend behind a non-cancelable wait dialog; only
	 * a 200 reply completes the login.
	 */
	private void loginDidSucceed(final AccessToken accessToken) {
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
			@Override
			public void onRequestFinish(SpotDiggerRequestResult result) {
				if (result.GetStatus() == 200) {
					try {
						FlurryAgent.logEvent("Twitter logins");
						
						JSONObject resultJson = new JSONObject(result.GetData());

						SharedPreferences.Editor editor = mActivity.getApplicationContext()
								.getSharedPreferences(TwitterUtility.TWITTER_AUTH_SESSION,
										Context.MODE_PRIVATE).edit();
						// If auth_token or id is missing, the JSONException skips the commit and
						// everything after it, so mIsLogIn stays false.
						editor.putString(TwitterUtility.TWITTER_AUTH_TOKEN,
								resultJson.getString("auth_token"));
						editor.putString(TwitterUtility.TWITTER_USER_ID,
								resultJson.getString("id"));
						editor.commit();

						// Saved only after the backend accepted the login, so a later
						// initTwitterIfNecessary restores it.
						TwitterSessionStore.save(accessToken, mActivity.getApplicationContext());
						mIsLogIn = true;
						setButtonImageByState();
						TwitterSessionEvents.onLoginSuccess(mActivity);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any non-200 status undoes the partial login through a logout without a
					// spinner.
					doLogout(false);
				}
			}

			@Override
			public void doInBackground(SpotDiggerRequestResult result) {
			}

			@Override
			public void onAuthenticationNeeded(Activity activity) {
				doLogout(false);
			}

			@Override
			public void onConnectionTimeout(Activity activity) {
				Toast.makeText(activity,
						activity.getString(R.string.connection_timeout_warning),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNoInternetOrLocation(Activity activity) {
			}

			@Override
			public void onClientUpdateNeeded(Activity activity) {
				SpotDiggerApplication
						.showErrorToast(
								activity,
								activity.getString(R.string.client_version_error_message),
								5000);
			}

			@Override
			public void onBackendErrorCode500(Activity activity) {
				Toast.makeText(activity,
						activity.getString(R.string.network_error_500),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onClientErrorCode422(Activity activity) {
				Toast.makeText(activity,
						activity.getString(R.string.client_error_422),
						Toast.LENGTH_LONG).show();
			}
		};

		LoadingDialog dialog = SpotDiggerApplication
				.getLoadingDialog(mActivity);
		dialog.setMessage(getResources().getString(
				R.string.progress_wait_string));
		dialog.setCancelable(false);

		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(mActivity,
				requestListener, dialog);
		SpotDiggerRequest request = new SpotDiggerRequest(getContext());
		request.setSpotDiggerAsyncParam(asyncParam);
		request.loginWithTwitterAccessToken(accessToken.getToken());
	}

	/**
	 * Announces logout begin, drops the shared client, removes the backend auth token and user id,
	 * then announces logout finish; SessionListener then clears the saved Twitter token and resets
	 * the image.
	 */
	private void doLogout(boolean isShowLoading) {
		if (isShowLoading) {
			mSpinner = SpotDiggerApplication.getLoadingDialog(getContext());
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage("Loading...");
			mSpinner.show();
		} else {
			// Nulled so a spinner left from an earlier logout is not hidden by this one's finish
			// callback.
			mSpinner = null;
		}
		TwitterSessionEvents.onLogoutBegin(mActivity);
		TwitterUtility.clearAllData();

		// clear twitter token
		SharedPreferences.Editor editor = mActivity
				.getApplicationContext()
				.getSharedPreferences(TwitterUtility.TWITTER_AUTH_SESSION,
						Context.MODE_PRIVATE).edit();
		editor.remove(TwitterUtility.TWITTER_AUTH_TOKEN);
		editor.remove(TwitterUtility.TWITTER_USER_ID);
		editor.commit();

		TwitterSessionEvents.onLogoutFinish(mActivity);
	}

	/**
	 * Unregisters the session listener so events no longer reach a detached button.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearAllListener();
	}

	public void clearAllListener() {
		TwitterSessionEvents.removeAuthListener(mActivity, mSessionListener);
		TwitterSessionEvents.removeLogoutListener(mActivity, mSessionListener);
	}

	private final class ButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			if (mIsLogIn) {
				doLogout(isShowLogoutSpinner);
			} else if (!mIsLogIn) {
				// Posted through the handler so the dialog is shown before doLogIn starts the
				// request-token fetch.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						loginDialog.show();
						doLogIn();
					}
				});
			}
		}
	}

	/**
	 * Reacts only to logout completion; the reset is posted through the handler passed to init
	 * because it updates the button's image.
	 */
	private class SessionListener implements TwitterSessionEvents.TwitterAuthListener,
			TwitterSessionEvents.TwitterLogoutListener {

		@Override
		public void onAuthSucceed() {}

		@Override
		public void onAuthFail(String error) {}

		@Override
		public void onLogoutBegin() {}

		@Override
		public void onLogoutFinish() {
			mHandler.post(new Runnable(){

				@Override
				public void run() {
					TwitterSessionStore.clear(mActivity.getApplicationContext());
					mIsLogIn = false;
					setButtonImageByState();
					if (mSpinner != null) {
						mSpinner.hide();
					}
				}
			});
		}
	}


}
