/*
 * Shows one spot's details inside a fragment container and swaps between an information fragment
 * and a report fragment. onCreate picks the spot from the launching intent or the application
 * instance, wires the action listener, then calls updateSpotView. updateSpotView builds the
 * fragments and footer buttons around currentSpot. refreshSpotData fetches the spot by ID and, on
 * success, rebuilds the view through the main-thread handler. Like, share and report actions
 * require a valid Facebook session: without one they open a login dialog and retry the same action
 * after it succeeds. The current spot is passed back to the caller as the activity result when the
 * user leaves.
 */
package iwa.mobile.android.spotdigger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.apis.OnActionListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.base_activity.BaseFragmentActivity;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.MyFragmentControl;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBGraph;
import iwa.mobile.android.spotdigger.facebook.FBGraphListener;
import iwa.mobile.android.spotdigger.facebook.FBGraphResult;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.fragments.ReportSpotFragment;
import iwa.mobile.android.spotdigger.fragments.SpotInformationFragment;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SpotInformationViewActivity extends BaseFragmentActivity{

	/**
	 * Spot shown on screen; replaced by refreshed copies from the server, and returned to the
	 * caller on back.
	 */
	private Spot currentSpot;
	/**
	 * Facebook state whose session validity gates the like, share and report actions; reassigned
	 * on every updateSpotView.
	 */
	private FBData fbData;
	/**
	 * Created when the activity is constructed, so runnables posted to it from request callbacks
	 * run on the main thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Also serves as a first-build flag: while null, updateSpotView still has to inflate the
	 * layout.
	 */
	private MyFragmentControl fragmentControl = null;
	private SpotInformationFragment informationFragment;
	private ReportSpotFragment reportSpotFragment;
	
	/**
	 * Tag under which the fragment control is placed in the content view by the replace
	 * transaction.
	 */
	private final String FRAGMENT_CONTROL_KEY = "fragmentcontrol";
	/**
	 * Keys under which the two fragments are registered with the fragment control and later shown
	 * by key.
	 */
	private final String INFORMATION_KEY = "information";
	private final String REPORT_KEY = "reportspot";
	
	public Spot getCurrentSpot() {
		return this.currentSpot;
	}
	
	/**
	 * Rebuilds the whole screen from currentSpot. Each call makes a new fragment control and new
	 * fragments that replace the previous ones in the container, so a refreshed spot is shown from
	 * scratch. The information fragment is shown first, then the footer buttons are rebound to the
	 * new state.
	 */
	protected void updateSpotView()
	{
		try
		{
			
			// Re-read on every rebuild so the click handlers below test the session held at that
			// time.
			fbData = FBUtility.initFacebookIfNecessary(this.getApplicationContext());
			if (fragmentControl == null) {
				// Only the first call inflates the layout; later rebuilds reuse the inflated
				// views.
				setContentView(R.layout.spotinformationview);
			}
			
			fragmentControl = new MyFragmentControl();
			this.fragmentControl.SetFragmentManager(this.getSupportFragmentManager());
			
			// With no spot there is nothing to show, so the user sees an error and the activity
			// closes.
			if (currentSpot == null) {
				SpotDiggerApplication.showErrorToast(this, "Can't retrieve spot information", 3000);
				this.finish();
			}
			else {
				this.getSupportFragmentManager().beginTransaction().replace(R.id.spotInfoContentView, fragmentControl, this.FRAGMENT_CONTROL_KEY).commit();
				
				informationFragment = new SpotInformationFragment();
				informationFragment.setCurrentSpot(currentSpot);
				informationFragment.setOnActionListener(actionListener);
				
				// The information fragment's back action behaves like the hardware back key,
				// returning the spot as the result.
				informationFragment.setOnBackListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SpotInformationViewActivity.this.onBackPressed();
					}
				});				
				this.fragmentControl.AddFragment(this.INFORMATION_KEY, informationFragment);
				
				reportSpotFragment = new ReportSpotFragment();
				reportSpotFragment.setCurrentSpot(currentSpot);
				// Backing out of the report form hides the keyboard and returns to the information
				// fragment instead of leaving.
				reportSpotFragment.setOnBackListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SpotDiggerApplication.hideKeyboard(SpotInformationViewActivity.this);
						fragmentControl.ShowFragmentByKey(INFORMATION_KEY, false);
					}
				});
				this.fragmentControl.AddFragment(this.REPORT_KEY, reportSpotFragment);
				
				fragmentControl.ShowFragmentByKey(this.INFORMATION_KEY, false);
				
				
				initializeFooterButtons();
			}
			
			
			
		}
		catch(Exception ex)
		{
		}
	}
	
	
	/**
	 * Reloads currentSpot from the server by its ID. The network call is asynchronous; only a 200
	 * response with a parsable body leads to a rebuild.
	 */
	private void refreshSpotData()
	{
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {

			@Override
			public void onRequestFinish(final SpotDiggerRequestResult result) {
				// The parse and view rebuild are posted to mHandler so fragment work happens on
				// the main thread.
				if (result.GetStatus()==HttpURLConnection.HTTP_OK) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A failed parse keeps the spot shown so far.
							Spot refreshedSpot = getSpotByRequestResult(result);
							if (refreshedSpot != null) {
								currentSpot = refreshedSpot;
								updateSpotView();
							}
							else {
								SpotDiggerApplication.showErrorToast(SpotInformationViewActivity.this, "Can't retrieve spot information", 3000);
							}
						}
					});
					
				} else {
					// Any non-200 status that reaches this callback keeps the current spot and
					// only reports the failure.
					SpotDiggerApplication.showErrorToast(SpotInformationViewActivity.this, "Can't retrieve spot information", 3000);
				}
			}

			@Override
			public void doInBackground(SpotDiggerRequestResult result) {
			}

			@Override
			public void onAuthenticationNeeded(Activity activity) {
				// A null login listener means nothing is retried after the user signs in.
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}

			@Override
			public void onConnectionTimeout(Activity activity) {
				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onNoInternetOrLocation(Activity activity) {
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
		};
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, null);
		SpotDiggerRequest getRequest = new SpotDiggerRequest(this);
		
		// Without a spot there is no ID to request; updateSpotView then reports the error and
		// finishes.
		if (currentSpot == null) {
			updateSpotView();
			return;
		}
		
		getRequest.setSpotDiggerAsyncParam(asyncParam);
				
		getRequest.getSpotByID(currentSpot.getSpotID());
	}
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                        
        // Two launch modes: the spot shared through the application instance, or a parcelled spot
        // under "currentspot".
        boolean takeFromApp = getIntent().getExtras().getBoolean("take_spot_from_app_instance");
        if (takeFromApp && SpotDiggerApplication.showSpot!=null) {
        	String comment = getIntent().getExtras().getString("sendcomment");
        	this.currentSpot = SpotDiggerApplication.showSpot;
        	// The app-wide spot may be stale, so it is shown and a fresh copy is also requested.
        	this.refreshSpotData();
        	
        	// A "sendcomment" extra turns this screen into a pass-through to the feed. For
        	// example, "nice" (4 characters) is posted and the feed opens only on success; "ok" (2
        	// characters) is not posted and the feed opens at once.
        	if (comment!=null) {
        		if (comment.length() > 2) {
        			HelperFunctions.sendCommentForSpot(comment, currentSpot.getSpotID(), this, new HelperFunctions.SendCommentCallback() {
						
						@Override
						public void Success() {
							Intent newIntent = new Intent(SpotInformationViewActivity.this, FeedActivity.class);
		                	// The feed is opened for the spot's sport category, and this activity
		                	// finishes so back does not return here.
		                	newIntent.putExtra("sportcategory", SportCategory.toInteger(currentSpot.getSportCategory()));
		                	newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		                	SpotInformationViewActivity.this.startActivityForResult(newIntent, 777);
		                	SpotInformationViewActivity.this.finish();
						}
						
						@Override
						public void Error(String error, int code) {
							// On failure the activity stays open on the spot and shows the
							// server's error text for 8 seconds.
							SpotDiggerApplication.showErrorToast(SpotInformationViewActivity.this, "Error: " + error, 8000);
						}
					});
        		} else {
        			Intent newIntent = new Intent(SpotInformationViewActivity.this, FeedActivity.class);
                	newIntent.putExtra("sportcategory", SportCategory.toInteger(currentSpot.getSportCategory()));
                	newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	SpotInformationViewActivity.this.startActivityForResult(newIntent, 777);
                	SpotInformationViewActivity.this.finish();
        		}
        	}
        	
        } else {
        	this.currentSpot = (Spot) this.getIntent().getParcelableExtra("currentspot");
        }
                
        // Assigned before the first updateSpotView, which hands it to the fragment it builds.
        actionListener = new OnActionListener() {
			
			// Like from inside the fragment; same gating as the footer like button: an active
			// session toggles the favourite directly, otherwise toggling happens only after a
			// successful login.
			@Override
			public void onLike()
			{
				if (fbData.facebook.isSessionValid()) {
					doSetSpotFavorite();
				} else {
					SpotDiggerApplication.showFacebookLoginDialog(SpotInformationViewActivity.this, mHandler, new FacebookLoginDialogEventListener() {
						
						@Override
						public void onUserCancel() {
						}
						
						@Override
						public void onFacebookLoginSucceed() {
							doSetSpotFavorite();
						}
					});
				}
			} 
			
			@Override
			public void OnReport() 
			{
				// Reporting needs a session; cancelling the login leaves the information fragment
				// on screen.
				if (!fbData.facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(SpotInformationViewActivity.this, mHandler, new FacebookLoginDialogEventListener() {
						
						@Override
						public void onUserCancel() {
						}
						
						@Override
						public void onFacebookLoginSucceed() {
							fragmentControl.ShowFragmentByKey(REPORT_KEY, false);
						}
					});
				} else {
					fragmentControl.ShowFragmentByKey(REPORT_KEY, false);
				}
			}
			
			@Override
			public void onMap() 
			{
				showSpotLocation();
			}

			@Override
			public void refresh()
			{
				// Lets the fragment trigger a server reload of the spot shown.
				refreshSpotData();				
			}
		};      
        
        updateSpotView();
    }
    
    
    /**
     * Set in onCreate before the first updateSpotView, which hands it to every information
     * fragment it creates.
     */
    OnActionListener actionListener;
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Settings is handled here; every other item falls through to the superclass and its
        // return value.
        boolean rv = true;
        switch(item.getItemId())
        {
            case R.id.settings:
            {
                Intent settingsActivity = new Intent(this, SettingsActivity.class);
                startActivity(settingsActivity);
                break;
            }
            default:
            {
                rv = super.onOptionsItemSelected(item);
                break;
            }
        }
        return rv;
    }
    
	/**
	 * Binds the footer buttons of the inflated layout. It runs on every rebuild, so listeners and
	 * the like image always reflect the latest currentSpot.
	 */
	private void initializeFooterButtons()
	{
		//report spot
		ImageButton reportBtn = (ImageButton) findViewById(R.id.btnReportSpot);
		reportBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (!fbData.facebook.isSessionValid()) {
					SpotDiggerApplication.showFacebookLoginDialog(SpotInformationViewActivity.this, mHandler, new FacebookLoginDialogEventListener() {
						
						@Override
						public void onUserCancel() {
						}
						
						@Override
						public void onFacebookLoginSucceed() {
							fragmentControl.ShowFragmentByKey(REPORT_KEY, false);
						}
					});
				} else {
					fragmentControl.ShowFragmentByKey(REPORT_KEY, false);
				}
			}
		});
		
		//share spot
		Button shareBtn = (Button) this.findViewById(R.id.btnShareSpot);
		// The share button is treated as optional in the layout; when absent, no typeface or
		// listener is set.
		if (shareBtn!=null) {
			shareBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		}
		
		if (shareBtn != null) {
			shareBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					if (fbData.facebook.isSessionValid()) {
						doShareSpot();
					} else {
						SpotDiggerApplication.showFacebookLoginDialog(SpotInformationViewActivity.this, mHandler, new FacebookLoginDialogEventListener() {
							
							@Override
							public void onUserCancel() {
							}
							
							@Override
							public void onFacebookLoginSucceed() {
								doShareSpot();
							}
						});
					}
				}
			});
		}
				
		//like spot
		ImageButton likeBtn = (ImageButton) this.findViewById(R.id.btnLikeSpot);
		// The like image is set before the listener so the button shows the favourite state as
		// soon as the screen is built.
		resetLikeSpotButtonImage(likeBtn);
		likeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (fbData.facebook.isSessionValid()) {
					doSetSpotFavorite();
				} else {
					SpotDiggerApplication.showFacebookLoginDialog(SpotInformationViewActivity.this, mHandler, new FacebookLoginDialogEventListener() {
						
						@Override
						public void onUserCancel() {
						}
						
						@Override
						public void onFacebookLoginSucceed() {
							doSetSpotFavorite();
						}
					});
				}
			}
		});
		
		//map spot location
		ImageButton showMapBtn = (ImageButton) this.findViewById(R.id.btnShowSpotMap);
		showMapBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSpotLocation();				
			}
		});
	}
	
	
	/**
	 * Logs the map click with the spot's analytics map, then opens the map screen with the spot
	 * held by the information fragment.
	 */
	private void showSpotLocation()
	{
		FlurryAgent.logEvent("Clicks on MAP from spot view", currentSpot.getFlurryMap());
		Intent mapViewActivity = new Intent(SpotInformationViewActivity.this, SpotInformationMapActivity.class);        	
		mapViewActivity.putExtra("currentspot", informationFragment.getCurrentSpot());
		startActivity(mapViewActivity);
	}
	
	private void doShareSpot()
	{
		// Posts the spot through the Facebook graph helper while a loading dialog is shown.
		FBGraph.shareSpot(this, this.currentSpot, new FBGraphListener() {
			
			@Override
			public void onRequestFinish(FBGraphResult result, Facebook facebook) {
				if(result==FBGraphResult.Succeed) {
					Toast.makeText(SpotInformationViewActivity.this, "Sharing spot succeeded", Toast.LENGTH_LONG).show();
							
				} else if(result==FBGraphResult.Failed) {
					Toast.makeText(SpotInformationViewActivity.this, "Sharing spot failed", Toast.LENGTH_LONG).show();
							
				} else if (result==FBGraphResult.AuthenticationNeeded) {
					// When the session is missing, the share is retried after a successful login;
					// cancel drops it.
					SpotDiggerApplication.showFacebookLoginDialog(SpotInformationViewActivity.this, mHandler, new FacebookLoginDialogEventListener() {
						
						@Override
						public void onUserCancel() {
						}
						
						@Override
						public void onFacebookLoginSucceed() {
							doShareSpot();
						}
					});
				} else if(result==FBGraphResult.PublishPermissionRequired) {
					// Requests the publish permissions; every dialog outcome is ignored, so the
					// user has to tap share again after granting them.
					facebook.authorize(SpotInformationViewActivity.this, FBUtility.PERMISSSIONS, -1, new DialogListener() {
						
						@Override
						public void onFacebookError(FacebookError e) {
								
						}
						
						@Override
						public void onError(DialogError e) {
								
						}
						
						@Override
						public void onComplete(Bundle values) {
								
						}
						
						@Override
						public void onCancel() {
								
						}
					});
				}
			}

			@Override
			public void onNoInternetConnection(Activity activity) {
						
			}
		}, SpotDiggerApplication.getLoadingDialog(this));
	}
	
	
	/**
	 * Toggles the favourite flag on the server: a favourite spot is removed, any other is added
	 * and the like is logged. The local flag is not flipped here; it changes only when a
	 * re-fetched spot replaces currentSpot.
	 */
	private void doSetSpotFavorite()
	{
		// The progress indicator is only touched while the information fragment is on screen; each
		// failure callback applies the same check before hiding it.
		if (fragmentControl.getCurrentFragment() == informationFragment) {
			informationFragment.showAddFavoriteProgress();
		}
		
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {

			@Override
			public void onRequestFinish(SpotDiggerRequestResult result) {
				if (result.GetStatus()==HttpURLConnection.HTTP_OK) {
					// A second, asynchronous reload that rebuilds the whole view, which redraws
					// the like button from the updated favourite flag.
					refreshSpotData();
					
					try {
						// Request callbacks may not run on the main thread, so the progress is
						// hidden through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								if (fragmentControl.getCurrentFragment() == informationFragment) {
									informationFragment.hideAddFavoriteProgress();
								}
							}
						});
		            }
		          catch (Exception ex) {
		        	  ex.printStackTrace();
		          }
				}
			}

			@Override
			public void doInBackground(SpotDiggerRequestResult result) {
				SpotDiggerRequest request = new SpotDiggerRequest(SpotInformationViewActivity.this);
				// Runs off the main thread after the favourite change succeeds and replaces
				// currentSpot with a fresh copy fetched by ID, so the toggle state read by the
				// next like tap reflects the server. A failed fetch keeps the spot.
				Spot likedSpot = request.getSpotByID(currentSpot.getSpotID());
				if (likedSpot != null) {
					currentSpot = likedSpot;
				}
			}

			@Override
			public void onAuthenticationNeeded(Activity activity) {
				if (fragmentControl.getCurrentFragment() == informationFragment) {
					informationFragment.hideAddFavoriteProgress();
				}
				
				// After the progress is hidden the login dialog opens; the favourite change is not
				// retried afterwards.
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}

			@Override
			public void onConnectionTimeout(Activity activity) {
				if (fragmentControl.getCurrentFragment() == informationFragment) {
					informationFragment.hideAddFavoriteProgress();
				}
				
				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNoInternetOrLocation(Activity activity) {
				
			}
			
			@Override
			public void onClientUpdateNeeded(Activity activity) {
				if (fragmentControl.getCurrentFragment() == informationFragment) {
					informationFragment.hideAddFavoriteProgress();
				}
				SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
			}

			@Override
			public void onBackendErrorCode500(Activity activity) {
				if (fragmentControl.getCurrentFragment() == informationFragment) {
					informationFragment.hideAddFavoriteProgress();
				}
				
				Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onClientErrorCode422(Activity activity) {
				if (fragmentControl.getCurrentFragment() == informationFragment) {
					informationFragment.hideAddFavoriteProgress();
				}
				
				Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
			}
		};
		
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, null);
		SpotDiggerRequest favRequest = new SpotDiggerRequest(this);
		
		favRequest.setSpotDiggerAsyncParam(asyncParam);
		// Chooses the endpoint from the flag held now; two taps before a refresh completes both
		// read the same flag.
		if (currentSpot.isFavorite()) {
			favRequest.removeUserFavoriteSpotByID(currentSpot.getSpotID());
		} else {
			FlurryAgent.logEvent("Spot likes", currentSpot.getFlurryMap());
			favRequest.addUserFavoriteSpotByID(currentSpot.getSpotID());
		}
	}
	
	
	
	
	/**
	 * Picks the liked or not-liked drawable from currentSpot and brings the visible fragment in
	 * line with it. The information fragment gets the new spot and like graphics; the report
	 * fragment redisplays its spot cell.
	 */
	private void resetLikeSpotButtonImage(ImageButton likeBtn)
	{
		if (currentSpot.isFavorite()) {
			likeBtn.setImageDrawable(getResources().getDrawable(R.drawable.spotinfo_liked_spot_ani_button));
		} else {
			likeBtn.setImageDrawable(getResources().getDrawable(R.drawable.spotinfo_like_spot_ani_button));
		}
		
		if (this.fragmentControl.getCurrentFragment() == this.informationFragment) {
			informationFragment.setCurrentSpot(currentSpot);
			informationFragment.resetLikeGraphics(currentSpot.isFavorite());
		} else if (this.fragmentControl.getCurrentFragment() == this.reportSpotFragment) {
			reportSpotFragment.showSpotInformationCell();
		}
	}
    
    /**
     * Replaces the default back handling: the caller always gets RESULT_OK with the latest
     * currentSpot, including any favourite change.
     */
    public void onBackPressed() 
    {
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("currentspot", currentSpot);
    	this.setResult(RESULT_OK, returnIntent);
		System.gc();
		this.finish();    	
    }
    
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit RGBA window format once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }
    
    @Override
    protected void onStart() {
         super.onStart();
         // Location reporting is switched off before the analytics session starts; onStop ends the
         // session opened here.
         FlurryAgent.setReportLocation(false);
         FlurryAgent.onStartSession(this, getString(R.string.spot_digger_flurry_api_key));
     }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onStop() {
         super.onStop();
         FlurryAgent.onEndSession(this);
    }


	/**
	 * Any returning activity, whatever the request or result code, triggers a reload of the spot.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshSpotData();
	}


	/**
	 * Builds the matching Spot subclass from the response JSON, or returns null. "spot_category"
	 * selects skate or snow and "spot_kind" selects park/resort, shop, or street for every other
	 * kind. For example, category skate with kind shop gives a SkateShop. Snow with an unlisted
	 * kind gives a SnowStreet. A category that is neither skate nor snow, or any parse exception,
	 * gives null.
	 */
	private Spot getSpotByRequestResult(SpotDiggerRequestResult result)
	{
		Spot spot = null;
		
		try {
			if (result != null) {
				String jsonString = result.GetData();
				JSONObject spotJson = new JSONObject(jsonString);
				
				SportCategory currentCategory = SportCategory.fromString(spotJson.getString("spot_category"));
				SpotType currentKind = SpotType.fromString(spotJson.getString("spot_kind"));
				
				if (currentCategory == SportCategory.SPOT_SKATE) {
					if (currentKind == SpotType.SPOT_TYPE_PARK_RESORT) {
						// Each model is built from the raw response string, so the JSONObject here
						// is only used to choose the type.
						spot = new SkatePark(result.GetData());
					} else if (currentKind == SpotType.SPOT_TYPE_SHOP) {
						spot = new SkateShop(result.GetData());
					} else { // street
						spot = new SkateStreet(result.GetData());
					}
				} else if (currentCategory == SportCategory.SPOT_SNOW) {
					if (currentKind == SpotType.SPOT_TYPE_PARK_RESORT) {
						spot = new SnowResort(result.GetData());
					} else if (currentKind == SpotType.SPOT_TYPE_SHOP) {
						spot = new SnowShop(result.GetData());
					} else { // street
						spot = new SnowStreet(result.GetData());
					}
				}
			} else {
				spot = null;
			}
		} catch (Exception ex) {
			spot = null;
		}
		
		return spot;
	}
}
