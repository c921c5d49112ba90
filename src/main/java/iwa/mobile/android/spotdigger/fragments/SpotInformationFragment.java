/*
 * Shows one spot in a scrolling screen: a swipeable photo pager with a page indicator, a summary
 * cell, and a detail layout whose edit, delete, comment, like, map and report taps come back into
 * this fragment. The host sets the spot, listeners and display flags before onCreateView, which
 * reads them to build the views; the spot is also saved into the instance state so a recreated
 * fragment can restore it. Share, check-in, add-photo, comment and like first check the Facebook
 * session and, when it isn't valid, open the login dialog whose success callback repeats the
 * action. Server calls go through SpotDiggerRequest with a listener that toasts on error codes
 * and, on success, replaces currentSpot and redraws the views it affects. Edit and add-photo open
 * other activities and take the returned spot in onActivityResult.
 */
package iwa.mobile.android.spotdigger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.AddSpotPhotoActivity;
import iwa.mobile.android.spotdigger.EditSpotInformationActivity;
import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.OnActionListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.CirclePageIndicator;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.SpotImageDisplayItemListener;
import iwa.mobile.android.spotdigger.custom_controls.SpotImageDisplayView;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationEditSectionListener;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationLayout;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBGraph;
import iwa.mobile.android.spotdigger.facebook.FBGraphListener;
import iwa.mobile.android.spotdigger.facebook.FBGraphResult;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds currentSpot as the one model every view is drawn from; each method that replaces it then
 * calls the matching show methods to redraw.
 */
public class SpotInformationFragment extends Fragment {
	/**
	 * Set by the host or restored from the saved state; replaced after a photo upload, an edit or
	 * a refetch following a photo deletion, and handed to each request and child activity.
	 */
	private Spot currentSpot;

	private View parentView;

	private ScrollView parentScrollView;

	private RelativeLayout menuPanel;
	private LinearLayout spotCheckInPanel;

	private SpotImageDisplayView spotImageView;
	private CirclePageIndicator pageIndicator;

	private ListView spotCheckInList;

	/**
	 * Created along with the fragment, so runnables posted to it run on the thread that created
	 * it; it is also passed to every login dialog.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Defaults show the menu panel and edit section and let the rating be changed; they only take
	 * effect when onCreateView or showAllSpotInformation next reads them.
	 */
	private boolean isShowMenuPanel = true;
	private boolean isShowEditSection = true;
	private boolean isRatingEditable = true;

	/**
	 * Local image URIs to preview in place of the spot's own photos; when non-null, showSpotImage
	 * shows the picture panel even if the spot has no photos.
	 */
	private ArrayList<Uri> spotPreviewImages = null;

	private SpotInformationLayout spotLayout = null;

	/**
	 * Bundle key shared by onSaveInstanceState and onCreateView.
	 */
	private final String SPOT_STATE_KEY = "currentspot";

	/**
	 * Receives like, map, report and refresh requests; every use checks it for null first.
	 */
	private OnActionListener actionListener;

	/**
	 * Handed straight to the back button in initializeButtons, so it must be set before the view
	 * is created; a null listener leaves the button with no action.
	 */
	private View.OnClickListener onBackListener = null;

	/**
	 * Must be called before onCreateView; when left null, onCreateView reads the spot from the
	 * saved state instead.
	 */
	public void setCurrentSpot(Spot spot) {
		currentSpot = spot;
	}

	public Spot getCurrentSpot() {
		return currentSpot;
	}

	public void setOnActionListener(OnActionListener listener) {
		actionListener = listener;
	}

	public void setOnBackListener(View.OnClickListener listener) {
		onBackListener = listener;
	}

	/**
	 * Read only by showSpotImage, so it must be set before the view is created or before the next
	 * showSpotImage call.
	 */
	public void setSpotPreviewImages(ArrayList<Uri> spotImages) {
		spotPreviewImages = spotImages;
	}

	/**
	 * Builds the whole screen from currentSpot; initializeButtons reads the check-in state and
	 * showSpotImage needs parentView and parentScrollView, so the spot and these lookups come
	 * first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A spot set by the host wins over the saved one; otherwise savedInstanceState must hold
		// it, since every later step reads currentSpot.
		if (currentSpot == null) {
			currentSpot = savedInstanceState.getParcelable(SPOT_STATE_KEY);
		}

		parentView = inflater.inflate(R.layout.spotinformationfragment,
				container, false);

		parentScrollView = (ScrollView) parentView
				.findViewById(R.id.contentScrollView);
		parentScrollView.setBackgroundColor(Color.WHITE);

		menuPanel = (RelativeLayout) parentView.findViewById(R.id.menuPanel);
		// The menu panel flag is read only here, so changing it later has no effect until the view
		// is rebuilt.
		if (isShowMenuPanel) {
			menuPanel.setVisibility(View.VISIBLE);
		} else {
			menuPanel.setVisibility(View.GONE);
		}

		initializeButtons();
		showSpotImage();
		showSpotInformationCell();
		showAllSpotInformation();
		// resetLikeGraphics also calls showSpotInformationCell and showAllSpotInformation, so both
		// run twice on creation; this pass also sets the like badge from the spot's favorite flag.
		resetLikeGraphics(currentSpot.isFavorite());

		return parentView;
	}

	/**
	 * Stores the spot under the same key onCreateView reads, so a recreated fragment can redraw
	 * without the host setting it again.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SPOT_STATE_KEY, currentSpot);
	}

	/**
	 * Sets both flags together; the panel flag matters only before onCreateView, the edit flag on
	 * the next showAllSpotInformation.
	 */
	public void setIsShowMenuPanelAndEditSection(boolean visible) {
		isShowMenuPanel = visible;
		isShowEditSection = visible;
	}

	public void setIsShowEditSection(boolean visible) {
	}

	/**
	 * Applied when showAllSpotInformation next builds the detail layout.
	 */
	public void setIsRatingEditable(boolean isEditable) {
		isRatingEditable = isEditable;
	}

	/**
	 * Wires the back, share, check-in and add-photo buttons; the last three follow one pattern:
	 * with a valid Facebook session they act at once, otherwise they show the login dialog and act
	 * from its success callback, doing nothing when the user cancels.
	 */
	private void initializeButtons() {
		final ImageButton backBtn = (ImageButton) parentView
				.findViewById(R.id.btnBack);
		backBtn.setOnClickListener(onBackListener);

		final Button shareBtn = (Button) parentView
				.findViewById(R.id.btnShareSpot);
		shareBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The share path initializes Facebook with the application context, while the
				// check-in and add-photo paths pass the activity.
				FBData fbData = FBUtility.initFacebookIfNecessary(getActivity()
						.getApplicationContext());
				if (fbData.facebook.isSessionValid()) {
					doShareSpot();
				} else {
					SpotDiggerApplication.showFacebookLoginDialog(
							getActivity(), mHandler,
							new FacebookLoginDialogEventListener() {
								public void onFacebookLoginSucceed() {
									doShareSpot();
								}

								public void onUserCancel() {
								}
							});
				}
			}
		});

		final Button checkInBtn = (Button) parentView
				.findViewById(R.id.btnCheckIn);
		checkInBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		// A spot already checked in gets a disabled button with changed text, so doCheckIn can't
		// be reached again for it from this screen.
		if (currentSpot.isAlreadyCheckedIn()) {
			checkInBtn.setText("Checked In");
			checkInBtn.setEnabled(false);
		}
		checkInBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Facebook facebook = FBUtility.initFacebookIfNecessary(
						getActivity()).facebook;
				if (!facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(
							getActivity(), mHandler,
							new FacebookLoginDialogEventListener() {
								public void onFacebookLoginSucceed() {
									doCheckIn(checkInBtn);
								}

								public void onUserCancel() {
								}
							});
				} else {
					doCheckIn(checkInBtn);
				}
			}
		});

		final Button addPhotoBtn = (Button) parentView
				.findViewById(R.id.btnAddPhoto);
		addPhotoBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		addPhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Facebook facebook = FBUtility.initFacebookIfNecessary(
						getActivity()).facebook;
				if (!facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(
							getActivity(), mHandler,
							new FacebookLoginDialogEventListener() {
								public void onFacebookLoginSucceed() {
									doAddPhoto();
								}

								public void onUserCancel() {
								}
							});
				} else {
					doAddPhoto();
				}
			}
		});
	}

	/**
	 * Posts the spot to Facebook behind a loading dialog: success logs a Flurry event and toasts,
	 * failure toasts, a login need opens the login dialog and retries the share once login
	 * succeeds, and a missing publish permission starts an authorization for
	 * FBUtility.PERMISSSIONS.
	 */
	private void doShareSpot() {
		FBGraph.shareSpot(getActivity(), currentSpot, new FBGraphListener() {
			public void onRequestFinish(FBGraphResult result, Facebook facebook) {
				if (result == FBGraphResult.Succeed) {
					FlurryAgent.logEvent("Spot Facebook shares",
							currentSpot.getFlurryMap());
					Toast.makeText(getActivity(), "Sharing spot succeeded",
							Toast.LENGTH_LONG).show();
				} else if (result == FBGraphResult.Failed) {
					Toast.makeText(getActivity(), "Sharing spot failed",
							Toast.LENGTH_LONG).show();
				} else if (result == FBGraphResult.AuthenticationNeeded) {
					SpotDiggerApplication.showFacebookLoginDialog(
							getActivity(), mHandler,
							new FacebookLoginDialogEventListener() {
								public void onFacebookLoginSucceed() {
									doShareSpot();
								}

								public void onUserCancel() {
								}
							});
				} else if (result == FBGraphResult.PublishPermissionRequired) {
					// All authorization callbacks are empty, so granting the permission does not
					// repeat the share by itself; the user taps share again to post.
					facebook.authorize(getActivity(),
							FBUtility.PERMISSSIONS, -1,
							new Facebook.DialogListener() {
								public void onCancel() {
								}

								public void onComplete(Bundle values) {
								}

								public void onError(DialogError e) {
								}

								public void onFacebookError(FacebookError e) {
								}
							});
				}
			}

			public void onNoInternetConnection(Activity activity) {
			}
		}, SpotDiggerApplication.getLoadingDialog(getActivity()));
	}

	/**
	 * Marks the button selected at once as feedback, then sends the check-in request for the spot
	 * ID.
	 */
	private void doCheckIn(final Button checkInBtn) {
		checkInBtn.setSelected(true);

		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {

			public void onAuthenticationNeeded(Activity activity) {
				SpotDiggerApplication.showFacebookLoginDialog(activity,
						mHandler, null);
			}

			public void onClientErrorCode422(Activity activity) {
				Toast.makeText(activity,
						activity.getString(R.string.client_error_422),
						Toast.LENGTH_LONG).show();
			}

			public void onBackendErrorCode500(Activity activity) {
				Toast.makeText(activity,
						activity.getString(R.string.network_error_500),
						Toast.LENGTH_LONG).show();

			}

			public void onConnectionTimeout(Activity activity) {
				Toast.makeText(activity,
						activity.getString(R.string.connection_timeout_warning),
						Toast.LENGTH_LONG).show();

			}

			public void onNoInternetOrLocation(Activity activity) {
			}

			public void onClientUpdateNeeded(Activity activity) {
				SpotDiggerApplication
						.showErrorToast(
								activity,
								activity.getString(R.string.client_version_error_message),
								5000);
			}

			// On status 200 the local count is raised by one, say from 4 to 5, without refetching,
			// the button is disabled and the check-in is then posted to Facebook; any other status
			// shows an error and clears the selected state so the user can try again.
			public void onRequestFinish(SpotDiggerRequestResult result) {
				try {
					if (result.GetStatus() == 200) {
						FlurryAgent.logEvent("Facebook check ins",
								currentSpot.getFlurryMap());
						currentSpot.setCheckInCount(currentSpot
								.getCheckInCount() + 1);
						checkInBtn.setEnabled(false);
						doShareCheckInActivity();
					} else {
						SpotDiggerApplication
								.showErrorToast(getActivity(),
										"Spot CheckIn Failed", 3000);
						checkInBtn.setSelected(false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			public void doInBackground(SpotDiggerRequestResult result) {
			}

		};

		// The null third argument means this request runs without a loading dialog, unlike the
		// delete and refetch requests that pass one.
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(
				getActivity(), requestListener, null);

		SpotDiggerRequest checkInRequest = new SpotDiggerRequest(getActivity());
		checkInRequest.setSpotDiggerAsyncParam(asyncParam);
		checkInRequest.checkInSpotByID(currentSpot.getSpotID());
	}

	/**
	 * Posts the check-in to Facebook and handles outcomes as doShareSpot does but without a Flurry
	 * event; a login need repeats only this post, not the server check-in, which has already
	 * succeeded.
	 */
	private void doShareCheckInActivity() {
		FBGraph.checkInAtSpot(getActivity(), currentSpot,
				new FBGraphListener() {
					public void onRequestFinish(FBGraphResult result,
							Facebook facebook) {
						if (result == FBGraphResult.Succeed) {
							Toast.makeText(getActivity(),
									"Sharing activity succeeded",
									Toast.LENGTH_LONG).show();
						} else if (result == FBGraphResult.Failed) {
							Toast.makeText(getActivity(),
									"Sharing activity failed",
									Toast.LENGTH_LONG).show();
						} else if (result == FBGraphResult.AuthenticationNeeded) {
							SpotDiggerApplication.showFacebookLoginDialog(
									getActivity(), mHandler,
									new FacebookLoginDialogEventListener() {
										public void onFacebookLoginSucceed() {
											doShareCheckInActivity();
										}

										public void onUserCancel() {
										}
									});
						} else if (result == FBGraphResult.PublishPermissionRequired) {
							facebook.authorize(getActivity(),
									FBUtility.PERMISSSIONS, -1,
									new Facebook.DialogListener() {
										public void onCancel() {
										}

										public void onComplete(Bundle values) {
										}

										public void onError(DialogError e) {
										}

										public void onFacebookError(
												FacebookError e) {
										}
									});
						}
					}

					public void onNoInternetConnection(Activity activity) {
					}
				}, SpotDiggerApplication.getLoadingDialog(getActivity()));
	}

	/**
	 * Posting defers the activity start until the current callback, such as a login dialog's, has
	 * returned. The request code must match the case in onActivityResult.
	 */
	private void doAddPhoto() {
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(getActivity(),
						AddSpotPhotoActivity.class);
				intent.putExtra("currentspot", currentSpot);
				intent.putExtra("uploadphoto", true);
				startActivityForResult(intent, SpotDiggerApplication.SPOT_ADDPHOTO);
			}
		});
	}

	/**
	 * Sets up the photo pager; it runs again whenever currentSpot gets new photos, after an upload
	 * or a deletion refetch, re-registering its listeners each time.
	 */
	private void showSpotImage() {
		RelativeLayout spotPanel = (RelativeLayout) parentView
				.findViewById(R.id.picturePanel);

		spotImageView = (SpotImageDisplayView) parentView
				.findViewById(R.id.spotPictureFrame);
		spotImageView.setActivity(getActivity());

		spotImageView.setDownloadFullscreen(true);

		spotImageView
				.setSpotImageDisplayItemListener(new SpotImageDisplayItemListener() {
					// After the pager reports a deleted photo, the spot is fetched again by ID
					// behind a non-cancelable loading dialog so the photos shown come from the
					// server.
					public void onItemDeleted() {
						try {
							SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
								public void onAuthenticationNeeded(
										Activity activity) {
									SpotDiggerApplication
											.showFacebookLoginDialog(activity,
													mHandler, null);
								}

								public void onClientErrorCode422(
										Activity activity) {
									Toast.makeText(
											activity,
											activity.getString(R.string.client_error_422),
											Toast.LENGTH_LONG).show();
								}

								public void onBackendErrorCode500(
										Activity activity) {
									Toast.makeText(
											activity,
											activity.getString(R.string.network_error_500),
											Toast.LENGTH_LONG).show();

								}

								public void onConnectionTimeout(Activity activity) {
									Toast.makeText(
											activity,
											activity.getString(R.string.connection_timeout_warning),
											Toast.LENGTH_LONG).show();

								}

								public void onNoInternetOrLocation(
										Activity activity) {
								}

								public void onClientUpdateNeeded(
										Activity activity) {
									SpotDiggerApplication
											.showErrorToast(
													activity,
													activity.getString(R.string.client_version_error_message),
													5000);
								}

								public void onRequestFinish(
										SpotDiggerRequestResult result) {
									// Statuses other than 200 leave the spot and pager as they
									// were, with no message.
									if (result.GetStatus() == 200) {
										// A reply that doesn't parse keeps the spot shown so far.
										Spot refreshedSpot = getSpotByRequestResult(result);
										if (refreshedSpot != null) {
											// The refreshed spot replaces currentSpot before the
											// redraw, so the pager is rebuilt from the server's
											// photo list.
											currentSpot = refreshedSpot;
											showSpotImage();
										} else {
											SpotDiggerApplication
													.showErrorToast(
															getActivity(),
															"Can't retrieve spot information",
															3000);
										}
									}
								}

								public void doInBackground(
										SpotDiggerRequestResult result) {
								}

							};

							LoadingDialog mDialog = SpotDiggerApplication
									.getLoadingDialog(getActivity());
							mDialog.setMessage(getResources().getString(
									R.string.progress_wait_string));
							mDialog.setCancelable(false);

							SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(
									getActivity(), requestListener, mDialog);

							SpotDiggerRequest request = new SpotDiggerRequest(
									getActivity());
							request.setSpotDiggerAsyncParam(asyncParam);
							request.getSpotByID(currentSpot.getSpotID());

						} catch (Exception e) {
							// An exception while building or sending the request shows the same
							// toast as a reply that can't be turned into a spot.
							SpotDiggerApplication.showErrorToast(
									getActivity(),
									"Can't retrieve spot information", 3000);
						}
					}
				});

		// The panel is hidden only when the spot has no photos and there are no preview images;
		// zero photos with two preview URIs still shows it.
		if (currentSpot.totalPhotos() <= 0 && spotPreviewImages == null) {
			spotPanel.setVisibility(View.GONE);
		} else {
			spotPanel.setVisibility(View.VISIBLE);
			spotImageView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Stops the scroll view from intercepting touch streams that start on the
					// pager so horizontal swipes reach it; returning false lets the pager handle
					// the event itself.
					parentScrollView.requestDisallowInterceptTouchEvent(true);
					return false;
				}

			});

			// Preview URIs, when given, take the place of the spot's photos and are read through
			// the content resolver.
			if (spotPreviewImages == null) {
				spotImageView.initializeData(currentSpot, true);
			} else {
				spotImageView.initializeData(spotPreviewImages,
						getActivity().getContentResolver());
			}

			pageIndicator = (CirclePageIndicator) parentView
					.findViewById(R.id.pageIndicator);
			pageIndicator.setViewPager(spotImageView);

			// With exactly one photo the indicator is made invisible but keeps its space; this
			// tests the spot's photo count even when preview images are shown.
			if (currentSpot.totalPhotos() == 1) {
				pageIndicator.setVisibility(View.INVISIBLE);
			} else {
				pageIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Parses the reply body, reads spot_category and spot_kind, and builds the matching subclass
	 * from the same body: for skate, the park-resort kind gives SkatePark, shop gives SkateShop
	 * and any other kind SkateStreet; snow maps the same way to SnowResort, SnowShop and
	 * SnowStreet. Any other category returns null, as does any parse or constructor exception.
	 */
	private Spot getSpotByRequestResult(SpotDiggerRequestResult result) {
		Spot spot = null;
		try {
			String jsonString = result.GetData();
			JSONObject spotJSON = new JSONObject(jsonString);
			SportCategory currentCategory = SportCategory.fromString(spotJSON
					.getString("spot_category"));
			SpotType currentKind = SpotType
					.fromString(spotJSON.getString("spot_kind"));
			spot = (currentCategory == SportCategory.SPOT_SKATE) ? (currentKind == SpotType.SPOT_TYPE_PARK_RESORT) ? new SkatePark(
					result.GetData()) : (currentKind == SpotType.SPOT_TYPE_SHOP) ? new SkateShop(
					result.GetData()) : new SkateStreet(result.GetData())
					: (currentCategory == SportCategory.SPOT_SNOW) ? (currentKind == SpotType.SPOT_TYPE_PARK_RESORT) ? new SnowResort(
							result.GetData()) : (currentKind == SpotType.SPOT_TYPE_SHOP) ? new SnowShop(
							result.GetData()) : new SnowStreet(
							result.GetData())
							: null;
		} catch (Exception ex) {
			spot = null;
		}
		return spot;
	}

	/**
	 * Fills the summary cell through the shared application helper, passing the bold face for all
	 * three fonts and white, then gives the cell a white background and hides its arrow image.
	 */
	private void showSpotInformationCell() {
		LinearLayout spotInformation = (LinearLayout) parentView
				.findViewById(R.id.spotInformationCell);
		SpotDiggerApplication.showSpotInformationCellData(spotInformation,
				currentSpot, SpotDiggerApplication.FuturaBoldTypeFace,
				SpotDiggerApplication.FuturaBoldTypeFace,
				SpotDiggerApplication.FuturaBoldTypeFace, Color.WHITE, true,
				getActivity().getBaseContext());

		spotInformation.setBackgroundColor(Color.WHITE);

		ImageView disclosure = (ImageView) parentView
				.findViewById(R.id.arrowImageView);
		disclosure.setVisibility(View.GONE);
	}

	/**
	 * Set only by hideCommentLikeEdit and read in showAllSpotInformation; nothing clears it, so
	 * once set every rebuild of the layout hides those controls.
	 */
	boolean shouldHideCommentLikeEdit = false;

	/**
	 * Rebuilds the detail layout from scratch: it clears the old children, applies the display
	 * flags, padding and activity, wires the section callbacks, and sets the spot after all of
	 * these.
	 */
	private void showAllSpotInformation() {
		spotLayout = (SpotInformationLayout) parentView
				.findViewById(R.id.spotInformationLayout);
		spotLayout.removeAllViews();
		spotLayout.setIsShowEditSection(isShowEditSection);
		spotLayout.setIsRatingEditable(isRatingEditable);
		spotLayout.setPadding(0, 0, 0, 0);
		if (shouldHideCommentLikeEdit) {
			spotLayout.hideCommentLikeEdit();
		}
		spotLayout.setCurrentActivity(getActivity());

		spotLayout.setEditSpotListener(new SpotInformationEditSectionListener() {
			public void onEditSpotPressed() {
				onEditSpotButtonPressed();
			}

			public void onDeleteSpotPressed() {
				onDeleteSpotButtonPressed();
			}

			// When login succeeds this handler calls itself again, so the session is checked once
			// more before the comment dialog opens; onLikePressed below works the same way.
			public void onCommentPressed() {
				FBData fbData = FBUtility.initFacebookIfNecessary(getActivity()
						.getApplicationContext());
				if (!fbData.facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(
							getActivity(), mHandler,
							new FacebookLoginDialogEventListener() {
								public void onFacebookLoginSucceed() {
									onCommentPressed();
								}

								public void onUserCancel() {
								}
							});
				} else {
					onCommentButtonPressed();
				}
			}

			public void onLikePressed() {
				FBData fbData = FBUtility.initFacebookIfNecessary(getActivity()
						.getApplicationContext());
				if (!fbData.facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(
							getActivity(), mHandler,
							new FacebookLoginDialogEventListener() {
								public void onFacebookLoginSucceed() {
									onLikePressed();
								}

								public void onUserCancel() {
								}
							});
				} else {
					// Like, map and other actions go to the host through actionListener. Without a
					// listener, like, map and report taps are ignored.
					if (actionListener != null) {
						actionListener.onLike();
					}
				}
			}

			public void onMapPressed() {
				if (actionListener != null) {
					actionListener.onMap();
				}
			}

			@Override
			public void onReportSpotPressed() {
				if (actionListener != null) {
					actionListener.OnReport();
				}
			}
		});
		spotLayout.setCurrentSpot(currentSpot);
	}

	/**
	 * Both progress methods look the bar up in parentView, so they may only be called after
	 * onCreateView.
	 */
	public void showAddFavoriteProgress() {
		ProgressBar progressView = (ProgressBar) parentView
				.findViewById(R.id.likeProgressBar);
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideAddFavoriteProgress() {
		ProgressBar progressView = (ProgressBar) parentView
				.findViewById(R.id.likeProgressBar);
		progressView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Does nothing before the view exists; otherwise shows the like badge only when isLike is true
	 * and rebuilds the summary cell and detail layout.
	 */
	public void resetLikeGraphics(boolean isLike) {
		if (parentView != null) {
			TextView likeThisSpotImg = (TextView) parentView
					.findViewById(R.id.imgLikeSpot);
			if (isLike) {
				likeThisSpotImg.setVisibility(View.VISIBLE);
			} else {
				likeThisSpotImg.setVisibility(View.GONE);
			}
			showSpotInformationCell();
			showAllSpotInformation();
		}
	}

	@SuppressWarnings("unused")
	private int getDPFromPixel(int pixel) {
		final float scale = getResources().getDisplayMetrics().density;
		final int pixels = (int) (pixel * scale);

		return pixels;
	}

	/**
	 * The dialog and its input box stay in fields after onCommentButtonPressed returns; the send
	 * handler reads commentInput from there.
	 */
	Dialog commDialog;
	TextView commentInput;

	/**
	 * Builds a two-page dialog from the spot's source JSON: the first page lists latest_comments
	 * with a send box, the second lists likes. Returns without showing anything when sourceJSON
	 * can't be parsed.
	 */
	private void onCommentButtonPressed() {

		JSONObject json;
		try {
			json = new JSONObject(currentSpot.sourceJSON);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		// A plain dialog without a title and with a transparent window background, so only the
		// flipper layout is drawn.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setContentView(R.layout.photopopupviewflipper);
		commDialog = dialog;
		// The flipper holds the comment page at index 0 and the likes page at index 1; showNext
		// and showPrevious move between them.
		final ViewFlipper flipper = (ViewFlipper) dialog
				.findViewById(R.id.flipper);
		final View commentView = View.inflate(getActivity()
				.getApplicationContext(), R.layout.commentpopup, null);
		((TextView) commentView.findViewById(R.id.editText1))
				.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		final TextView commentLikeHeader = (TextView) commentView
				.findViewById(R.id.textLikes);
		final TextView titles = (TextView) commentView.findViewById(R.id.title);
		titles.setText("Comments");
		commentView.findViewById(R.id.rightarrowicon).setVisibility(View.GONE);
		((TextView) commentView.findViewById(R.id.title))
				.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		commentLikeHeader.setText("Comments");
		commentLikeHeader.setTypeface(SpotDiggerApplication.FuturaTypeFace);

		View likesView = View.inflate(getActivity().getApplicationContext(),
				R.layout.likepopup, null);
		((TextView) likesView.findViewById(R.id.backtocomments))
				.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		flipper.addView(commentView);
		flipper.addView(likesView);
		flipper.setDisplayedChild(0);
		likesView.findViewById(R.id.backtocomments).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						flipper.showPrevious();
					}
				});

		try {
			((TextView) likesView.findViewById(R.id.likestext))
					.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		} catch (Exception e1) {

			((TextView) likesView.findViewById(R.id.likestext))
					.setText("No likes.");
			((TextView) likesView.findViewById(R.id.likestext))
					.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			e1.printStackTrace();
		}
		LinearLayout likesholder = (LinearLayout) likesView
				.findViewById(R.id.likesholder);
		try {
			likesholder.removeAllViews();
			// The header text depends on the number of likes: zero says No Likes, one names the
			// liker, more names the first and counts the rest, so with three likes it reads the
			// first name then "and 2 others like this".
			if (json.getJSONArray("likes").length() == 0) {
				commentLikeHeader.setText("No Likes");
				commentLikeHeader.setTextColor(0xFF0F0F0F);
			} else if (json.getJSONArray("likes").length() == 1) {

				String name = json.getJSONArray("likes").getJSONObject(0)
						.getJSONObject("user").getString("name");
				// Names are HTML-escaped before going into the markup given to Html.fromHtml, so a
				// name with angle brackets shows as plain text.
				commentLikeHeader.setText(Html.fromHtml("<font color='#2e8a7b'>"
						+ TextUtils.htmlEncode(name)
						+ "</font> <font color='#0f0f0f'> "
						+ "likes this" + "</font>"));

			} else if (json.getJSONArray("likes").length() > 1) {
				String name = json.getJSONArray("likes").getJSONObject(0)
						.getJSONObject("user").getString("name");
				commentLikeHeader.setText(Html.fromHtml("<font color='#2e8a7b'>"
						+ TextUtils.htmlEncode(name)
						+ "</font> <font color='#0f0f0f'> "
						+ "and "
						+ (json.getJSONArray("likes").length() - 1)
						+ " others like this</font>"));
			}

			// Each like becomes a row with name, readable timestamp and avatar; a missing field
			// throws out of the loop, keeping the rows added so far and skipping the rest.
			for (int n = 0; n < json.getJSONArray("likes").length(); n++) {
				JSONObject like = json.getJSONArray("likes").getJSONObject(n);

				View likeRow = View.inflate(getActivity()
						.getApplicationContext(), R.layout.likes_photo_item,
						null);

				TextView tv = ((TextView) likeRow.findViewById(R.id.likerName));
				tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				tv.setText(like.getJSONObject("user").getString("name"));
				((TextView) likeRow.findViewById(R.id.timeStampText))
						.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				((TextView) likeRow.findViewById(R.id.timeStampText))
						.setText(SpotDiggerApplication.getHumanTimeStamp(like
								.getString("created_at")));

				ImageView face = (ImageView) likeRow
						.findViewById(R.id.photoAvatar);
				// Only a leading http: is swapped for https:; any other URL loads unchanged.
				String url = like.getJSONObject("user")
						.getString("facebook_picture")
						.replaceFirst("^http:", "https:");
				Picasso.with(getActivity().getApplicationContext())
						.load(url).into(face, new Callback() {

							@Override
							public void onSuccess() {
							}

							@Override
							public void onError() {
							}
						});
				likesholder.addView(likeRow);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		commentView.findViewById(R.id.textLikes).setVisibility(View.GONE);
		commentView.findViewById(R.id.likeIconHand).setVisibility(View.GONE);
		commentView.findViewById(R.id.textLikes).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						flipper.showNext();
					}
				});

		LinearLayout commentsHolder = (LinearLayout) commentView
				.findViewById(R.id.commensholder);
		// Looked up through the dialog, which finds the input inside the comment page the flipper
		// now holds.
		commentInput = ((TextView) dialog.findViewById(R.id.editText1));
		try {
			for (int n = 0; n < json.getJSONArray("latest_comments").length(); n++) {
				JSONObject comment = json.getJSONArray("latest_comments")
						.getJSONObject(n);

				View commentRow = View.inflate(getActivity()
						.getApplicationContext(), R.layout.likes_photo_item,
						null);

				// Comment rows reuse the like-row layout, with the name view carrying both the
				// author and the comment text.
				TextView tv = ((TextView) commentRow.findViewById(R.id.likerName));
				tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);

				TextView time = (TextView) commentRow
						.findViewById(R.id.timeStampText);
				time.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				time.setText(SpotDiggerApplication.getHumanTimeStamp(comment
						.getString("created_at")));

				ImageView face = (ImageView) commentRow
						.findViewById(R.id.photoAvatar);
				String url = comment.getJSONObject("user")
						.getString("facebook_picture")
						.replaceFirst("^http:", "https:");
				Picasso.with(getActivity().getApplicationContext())
						.load(url).into(face, new Callback() {

							@Override
							public void onSuccess() {
							}

							@Override
							public void onError() {

							}
						});
				try {

					// Author name and comment text are both escaped; a missing name or text leaves
					// only this row's label unset, and the inner catch lets the loop go on to the
					// next comment.
					tv.setText(Html.fromHtml("<font color='#2e8a7b'>"
							+ TextUtils.htmlEncode(comment.getJSONObject("user").getString("name"))
							+ "</font> <font color='#1f1f1f'>"
							+ TextUtils.htmlEncode(comment.getString("text")) + "</font>"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				commentsHolder.addView(commentRow);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		((Button) dialog.findViewById(R.id.sendcommentbutton))
				.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		dialog.findViewById(R.id.sendcommentbutton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String text = commentInput.getText().toString();
						// The send listener is removed before sending so repeated taps can't post
						// the same comment twice; it isn't put back, and both outcomes dismiss the
						// dialog, so another comment needs the dialog opened again.
						dialog.findViewById(R.id.sendcommentbutton)
								.setOnClickListener(null);
						HelperFunctions.sendCommentForSpot(text,
								currentSpot.getSpotID(), getActivity(),
								new HelperFunctions.SendCommentCallback() {

									@Override
									public void Success() {
										dialog.dismiss();
										// On success the host is asked, on the UI thread, to
										// refresh, which reloads the spot and its comments.
										mHandler.post(new Runnable() {
											public void run() {
												if (actionListener != null) {
													actionListener.refresh();
												}
											}
										});
									}

									@Override
									public void Error(String error,
											int errorCode) {
										SpotDiggerApplication.showErrorToast(
												getActivity(), "Error: "
														+ error, 8000);
										dialog.dismiss();
									}
								});

					}
				});
		dialog.show();
	}

	/**
	 * The request code must match the edit case in onActivityResult.
	 */
	private void onEditSpotButtonPressed() {
		Intent intent = new Intent(getActivity(),
				EditSpotInformationActivity.class);
		intent.putExtra("currentspot", currentSpot);
		intent.putExtra("newspot", false);
		startActivityForResult(intent, SpotDiggerApplication.SPOT_EDIT);
	}

	/**
	 * Asks for confirmation in a non-cancelable alert; only Delete sends the delete request,
	 * behind a non-cancelable loading dialog.
	 */
	private void onDeleteSpotButtonPressed() {
		AlertDialog.Builder confirmation = new AlertDialog.Builder(getActivity());
		confirmation.setMessage("Are you sure you want to delete this spot?");
		confirmation.setCancelable(false);
		confirmation.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {

							public void onAuthenticationNeeded(Activity activity) {
								SpotDiggerApplication.showFacebookLoginDialog(
										activity, mHandler, null);
							}

							public void onClientErrorCode422(Activity activity) {
								Toast.makeText(
										activity,
										activity.getString(R.string.client_error_422),
										Toast.LENGTH_LONG).show();
							}

							public void onBackendErrorCode500(Activity activity) {
								Toast.makeText(
										activity,
										activity.getString(R.string.network_error_500),
										Toast.LENGTH_LONG).show();

							}

							public void onConnectionTimeout(Activity activity) {
								Toast.makeText(
										activity,
										activity.getString(R.string.connection_timeout_warning),
										Toast.LENGTH_LONG).show();

							}

							public void onNoInternetOrLocation(Activity activity) {
							}

							public void onClientUpdateNeeded(Activity activity) {
								SpotDiggerApplication
										.showErrorToast(
												activity,
												activity.getString(R.string.client_version_error_message),
												5000);
							}

							public void onRequestFinish(
									SpotDiggerRequestResult result) {
								// On success the host activity gets RESULT_OK with destroy set to
								// true and the deleted spot, then finishes so its caller receives
								// that result; other statuses only toast and keep the screen open.
								if (result.GetStatus() == 200) {
									Intent returnIntent = new Intent();
									returnIntent.putExtra("destroy", true);
									returnIntent.putExtra("currentspot",
											currentSpot);
									getActivity()
											.setResult(Activity.RESULT_OK,
													returnIntent);
									
									System.gc();
									
									getActivity().finish();
								} else {
									SpotDiggerApplication.showErrorToast(
											getActivity(),
											"Spot deletion failed.", 3000);
								}
							}

							public void doInBackground(
									SpotDiggerRequestResult result) {
							}

						};

						LoadingDialog mDialog = SpotDiggerApplication
								.getLoadingDialog(getActivity());
						mDialog.setMessage(getResources().getString(
								R.string.progress_wait_string));
						mDialog.setCancelable(false);

						SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(
								getActivity(), requestListener, mDialog);

						SpotDiggerRequest deleteRequest = new SpotDiggerRequest(
								getActivity());
						deleteRequest.setSpotDiggerAsyncParam(asyncParam);

						deleteRequest.DeleteSpotByID(currentSpot.getSpotID());
					}
				});

		// Cancel only closes the alert and sends nothing.
		confirmation.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = confirmation.create();
		alert.show();
	}

	/**
	 * SPOT_ADDPHOTO is the add-photo result and SPOT_EDIT is the edit result. Both codes must match the
	 * startActivityForResult calls above.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes do nothing, and any result other than RESULT_OK leaves the spot
		// unchanged.
		switch (requestCode) {
		case SpotDiggerApplication.SPOT_ADDPHOTO:
			if (resultCode == Activity.RESULT_OK) {
				try {

					// The event name says skate for skate spots and snow for every other category.
					FlurryAgent.logEvent(String.format("Photo added %s side",
							currentSpot.getSportCategory() == SportCategory.SPOT_SKATE ? "skate"
									: "snow"), currentSpot.getFlurryMap());

					// The returned spot is read under the key currentSpot with a capital S; a
					// missing extra gives null and an error toast, while a null data intent throws
					// into the catch with the same toast.
					Spot returnedSpot = data.getParcelableExtra("currentSpot");

					if (returnedSpot != null) {
						currentSpot = returnedSpot;
						// After an upload only the pager is redrawn; after an edit only the
						// summary cell and detail layout are.
						showSpotImage();
					} else {
						SpotDiggerApplication.showErrorToast(getActivity(),
								"Can't retrieve spot information", 3000);
					}
				} catch (Exception e) {
					SpotDiggerApplication.showErrorToast(getActivity(),
							"Can't retrieve spot information", 3000);
				}
			}
			break;
		case SpotDiggerApplication.SPOT_EDIT:
			if (resultCode == Activity.RESULT_OK) {
				try {
					Spot returnedSpot = data.getParcelableExtra("currentSpot");

					if (returnedSpot != null) {
						currentSpot = returnedSpot;
						showSpotInformationCell();
						showAllSpotInformation();
					} else {
						SpotDiggerApplication.showErrorToast(getActivity(),
								"Can't retrieve spot information", 3000);
					}
				} catch (Exception e) {
					SpotDiggerApplication.showErrorToast(getActivity(),
							"Can't retrieve spot information", 3000);
				}
			}
			break;
		}
	}
	/**
	 * Takes effect the next time showAllSpotInformation runs, for example in onCreateView when
	 * called before the view is built.
	 */
	public void hideCommentLikeEdit() {
		shouldHideCommentLikeEdit = true;

	}
}
