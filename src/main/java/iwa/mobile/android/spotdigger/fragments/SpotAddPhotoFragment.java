/*
 * Runs an add-photo flow inside the host activity: a MyFragmentControl in contentPanel switches
 * between a choose-source page, a preview page and an edit page. The pages and this fragment share
 * one ArrayList of image Uris, so a pick or delete on one page is seen by all without copying. A
 * Next button handed in from outside moves from source to preview. On the preview page it either
 * uploads the photos, refetches the spot, shares to Facebook and finishes the activity, or passes
 * spot and Uris to EditSpotInformationActivity. The setters must run before onCreateView, which
 * reads their values while building the pages.
 */
package iwa.mobile.android.spotdigger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;

import iwa.mobile.android.spotdigger.EditSpotInformationActivity;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.MyFragmentControl;
import iwa.mobile.android.spotdigger.custom_controls.SpotImagePreviewListener;
import iwa.mobile.android.spotdigger.custom_controls.SpotImageSourceListener;
import iwa.mobile.android.spotdigger.facebook.FBGraph;
import iwa.mobile.android.spotdigger.facebook.FBGraphListener;
import iwa.mobile.android.spotdigger.facebook.FBGraphResult;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public class SpotAddPhotoFragment extends Fragment {

	private View parentView;
	private Spot currentSpot;
	private SpotAddPhotoChooseSourceFragment chooseSourceFragment;
	
	private final String CHOOSESOURCE_KEY = "choosesource";
	private final String PREVIEW_KEY = "imagepreview";
	private final String EDIT_KEY = "editview";
	
	private SpotImagePreviewFragment imagePreviewFragment;
	private SpotEditFragment editFragment;
	/**
	 * Created anew on each onCreateView and added through the activity's fragment manager;
	 * getFragmentControl hands it out to callers.
	 */
	private MyFragmentControl fragmentControl;
	private Handler mHandler = new Handler();
	
	private final String SPOT_STATE_KEY = "currentspot";
	private ImageButton backBtn;
	private Button nextBtn;
	/**
	 * The one list shared by reference with the source and preview pages; entries removed here on
	 * delete or retake vanish for every holder of the list.
	 */
	private ArrayList<Uri> spotImageUri = null;
	private final String SPOT_IMAGEURI_KEY = "spotimageuri";
	private View.OnClickListener onBackListener = null;
	
	/**
	 * Set whenever the preview page should become visible; onStart consumes and clears it, so the
	 * switch happens once per set and not on every restart.
	 */
	private boolean isShowPreview = false;
	
	//Indicate whether this fragment will upload the spot photo or it will be uploaded later by another activity
	private final String PHOTO_UPLOAD_KEY = "photoupload";
	private boolean uploadSpotPhotoWhenFinish = true;
	
	/**
	 * Read in onCreateView, where the spot is handed to all three pages; a later call leaves pages
	 * already built with the earlier spot, though the upload path uses the new one.
	 */
	public void setCurrentSpot(Spot spot) {
		currentSpot = spot;
	}
	
	public MyFragmentControl getFragmentControl() {
		return fragmentControl;
	}
	
	/**
	 * The list is used as given, not copied, and becomes the shared list; if left null,
	 * onCreateView creates an empty one on a fresh start.
	 */
	public void setSpotImageUri(ArrayList<Uri> imageUri) {
		spotImageUri = imageUri;
	}
	
	/**
	 * Attached to the back button in initializeButtons, so it has to be set before onCreateView;
	 * doConfirmationBeforeNavigateBack also fires it after clearing the images.
	 */
	public void setOnBackListener(View.OnClickListener listener) {
		this.onBackListener = listener;
	}
	
	public void setUploadSpotPhotoWhenFinish(boolean isUpload) {
		uploadSpotPhotoWhenFinish = isUpload;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After recreation the saved spot, Uri list, count and upload flag replace whatever the
		// setters gave; only a fresh start falls back to an empty list.
		if (savedInstanceState != null) {
			restoreSaveInstanceState(savedInstanceState);
		} else {
			if (spotImageUri == null) {
				spotImageUri = new ArrayList<Uri>();
			}
		}
		
		parentView = inflater.inflate(R.layout.spotaddphotofragment, container, false);
		TextView headerTitle = (TextView)parentView.findViewById(R.id.headerTitle);
		headerTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		
		fragmentControl = new MyFragmentControl();
		fragmentControl.SetFragmentManager(this.getActivity().getSupportFragmentManager());
		// The control is added through the activity's fragment manager, not a child manager, into
		// contentPanel of this layout. A control and page that the manager restored with a
		// recreated activity, or kept from an earlier view, are removed so only these show.
		FragmentManager manager = this.getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		for (Fragment old : new Fragment[] {manager.findFragmentById(R.id.contentPanel), manager.findFragmentByTag(CHOOSESOURCE_KEY),
				manager.findFragmentByTag(PREVIEW_KEY), manager.findFragmentByTag(EDIT_KEY)}) {
			if (old != null)
				transaction.remove(old);
		}
		transaction.add(R.id.contentPanel, fragmentControl).commit();
	
		//Initialize all fragments
		chooseSourceFragment = new SpotAddPhotoChooseSourceFragment();
		chooseSourceFragment.setCurrentSpot(currentSpot);
		chooseSourceFragment.setSpotImageUriList(spotImageUri);
		chooseSourceFragment.setSpotImageSourceListener(new SpotImageSourceListener() {
			
			@Override
			public void onImageSourceDidSelect(Uri selectedUri) {
				//Show the image preview here
				spotImageUri.add(selectedUri);
				// The count is kept in step with the list so the size check in onCreateView only
				// fires when the list changed some other way; the page switch itself waits for
				// onStart.
				currentUriCount = spotImageUri.size();
				imagePreviewFragment.setSpotImageUri(spotImageUri);
				isShowPreview = true;
			}
		});
		fragmentControl.AddFragment(CHOOSESOURCE_KEY, chooseSourceFragment);
		
		imagePreviewFragment = new SpotImagePreviewFragment();
		imagePreviewFragment.setSpot(currentSpot);
		imagePreviewFragment.setSpotImageUri(spotImageUri);
		imagePreviewFragment.setSpotImageListener(new SpotImagePreviewListener() {
			
			@Override
			public void onRetakePressed(int retakeIndex) {
				// Retake drops the image file and its entry, then returns to the source page; the
				// next pick is appended at the end of the list, not at retakeIndex.
				deleteFileByUri(spotImageUri.get(retakeIndex));
				spotImageUri.remove(retakeIndex);
				//Navigate to Choose Source Fragment
				fragmentControl.navigateBack();
			}
			
			@Override
			public void onNextPressed() {
				// Delegates to the shared Next button so the preview's own next action takes the
				// same upload-or-edit path; nothing happens when no button was set.
				if (nextBtn != null) {
					nextBtn.performClick();
				}
			}
			
			@Override
			public void onAddAnotherPressed() {
				//Navigate to Choose Source Fragment
				fragmentControl.navigateBack();
			}

			@Override
			public void onDeletePressed(int deleteIndex) {
				deleteFileByUri(spotImageUri.get(deleteIndex));
				spotImageUri.remove(deleteIndex);
				
				// Only deleting the last image sends the flow back to the source page; otherwise
				// the preview stays with the shortened list.
				if (spotImageUri.size() <= 0) {
					fragmentControl.navigateBack();
				}
			}
		});
		fragmentControl.AddFragment(PREVIEW_KEY, imagePreviewFragment);
		
		// The source page is shown first; the edit page is added afterwards and is only
		// registered, never shown by this class.
		fragmentControl.ShowFragmentByKey(CHOOSESOURCE_KEY, true);
		
		editFragment = new SpotEditFragment();
		editFragment.setCurrentSpot(currentSpot);
		fragmentControl.AddFragment(EDIT_KEY, editFragment);
		
		//If the spot already has images, set these into preview fragment
		if (spotImageUri.size() > 0) {
			// Uris passed in through setSpotImageUri or restored from state mean images already
			// exist, so the flow opens on the preview page once onStart runs.
			imagePreviewFragment.setSpotImageUri(spotImageUri);
			isShowPreview = true;
		}
		
		initializeButtons();
		
		//If the current count of URIs is different from the spot images count means add more images
		if (currentUriCount != spotImageUri.size()) {
			// Example: state saved with count 1 and a restored list of 2 Uris gives 1 != 2, so the
			// count becomes 2 and the preview is flagged.
			currentUriCount = spotImageUri.size();
			imagePreviewFragment.setSpotImageUri(spotImageUri);
			isShowPreview = true;
		}
		
		return parentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All four values are read back in restoreSaveInstanceState; the Uri list is stored as
		// parcelables so it survives recreation of the fragment.
		outState.putParcelable(SPOT_STATE_KEY, currentSpot);
		outState.putParcelableArrayList(SPOT_IMAGEURI_KEY, spotImageUri);
		outState.putInt(URI_COUNT_KEY, currentUriCount);
		outState.putBoolean(PHOTO_UPLOAD_KEY, uploadSpotPhotoWhenFinish);
	}
	
	private void restoreSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(SPOT_STATE_KEY)) {
			currentSpot = savedInstanceState.getParcelable(SPOT_STATE_KEY);
		}
		
		if (savedInstanceState.containsKey(SPOT_IMAGEURI_KEY)) {
			spotImageUri = savedInstanceState.getParcelableArrayList(SPOT_IMAGEURI_KEY);
		}
		
		if (savedInstanceState.containsKey(URI_COUNT_KEY)) {
			currentUriCount = savedInstanceState.getInt(URI_COUNT_KEY);
		}
		
		if (savedInstanceState.containsKey(PHOTO_UPLOAD_KEY)) {
			uploadSpotPhotoWhenFinish = savedInstanceState.getBoolean(PHOTO_UPLOAD_KEY);
		}
	}
	
	private final String URI_COUNT_KEY= "currentUriCount";
	/**
	 * Size of the Uri list last acknowledged; compared with the list in onCreateView to detect
	 * images added or removed in between.
	 */
	private int currentUriCount= 0;
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (isShowPreview) {
			isShowPreview = false;
			fragmentControl.ShowFragmentByKey(PREVIEW_KEY, true);
		}
	}
	
	private void initializeButtons() {
		// The back button gets whatever onBackListener holds right now; a listener set after this
		// runs is not attached.
		backBtn = (ImageButton)parentView.findViewById(R.id.btnBack);
		backBtn.setOnClickListener(onBackListener);
		
		// The Next button starts hidden; nothing in this class makes it visible again.
		if (nextBtn != null) {
			nextBtn.setVisibility(View.GONE);
		}
		
		if (nextBtn != null) {
			int nextBtnEnabledColor = 0;
			int nextBtnDisabledColor = 0;
			// Snow spots get the turquoise colour pair and every other category the orange pair;
			// only the enabled colour is applied.
			if (currentSpot.getSportCategory() == SportCategory.SPOT_SNOW) {
				nextBtnEnabledColor = this.getResources().getColor(R.color.bright_turqoise);
				nextBtnDisabledColor = this.getResources().getColor(R.color.comment_turqoise);
			} else {
				nextBtnEnabledColor = this.getResources().getColor(R.color.selected_orange);
				nextBtnDisabledColor = this.getResources().getColor(R.color.washed_out_orange);
			}
			nextBtn.setBackgroundColor(nextBtnEnabledColor);
			
			nextBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The action depends on the current page: from source it moves to preview,
					// from preview it finishes the flow, and on any other page it does nothing.
					if (fragmentControl.getCurrentFragment() == chooseSourceFragment) {
						fragmentControl.ShowFragmentByKey(PREVIEW_KEY, true);
					} else if (fragmentControl.getCurrentFragment() == imagePreviewFragment) {
						// With uploading on, photos are sent from here; with it off, the spot and
						// Uris are passed to EditSpotInformationActivity instead.
						if (SpotAddPhotoFragment.this.uploadSpotPhotoWhenFinish) {
							try {
								//Upload all selected images here
								ArrayList<Bitmap> spotImages = new ArrayList<Bitmap>();
								for (Uri uri : spotImageUri) {
									ContentResolver cr = getActivity().getContentResolver();
									cr.notifyChange(uri, null);
									// Every Uri is decoded to a full Bitmap before the request
									// starts, so one unreadable Uri throws, skips the whole upload
									// and lands in the catch below with an error toast.
									Bitmap currentImage = MediaStore.Images.Media.getBitmap(cr, uri);
									spotImages.add(currentImage);
								}
								
								LoadingDialog progressDialog = SpotDiggerApplication.getLoadingDialog(getActivity());
								progressDialog.setHeader(getString(R.string.progress_uploading_string), -1);
								progressDialog.setCancelable(false);
								SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
									
									//Filled in once the upload has succeeded, used for sharing the photos
									private int startIndex;
									private int totalPhoto;
									private Spot fetchedSpot;
		
									@Override
									public void onRequestFinish(SpotDiggerRequestResult result) {
										// Only status 200 continues to sharing; any other status
										// shows the error toast and leaves the images and activity
										// as they are.
										if (result.GetStatus() == 200) {											
											// A refetch that found no spot keeps the spot as it was.
											if (fetchedSpot != null)
												currentSpot = fetchedSpot;
											doShareTakenPhoto(startIndex, totalPhoto);
										} else {
											SpotDiggerApplication.showErrorToast(getActivity(), "Uploading Spot Image Failed", 3000);
										}
									}
									
									@Override
									public void doInBackground(SpotDiggerRequestResult result) {
										if (result.GetStatus() == 200) {
											// The counts are read before the refetch replaces the
											// spot: startIndex is the photo count of the locally
											// held spot and totalPhoto the number just sent, e.g.
											// a spot with 4 photos and 2 uploads gives 4 and 2.
											startIndex = currentSpot.totalPhotos();
											totalPhoto = spotImageUri.size();
											//Try to get the spot information now
											SpotDiggerRequest request = new SpotDiggerRequest(getActivity());
											// The refetched spot is only stored here and applied
											// in onRequestFinish, before sharing starts.
											fetchedSpot = request.getSpotByID(currentSpot.getSpotID());
										}
									}
		
									@Override
									public void onAuthenticationNeeded(Activity activity) {
										//Show facebook login now
										SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
									}

									@Override
									public void onConnectionTimeout(Activity activity) {
										Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
									}
									
									@Override
									public void onClientUpdateNeeded(Activity activity) {
										SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
									}
		
									@Override
									public void onBackendErrorCode500(Activity activity) {
										Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
									}
									
									@Override
									public void onClientErrorCode422(Activity activity) {
										Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
									}

									@Override
									public void onNoInternetOrLocation(Activity activity) {
									}
								};
								SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(getActivity(), requestListener, progressDialog);
								SpotDiggerRequest uploadRequest = new SpotDiggerRequest(getActivity());
								uploadRequest.setSpotDiggerAsyncParam(asyncParam);
								uploadRequest.uploadSpotPhotosByObject(currentSpot, spotImages);
							} catch (Exception ex) {
								ex.printStackTrace();
								SpotDiggerApplication.showErrorToast(getActivity(), "Uploading Spot Image Failed", 3000);
							}
						} else {
							Intent activityIntent = new Intent(getActivity(), EditSpotInformationActivity.class);
							//A park or resort gets a fresh spot of the matching kind at the same location
							if (currentSpot.getSpotKind() == SpotType.SPOT_TYPE_PARK_RESORT) {
								Spot newSpot;
								if (currentSpot.getSportCategory() == SportCategory.SPOT_SKATE) {
									newSpot = new SkatePark();
								} else {
									newSpot = new SnowResort();
								}
								//Just get location values from original spot
								newSpot.setLatitude(currentSpot.getLatitude());
								newSpot.setLongitude(currentSpot.getLongitude());
								activityIntent.putExtra("currentspot", newSpot);
							} else {
								activityIntent.putExtra("currentspot", currentSpot);
							}
							// The same Uri list goes with the intent and the image files are not
							// deleted on this path, unlike the upload path, which clears them when
							// it finishes.
							activityIntent.putExtra("spotimageuri", spotImageUri);
							activityIntent.putExtra("newspot", true);
							startActivityForResult(activityIntent, 66);
						}
					}
				}
			});
		}
	}
	
	private void finishUploadingPhoto() {
		// With uploading off this does nothing, and only the upload path calls it; it is the
		// single place that sets RESULT_OK and finishes the activity.
		if (this.uploadSpotPhotoWhenFinish) {
			//Clear all current spot images and finish the activity
			clearAllSpotImages();
			
			// The key "currentSpot" has a capital S, unlike the "currentspot" intent extra, so the
			// receiver must read this exact spelling.
			Intent spotData = new Intent();
			spotData.putExtra("currentSpot", currentSpot);
			getActivity().setResult(Activity.RESULT_OK, spotData);
			getActivity().finish();
		}
	}
	
	private void doShareTakenPhoto(int startIndex, int totalPhoto) {
		// One entry is added per photo the callback reports as succeeded or failed; the summary is
		// shown only when the entries reach totalPhoto.
		final ArrayList<Boolean> shareResult = new ArrayList<Boolean>();
		
		FBGraph.takeNewSpotPhoto(getActivity(), currentSpot, 
				startIndex, totalPhoto,
				new FBGraphListener() {
				@Override
				public void onRequestFinish(FBGraphResult result, Facebook facebook) {
					if (result == FBGraphResult.Succeed) {
						shareResult.add(true);
						if (shareResult.size() == totalPhoto) {
							showSharingResult(shareResult);
						}
					} else if (result == FBGraphResult.Failed) {
						shareResult.add(false);
						if (shareResult.size() == totalPhoto) {
							showSharingResult(shareResult);
						}
					} else if (result == FBGraphResult.AuthenticationNeeded) {
						// A login that succeeds restarts the whole share with the same indices and
						// a fresh result list; cancelling it finishes without sharing.
						SpotDiggerApplication.showFacebookLoginDialog(getActivity(), mHandler, new FacebookLoginDialogEventListener() {
							
							@Override
							public void onFacebookLoginSucceed() {
								doShareTakenPhoto(startIndex, totalPhoto);
							}
							
							@Override
							public void onUserCancel() {
								finishUploadingPhoto();
							}
						});			
					} else if (result == FBGraphResult.PublishPermissionRequired) {
						// A missing publish permission or a user cancel ends the flow the same
						// way, without showing any share results.
						finishUploadingPhoto();
					} else if (result == FBGraphResult.UserCancel) {
						finishUploadingPhoto();
					}
				}

				@Override
				public void onNoInternetConnection(Activity activity) {
				}
		}, SpotDiggerApplication.getLoadingDialog(getActivity()));
	}
	
	private void showSharingResult(ArrayList<Boolean> shareResult) {
		String resultText = "";
		// One result gives an unnumbered sentence; several give one numbered line each, e.g.
		// [true, false] becomes "Sharing photo 1 succeeded." and "Sharing photo 2 failed." on two
		// lines.
		if (shareResult.size() == 1) {
			resultText += String.format("Sharing photo %s.", shareResult.get(0) ? "succeeded" : "failed");
		} else {
			int idx = 0;
			for (Boolean isSucceed : shareResult) {
				// The first line has no leading newline so the toast text does not open with a
				// blank line.
				if (idx == 0) {
					resultText += String.format("Sharing photo %d %s.", ++idx, isSucceed ? "succeeded" : "failed");
				} else {
					resultText += String.format("\nSharing photo %d %s.", ++idx, isSucceed ? "succeeded" : "failed");
				}
			}
		}
		Toast.makeText(getActivity(), resultText, Toast.LENGTH_LONG).show();
		
		// The toast is shown first, then the images are cleared and the activity finished.
		finishUploadingPhoto();
	}
	
	private void clearAllSpotImages() {
		// Each file is deleted through its Uri before the list empties; since the list is shared,
		// the pages see it empty too.
		for (Uri fileUri : spotImageUri) {
			deleteFileByUri(fileUri);
		}
		spotImageUri.clear();
		//Hide the next button
		nextBtn.setVisibility(View.GONE);
	}
	
	private void deleteFileByUri(Uri fileUri) {
		try {
			// The Android Uri is turned into a java.net.URI because File only accepts an absolute
			// file: URI; a content: or other Uri throws, is caught and printed, and the file
			// stays.
			URI imageFileUri = new URI(fileUri.toString());
			File imageFile = new File(imageFileUri);
			//Delete this file
			imageFile.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean doConfirmationBeforeNavigateBack() {
		// Returns true when there is nothing to lose, so the caller can go back at once; with
		// images it asks first and returns false, and a Yes clears the images and clicks back
		// again.
		if (spotImageUri.size() > 0) {
			new AlertDialog.Builder(this.getActivity())
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setTitle("All spot images will be lost.")
		    	.setMessage("Do you wish to continue?")
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			//Delete all files
		    			for (Uri fileUri : spotImageUri) {
		    				deleteFileByUri(fileUri);
		    			}
		    			spotImageUri.clear();
		    			//Hide the next button
		    			nextBtn.setVisibility(View.GONE);
		    			// The list is already empty before this click, so a further call to this
		    			// method would return true at once.
		    			backBtn.performClick();
		    		}

		    	})
		    	.setNegativeButton("No", null)
		    	.show();
			return false;
		}
		//No image yet, just return true
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Must be set before onCreateView: initializeButtons only hides, colours and wires a button
	 * that is already present.
	 */
	public void setNextBtn(Button nextBtn) {
		this.nextBtn = nextBtn;
	}
}
