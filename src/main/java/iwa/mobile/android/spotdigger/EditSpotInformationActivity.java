/*
 * Lets the user edit a Spot passed in through the intent, preview it read-only, and upload it to
 * the server as a new spot or as an update. onCreate reads the extras and shows the edit fragment.
 * For an existing spot it first opens LocateSpotActivity, whose result sets the coordinates or
 * closes this screen. The preview button gathers the edit data, checks the name and swaps to the
 * preview panel. The done button then sends a create request with decoded images, or an update
 * request. For a new spot, success leads to a Facebook share, an optional comment and the feed
 * screen. For an existing spot, success returns the refreshed spot to the caller. currentSpot,
 * locality and comment are shared across these steps and are written from callbacks and a
 * background thread.
 */
package iwa.mobile.android.spotdigger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.base_activity.BaseFragmentActivity;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.MyFragmentControl;
import iwa.mobile.android.spotdigger.facebook.FBGraph;
import iwa.mobile.android.spotdigger.facebook.FBGraphListener;
import iwa.mobile.android.spotdigger.facebook.FBGraphResult;
import iwa.mobile.android.spotdigger.fragments.SpotEditFragment;
import iwa.mobile.android.spotdigger.fragments.SpotInformationFragment;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSpotInformationActivity extends BaseFragmentActivity {
    /**
     * Hosts the edit and preview fragments and keeps the navigation stack that onBackPressed walks
     * back through.
     */
    private MyFragmentControl fragmentControl;
    /**
     * Starts as the intent's spot and is replaced by the server's copy after a successful upload,
     * so later sharing and results use the refreshed object.
     */
    private Spot currentSpot;
    /**
     * Defaults to true when the caller passes no "newspot" extra, so a missing flag takes the
     * create path.
     */
    private boolean newSpot;
    private final String INFO_KEY = "spotinfo";
    private final String EDIT_KEY = "spotedit";
    private SpotEditFragment editFragment;
    private RelativeLayout menuPanel, addSpotPanel;
    /**
     * Read from the intent and iterated only on the create path; if it is null, the loop throws
     * inside the try and the user sees the creation error toast.
     */
    private ArrayList<Uri> spotImageUri = null;
    /**
     * Request code for LocateSpotActivity, matched in onActivityResult.
     */
    private final int SPOT_LOCATE = 567;
    /**
     * Passed to the Facebook login dialogs, which take a Handler.
     */
    private Handler mHandler = new Handler();
    private final int DESTROY_ACTIVITY = 66;
    /**
     * Filled by the lookup thread started on preview and copied into the spot at upload. If the
     * lookup has not returned by then, the earlier value, initially empty, is used.
     */
    String locality = "";
    /**
     * Set from the spot's other-info text at upload; finishCreateSpot posts it as a comment only
     * when it is longer than two characters.
     */
    String comment = null;

    public Spot getCurrentSpot() {
        return currentSpot;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotinformationedit);

        fragmentControl = new MyFragmentControl();
        fragmentControl.SetFragmentManager(getSupportFragmentManager());

        // The spot arrives as a Parcelable under "currentspot"; a missing extra yields null and
        // takes the error branch below.
        currentSpot = (Spot) getIntent().getParcelableExtra("currentspot");

        spotImageUri = (ArrayList<Uri>) getIntent().getSerializableExtra("spotimageuri");
        newSpot = getIntent().getBooleanExtra("newspot", true);

        if (currentSpot == null) {
            SpotDiggerApplication.showErrorToast(this, "Can't retrieve spot information", 3000);
            finish();
        } else {
            // The container fragment must be attached before child fragments are added to it and
            // shown.
            getSupportFragmentManager().beginTransaction().add(R.id.spotInfoContentView, fragmentControl).commit();

            editFragment = new SpotEditFragment();
            editFragment.setCurrentSpot(currentSpot);
            fragmentControl.AddFragment(EDIT_KEY, editFragment);
            fragmentControl.ShowFragmentByKey(EDIT_KEY, true);

            // Runs only when a spot exists, because button setup reads the spot's sport category.
            initializeButtons();
        }

        TextView header = (TextView) findViewById(R.id.headerTitle);
        header.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        TextView previewHeader = (TextView) findViewById(R.id.addSpotHeaderTitle);
        previewHeader.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        // Open locate spot activity
        if (!newSpot) {
            // An existing spot goes straight to the locate screen; onActivityResult applies the
            // chosen coordinates, or closes this activity if the user backs out.
            locateSpotLocation(currentSpot);
        }
    }

    private void initializeButtons() {
        menuPanel = (RelativeLayout) findViewById(R.id.menuPanel);
        addSpotPanel = (RelativeLayout) findViewById(R.id.addSpotPanel);

        ImageButton backBtn = (ImageButton) findViewById(R.id.btnBack);
        ImageButton addSpotBackBtn = (ImageButton) findViewById(R.id.btnAddSpotBack);
        View.OnClickListener onBackListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        backBtn.setOnClickListener(onBackListener);
        addSpotBackBtn.setOnClickListener(onBackListener);

        Button previewBtn = (Button) findViewById(R.id.btnPreview);
        previewBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

        int buttonBackgroundColor, buttonBackgroundColor2;
        // Snow spots use the turquoise pair of colours and every other category uses the orange
        // pair; the first colour fills the buttons and the second fills two other views.
        if (currentSpot.getSportCategory() == SportCategory.SPOT_SNOW) {
            buttonBackgroundColor = this.getResources().getColor(R.color.bright_turqoise);
            buttonBackgroundColor2 = this.getResources().getColor(R.color.comment_turqoise);
        }
        else {
            buttonBackgroundColor = this.getResources().getColor(R.color.selected_orange);
            buttonBackgroundColor2 = this.getResources().getColor(R.color.washed_out_orange);
        }

        previewBtn.setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.view3).setBackgroundColor(buttonBackgroundColor2);
        findViewById(R.id.view1).setBackgroundColor(buttonBackgroundColor2);

        previewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resolves the place name from the current coordinates off the UI thread, because
                // the lookup may block; the result lands in the locality field read by the done
                // button.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        locality = SpotDiggerApplication.getLocationName(currentSpot.getLatitude(),
                                currentSpot.getLongitude());
                    }
                }).start();

                // Hide keyboard
                SpotDiggerApplication.hideKeyboard(EditSpotInformationActivity.this);
                // Get edit data
                currentSpot.processEditData(editFragment.getCurrentEditSections(), editFragment.getRatingView());

                // A name made only of spaces trims to empty and is rejected like null, so the
                // preview panel does not open.
                if (currentSpot.getName() == null || currentSpot.getName().trim().equals("")) {
                    SpotDiggerApplication.showErrorToast(EditSpotInformationActivity.this,
                                                         getString(R.string.spot_name_require_text), 3000);
                } else {
                    // Switch to the preview panel
                    menuPanel.setVisibility(View.INVISIBLE);
                    addSpotPanel.setVisibility(View.VISIBLE);

                    // Create information preview fragment
                    SpotInformationFragment infoFragment = new SpotInformationFragment();
                    // The preview turns off comments, likes, the menu panel and rating editing,
                    // and shows the spot with the images picked before this screen.
                    infoFragment.hideCommentLikeEdit();
                    infoFragment.setIsShowMenuPanelAndEditSection(false);
                    infoFragment.setIsRatingEditable(false);
                    infoFragment.setCurrentSpot(currentSpot);
                    infoFragment.setSpotPreviewImages(spotImageUri);
                    fragmentControl.AddFragment(INFO_KEY, infoFragment);
                    fragmentControl.ShowFragmentByKey(INFO_KEY, true);
                }
            }
        });

        Button doneBtn = (Button) findViewById(R.id.btnDoneAddSpot);
        doneBtn.setBackgroundColor(buttonBackgroundColor);
        doneBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled and goes into the async parameters with the
                // listener; in this activity it is dismissed explicitly only when image decoding
                // fails.
                LoadingDialog progressDialog = SpotDiggerApplication.getLoadingDialog(EditSpotInformationActivity.this);
                progressDialog.setHeader("UPLOADING", -1);
                progressDialog.setMessage("UPLOADING");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Reacts to the result of the create or update request; the status checks, UI
                // outcomes and error hooks below all come from the request machinery.
                SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
                    @Override
                    public void onRequestFinish(SpotDiggerRequestResult result) {
                        // Only HTTP 200 counts as success. Any other status shows an error and
                        // leaves the screen open.
                        if (result.GetStatus() == 200) {

                            // A new spot is shared on Facebook before leaving; the null branch can
                            // be reached if the background step left currentSpot null.
                            if (newSpot) {
                                if(currentSpot != null) {
                                    doShareCreateSpot(currentSpot);
                                }
                                else {
                                    finishCreateSpot();
                                }
                            } else {
                                // The updated spot goes back under "currentSpot", with a capital
                                // S, unlike the "currentspot" key this activity reads on entry.
                                Intent spotData = new Intent();
                                spotData.putExtra("currentSpot", currentSpot);
                                setResult(Activity.RESULT_OK, spotData);
                                finish();
                            }
                        } else {
                            // The error toast reflects which request was sent; the activity stays
                            // open so the user can retry.
                            if (newSpot)
                                SpotDiggerApplication.showErrorToast(EditSpotInformationActivity.this,
                                        "Spot creation failed", 3000);
                            else
                                SpotDiggerApplication.showErrorToast(EditSpotInformationActivity.this,
                                        "Can't update spot information", 3000);
                        }
                    }

                    @Override
                    public void doInBackground(SpotDiggerRequestResult result) {
                        // Parse spotID of newly created spot and call Spot
                        // Service to get up-to-date spot
                        if (result.GetStatus() == 200) {
                            // On status 200, currentSpot and whereToSendAfter are set here from a
                            // fetch by ID, and onRequestFinish then shares or returns that object.
                            if (newSpot) {
                                try {
                                    JSONObject object = new JSONObject(result.GetData());
                                    if ((object != null) && (object.has("id"))) {
                                        // The create response is parsed as JSON; without an "id"
                                        // key nothing is refetched and currentSpot stays the local
                                        // object.
                                        String spotID = object.getString("id");
                                        SpotDiggerRequest request = new SpotDiggerRequest(EditSpotInformationActivity.this);
                                        // When the fetch fails, the local copy is kept with the new ID.
                                        Spot createdSpot = request.getSpotByID(spotID);
                                        if (createdSpot != null) {
                                            currentSpot = createdSpot;
                                        } else {
                                            // Keeps the edited local object but stamps it with the
                                            // server ID, so sharing and commenting can still
                                            // address the new spot.
                                            currentSpot.setSpotID(spotID);
                                        }

                                        SpotDiggerApplication.whereToSendAfter = currentSpot;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                SpotDiggerRequest request = new SpotDiggerRequest(EditSpotInformationActivity.this);
                                // Refetches by the existing ID; this branch has no null check, so
                                // a failed fetch leaves currentSpot null.
                                currentSpot = request.getSpotByID(currentSpot.getSpotID());

                                SpotDiggerApplication.whereToSendAfter = currentSpot;
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationNeeded(Activity activity) {
                        // Shows the login dialog with no listener, so the upload is not retried
                        // after login; the user has to press done again.
                        SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
                    }

                    @Override
                    public void onConnectionTimeout(Activity activity) {
                        Toast.makeText(activity,activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNoInternetOrLocation(Activity activity) {
                        // Do nothing
                    }

                    @Override
                    public void onClientUpdateNeeded(Activity activity) {
                        SpotDiggerApplication.showErrorToast(activity,
                                activity.getString(R.string.client_version_error_message) ,5000);
                    }

                    @Override
                    public void onBackendErrorCode500(Activity activity) {
                        Toast.makeText(activity,activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onClientErrorCode422(Activity activity) {
                        Toast.makeText(activity,activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
                    }
                };

                SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(EditSpotInformationActivity.this,
                                                                           requestListener, progressDialog);

                // New spots are created together with their images and locality; existing spots
                // send only the spot fields through the update call.
                if (newSpot) {
                    // Create the spot together with its images
                    SpotDiggerRequest createRequest = new SpotDiggerRequest(EditSpotInformationActivity.this);
                    createRequest.setSpotDiggerAsyncParam(asyncParam);

                    // createSpotFromObject is reached only after every image URI has decoded into
                    // a bitmap. Any exception while reading them stops here, before the request is
                    // sent, and closes the upload dialog with the creation error.
                    try {
                        ArrayList<Bitmap> spotImages = new ArrayList<Bitmap>();
                        // Each URI is decoded into a full Bitmap in memory before sending, so many
                        // or large images add to memory use during upload.
                        for (Uri uri : spotImageUri) {
                            ContentResolver cr = getContentResolver();
                            cr.notifyChange(uri, null);
                            Bitmap currentImage = MediaStore.Images.Media.getBitmap(cr, uri);
                            spotImages.add(currentImage);
                        }
                        // Copies the looked-up place name into the spot just before sending, so
                        // the create request includes it.
                        currentSpot.setLocality(locality);
                        comment = currentSpot.getOtherInfo();
                        // The comment is kept both in this field for finishCreateSpot and in the
                        // application-wide static.
                        SpotDiggerApplication.commentToSendAfter = comment;

                        createRequest.createSpotFromObject(currentSpot, spotImages);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        SpotDiggerApplication.showErrorToast(EditSpotInformationActivity.this,
                                "Spot creation failed", 3000);
                    }
                } else {
                    SpotDiggerRequest updateRequest = new SpotDiggerRequest(EditSpotInformationActivity.this);
                    updateRequest.setSpotDiggerAsyncParam(asyncParam);

                    updateRequest.UpdateSpotInformation(currentSpot);
                }
            }
        });
    }

    private void locateSpotLocation(Spot editSpot) {
        Intent LocateSpotIntent = new Intent(this, LocateSpotActivity.class);
        // The locate screen is told this is not a new spot, and its result is matched by
        // SPOT_LOCATE.
        LocateSpotIntent.putExtra("currentspot", editSpot);
        LocateSpotIntent.putExtra("newspot", false);
        startActivityForResult(LocateSpotIntent, SPOT_LOCATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SPOT_LOCATE:
                if (resultCode == RESULT_OK) {
                    // Coordinates come back as integers in millionths of a degree; 52500000
                    // becomes 52.5, and a missing extra becomes 0.0.
                    int lat = data.getIntExtra("spotlocationlat", 0);
                    int lon = data.getIntExtra("spotlocationlon", 0);
                    currentSpot.setLocation((double) lat / 1000000, (double) lon / 1000000);
                } else {
                    System.gc();
                    finish();
                }

                break;

            default:
                break;
        }

        // Any OK result carrying "destroy" true closes this activity and passes the same flag to
        // its caller, so the chain of screens closes together.
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            boolean destroy = data.getBooleanExtra("destroy", false);

            if (destroy) {
                System.gc();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("destroy", true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        ArrayList<String> navigateStack = fragmentControl.getNavigateStack();

        for (String s : navigateStack) {
        }

        // navigateBack returning false means nothing is left to pop, so the activity closes;
        // returning to the edit fragment restores the menu panel.
        if (fragmentControl.navigateBack()) {
            if (fragmentControl.getCurrentFragment() == editFragment) {
                addSpotPanel.setVisibility(View.INVISIBLE);
                menuPanel.setVisibility(View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens a Flurry session with location reporting off; onStop closes it.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(this, getString(R.string.spot_digger_flurry_api_key));
    }

    @Override
    protected void onResume() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        super.onResume();
    }

    @Override
    protected void onStop() {
        ((LinearLayout) findViewById(R.id.mainBackground)).setBackgroundColor(Color.BLACK);
        System.gc();
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void doShareCreateSpot(final Spot currentSpot) {
        // Every outcome except AuthenticationNeeded ends in finishCreateSpot. After login
        // succeeds, the share is retried with the same spot; if login is cancelled, the flow moves
        // on without sharing. onNoInternetConnection does nothing, so nothing further happens from
        // this activity in that case.
        FBGraph.addNewSpot(EditSpotInformationActivity.this, currentSpot, new FBGraphListener() {
            @Override
            public void onRequestFinish(FBGraphResult result, Facebook facebook) {
                if (result == FBGraphResult.Succeed) {
                    Toast.makeText(EditSpotInformationActivity.this, "Sharing spot succeeded", Toast.LENGTH_LONG).show();
                    finishCreateSpot();
                } else if (result == FBGraphResult.Failed){
                    Toast.makeText(EditSpotInformationActivity.this, "Sharing spot failed", Toast.LENGTH_LONG).show();
                    finishCreateSpot();
                } else if (result == FBGraphResult.AuthenticationNeeded) {
                    SpotDiggerApplication.showFacebookLoginDialog(EditSpotInformationActivity.this, mHandler, new FacebookLoginDialogEventListener() {
                        @Override
                        public void onUserCancel() {
                            finishCreateSpot();
                        }

                        @Override
                        public void onFacebookLoginSucceed() {
                            doShareCreateSpot(currentSpot);
                        }
                    });
                } else if(result == FBGraphResult.PublishPermissionRequired) {
                    finishCreateSpot();
                }
                else if(result == FBGraphResult.UserCancel) {
                    finishCreateSpot();
                }
            }

            @Override
            public void onNoInternetConnection(Activity activity) {
            }
        }, SpotDiggerApplication.getLoadingDialog(EditSpotInformationActivity.this));
    }

    private void sendCommentAndFinish() {
        // Success and error both lead to the feed; an error first shows its message for 8000 ms,
        // so a failed comment does not block leaving.
        HelperFunctions.sendCommentForSpot(comment, currentSpot.getSpotID(), this, new HelperFunctions.SendCommentCallback() {
            @Override
            public void Success() {
                EditSpotInformationActivity.this.openBackToFeedAndFinish();
            }

            @Override
            public void Error(String error, int code) {
                SpotDiggerApplication.showErrorToast(EditSpotInformationActivity.this,
                        "Error: " + error, 8000);

                EditSpotInformationActivity.this.openBackToFeedAndFinish();
            }
        });
    }

    private void openBackToFeedAndFinish() {


        // Logs "Spot added skate side" for skate spots and "snow side" for every other category,
        // with the spot's Flurry map as parameters.
        FlurryAgent.logEvent(
                String.format(
                        "Spot added %s side",
                        currentSpot.getSportCategory() == SportCategory.SPOT_SKATE ? "skate" : "snow"
                ),
                currentSpot.getFlurryMap()
        );

        // Sets the "destroy" result so the calling screen closes too, then opens the feed for the
        // spot's category, with no animation.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("destroy", true);
        setResult(RESULT_OK, returnIntent);
        finish();
        Intent feedIntent = new Intent(this, FeedActivity.class);
        feedIntent.putExtra("sportcategory", SportCategory.toInteger(currentSpot.getSportCategory()));
        feedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(feedIntent, 777);
    }

    private void finishCreateSpot() {
        // Only comments longer than two characters are posted: null or "ok" go straight to the
        // feed, while "nice" is sent first.
        if(comment != null && comment.length() > 2) {
            sendCommentAndFinish();
        } else {
            openBackToFeedAndFinish();
        }
    }
}
