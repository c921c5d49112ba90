package iwa.mobile.android.spotdigger.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.Facebook;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one Graph API POST off the UI thread and turns its outcome into an FBGraphResult.
 * onPreExecute checks connectivity and shows the progress dialog. doInBackground may first confirm
 * the publish_stream permission, then posts and sorts the JSON reply. onPostExecute closes the
 * dialog and passes the result and the shared Facebook instance to the listener. The result field
 * carries the outcome from the background thread to onPostExecute.
 */
class FBGraphAsyncTask extends AsyncTask<Void, Void, Void> {
	
	private String graphPath = null;
	private Bundle bundle = null;
	private boolean checkForPublish = false;
	private Activity activity = null;
	private FBGraphListener listener = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Starts as Failed, so a request that throws is reported as Failed.
	 */
	private FBGraphResult result = FBGraphResult.Failed;
	private Facebook facebook;
	
	FBGraphAsyncTask(Activity activity, String graphPath, Bundle bundle, boolean checkForPublish, FBGraphListener listener, ProgressDialog progressDialog) {
		this.activity = activity;
		this.graphPath = graphPath;
		this.bundle = bundle;
		this.checkForPublish = checkForPublish;
		this.listener = listener;
		this.progressDialog = progressDialog;
		
		// Prepare the Facebook API.
		FBData fbData = FBUtility.initFacebookIfNecessary(activity);
		// All tasks use the one Facebook instance kept by FBUtility.
		facebook = fbData.facebook;
	}

	@Override
	protected void onPreExecute() {
		// Check for Internet.
		if (!isOnline()) {
			SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.notification_nointernet), 3000);
			// A cancelled task gets onCancelled instead of onPostExecute, so the listener hears
			// only onNoInternetConnection and never onRequestFinish.
			cancel(true);
			if (listener != null) {
				listener.onNoInternetConnection(activity);
			}
		} else if (progressDialog != null) {
			progressDialog.show();
		}
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The permission check is a separate GET that runs before the POST on the same
			// background thread.
			if (checkForPublish && !checkForPublishPermission()) {
				result = FBGraphResult.PublishPermissionRequired;
			} else {
				String response = facebook.request(graphPath, bundle, "POST");
				JSONObject responseObject = new JSONObject(response);
				if (!responseObject.has("error")) {
					result = FBGraphResult.Succeed;
				} else {
					JSONObject errorObj = responseObject.getJSONObject("error");
					if (errorObj.has("code")) {
						int errorCode = errorObj.getInt("code");
						// Code 190 is reported as AuthenticationNeeded; any other code, or an
						// error without a code, is reported as Failed.
						if (errorCode == 190) {
							result = FBGraphResult.AuthenticationNeeded;
						} else {
							result = FBGraphResult.Failed;
						}
					} else {
						result = FBGraphResult.Failed;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if (progressDialog != null) {
				// The dialog is closed before the listener runs, so the listener can open its own
				// UI.
				progressDialog.dismiss();
			}
			if (listener != null) {
				listener.onRequestFinish(this.result, facebook);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onCancelled();
	}
	
	/**
	 * Check for Internet.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Check for publish permission.
	 */
	private boolean checkForPublishPermission() {
		try {
			String graphPath = "me/permissions";
			Bundle bundle = new Bundle();
			String response = facebook.request(graphPath, bundle, "GET");
			JSONObject responseObject = new JSONObject(response);
			// Only the first element of data is read, and publish_stream must equal 1. A missing
			// data key, an empty array or any exception gives false.
			if (responseObject.has("data")) {
				JSONArray dataArray = responseObject.getJSONArray("data");
				if (dataArray != null && dataArray.length() > 0) {
					JSONObject permissionObj = dataArray.getJSONObject(0);
					if (permissionObj.has("publish_stream")) {
						int value = permissionObj.getInt("publish_stream");
						if (value == 1) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
