/*
 * Publishes spot activity and photos to the user's Facebook timeline as Graph API actions. Each
 * public method makes the caller's loading dialog non-cancelable, then asks for confirmation in a
 * Yes/No alert. Nothing is sent until the user taps Yes. On Yes, it builds a parameter Bundle
 * holding spot or photo URLs and the stored access token, and starts one FBGraphAsyncTask per
 * post. That task shows the dialog, posts the action and reports back through the FBGraphListener.
 * Only addNewSpot and takeNewSpotPhoto tell the listener when the user taps No.
 */
package iwa.mobile.android.spotdigger.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.models.Spot;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FBGraph {

	public static void shareSpot(final Activity activity,
			final Spot spot,
			final FBGraphListener listener,
			final LoadingDialog progressDialog) {
		// The dialog is only set up here; FBGraphAsyncTask shows it in onPreExecute, and only when
		// the device is online.
		progressDialog.setHeader("Sharing,", -1);
		// The dialog cannot be dismissed by the user while the request runs; onPostExecute or
		// onCancelled closes it.
		progressDialog.setCancelable(false);
		
		FBGraph.showConfirmationDialog(activity,
				"Do you want to share this spot on your Facebook timeline?",
				new FBGraphConfirmationDialogListener() {
					public void onUserAgree() {
						String graphPath = "me/spotdigger:share";
						Bundle bundle = new Bundle();
						bundle.putString("spot", String.format("%s/spots/share/%s.html", "https://app.example", spot.getSpotID()));
						bundle.putString("fb:explicitly_shared", "true");
						// The token comes from the preferences LoginButton fills after server
						// login; if none is stored, an empty string is sent.
						bundle.putString("access_token", FBUtility.getFacebookAuthToken(activity));
						// Passing true makes the task check publish permission first and report
						// PublishPermissionRequired if it is missing.
						new FBGraphAsyncTask(activity, graphPath, bundle, true, listener, progressDialog).execute();
					}

					// A refusal here is not reported, so the listener hears nothing.
					public void onUserCancel() {
					}
		});
	}
	
	public static void sharePhoto(final Activity activity,
			final Spot spot,
			final int photoIndex,
			final FBGraphListener listener,
			final LoadingDialog progressDialog) {
		progressDialog.setHeader("Sharing,", -1);
		progressDialog.setCancelable(false);
		
		FBGraph.showConfirmationDialog(activity,
				"Do you want to share this photo on your Facebook timeline?",
				new FBGraphConfirmationDialogListener() {
					public void onUserAgree() {
						try {
							JSONArray photoArray = spot.getPhotosJSON();
							// An index outside the array makes getJSONObject throw, which ends in
							// the catch below and reports Failed.
							JSONObject image = photoArray.getJSONObject(photoIndex);
							// The photo entry must carry photo_url, id and user_name, or the
							// listener gets Failed and nothing is posted.
							if (photoArray != null && photoArray.length() > photoIndex && image.has("photo_url") && image.has("id") && image.has("user_name")) {
								String graphPath = "me/spotdigger:share";
								Bundle bundle = new Bundle();
								String photoID = image.getString("id");
								bundle.putString("photo", String.format("%s/spots/%s/photo/%s/share", "https://app.example", spot.getSpotID(), photoID));
								bundle.putString("access_token", FBUtility.getFacebookAuthToken(activity));
								String imageUrl = image.getString("photo_url");
								// The photo's own URL is attached as the action's user-generated
								// image.
								bundle.putString("image[0][url]", imageUrl);
								bundle.putString("image[0][user_generated]", "true");
								
								new FBGraphAsyncTask(activity, graphPath, bundle, true, listener, progressDialog).execute();
							} else if (listener != null) {
								// Failure reports pass the shared Facebook instance, creating it
								// first if it does not exist yet.
								listener.onRequestFinish(FBGraphResult.Failed, FBUtility.initFacebookIfNecessary(activity).facebook);
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (listener != null) {
								listener.onRequestFinish(FBGraphResult.Failed, FBUtility.initFacebookIfNecessary(activity).facebook);
							}
						}
					}

					public void onUserCancel() {
					}
		});
	}
	
	public static void addNewSpot(final Activity activity,
			final Spot spot,
			final FBGraphListener listener,
			final LoadingDialog progressDialog) {
		progressDialog.setHeader("Sharing,", -1);
		progressDialog.setCancelable(false);
		
		FBGraph.showConfirmationDialog(activity,
				"Do you want to share this spot on your Facebook timeline?",
				new FBGraphConfirmationDialogListener() {
					public void onUserAgree() {
						// Uses the same parameters as shareSpot under the add action, but unlike
						// shareSpot it reports a refusal.
						String graphPath = "me/spotdigger:add";
						Bundle bundle = new Bundle();
						bundle.putString("spot", String.format("%s/spots/share/%s.html", "https://app.example", spot.getSpotID()));
						bundle.putString("fb:explicitly_shared", "true");
						bundle.putString("access_token", FBUtility.getFacebookAuthToken(activity));
						new FBGraphAsyncTask(activity, graphPath, bundle, true, listener, progressDialog).execute();
					}

					public void onUserCancel() {
						if (listener != null) {
							listener.onRequestFinish(FBGraphResult.UserCancel, FBUtility.initFacebookIfNecessary(activity).facebook);
						}
					}
		});
	}
	
	public static void checkInAtSpot(final Activity activity,
			final Spot spot,
			final FBGraphListener listener,
			final LoadingDialog progressDialog) {
		progressDialog.setHeader("Sharing,", -1);
		progressDialog.setCancelable(false);
		
		FBGraph.showConfirmationDialog(activity,
				"Do you want to share this activity on your Facebook timeline?",
				new FBGraphConfirmationDialogListener() {
					public void onUserAgree() {
						String graphPath = "me/spotdigger:check_in";
						Bundle bundle = new Bundle();
						// The same share URL is sent as both the spot and the place of the
						// check-in.
						bundle.putString("spot", String.format("%s/spots/share/%s.html", "https://app.example", spot.getSpotID()));
						bundle.putString("place", String.format("%s/spots/share/%s.html", "https://app.example", spot.getSpotID()));
						bundle.putString("fb:explicitly_shared", "true");
						bundle.putString("access_token", FBUtility.getFacebookAuthToken(activity));
						new FBGraphAsyncTask(activity, graphPath, bundle, true, listener, progressDialog).execute();
					}

					public void onUserCancel() {
					}
		});
	}
	
	public static void takeNewSpotPhoto(final Activity activity,
			final Spot spot,
			final int startIndex,
			final int totalPhoto,
			final FBGraphListener listener,
			final LoadingDialog progressDialog) {
		progressDialog.setHeader("Sharing,", -1);
		progressDialog.setCancelable(false);
		
		FBGraph.showConfirmationDialog(activity,
				"Do you want to share these photos on your Facebook timeline?",
				new FBGraphConfirmationDialogListener() {
					public void onUserAgree() {
						JSONArray photoArray = spot.getPhotosJSON();
						// The last index needed is startIndex + totalPhoto - 1. For example, start
						// 2 and total 3 need length 5 or more; a shorter or null array returns
						// without calling the listener.
						if (photoArray == null
								|| (photoArray != null && photoArray.length() <= startIndex + totalPhoto - 1))
							return;
						// Each photo gets its own task with the same dialog and listener, so the
						// listener is called once per photo.
						for (int photoIndex = startIndex; photoIndex < startIndex + totalPhoto; photoIndex++) {
							try {
								JSONObject image = photoArray.getJSONObject(photoIndex);
								if (image.has("photo_url") && image.has("id") && image.has("user_name")) {
									String graphPath = "me/spotdigger:take";
									Bundle bundle = new Bundle();
									String photoID = image.getString("id");
									bundle.putString("photo", String.format("%s/spots/%s/photo/%s/share", "https://app.example", spot.getSpotID(), photoID));
									String uploader = image.getString("user_name");
									// The spot name is passed through capitalizeFully, so "big
									// ROCK cafe" becomes "Big Rock Cafe".
									bundle.putString("message", String.format("Photo from %s\nUploaded by %s", WordUtils.capitalizeFully(spot.getName()), uploader));
									bundle.putString("access_token", FBUtility.getFacebookAuthToken(activity));
									String imageUrl = image.getString("photo_url");
									bundle.putString("image[0][url]", imageUrl);
									bundle.putString("image[0][user_generated]", "true");
									
									new FBGraphAsyncTask(activity, graphPath, bundle, true, listener, progressDialog).execute();
								} else if (listener != null) {
									// A bad entry reports Failed for that photo only; the loop
									// goes on with the next one.
									listener.onRequestFinish(FBGraphResult.Failed, FBUtility.initFacebookIfNecessary(activity).facebook);
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onRequestFinish(FBGraphResult.Failed, FBUtility.initFacebookIfNecessary(activity).facebook);
								}
							}
						}
					}

					public void onUserCancel() {
						if (listener != null) {
							listener.onRequestFinish(FBGraphResult.UserCancel, FBUtility.initFacebookIfNecessary(activity).facebook);
						}
					}
		});
	}

	/**
	 * With a null listener no dialog is shown, so the caller gets no callback.
	 */
	private static void showConfirmationDialog(Activity activity, String message, final FBGraphConfirmationDialogListener listener) {
		if (listener != null) {
			AlertDialog.Builder builder  = new AlertDialog.Builder(activity)
									.setMessage(message)
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										// Runs on the main thread, so the tasks started from
										// onUserAgree are executed there.
										public void onClick(DialogInterface dialogInterface, int i) {
											listener.onUserAgree();
										}
									})
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											listener.onUserCancel();
										}  
									});
		  AlertDialog alert = builder.create();  
		  alert.show();
		}
	}
	
}
