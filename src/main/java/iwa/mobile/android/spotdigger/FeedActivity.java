/*
 * Shows a paged feed of spot events for one sport category, read from the intent, in a
 * pull-to-refresh list, and opens a spot, its photo or its map location when a row asks for it.
 * One SpotDiggerRequest, given one listener and progress indicator in onCreate, fetches every feed
 * page. Each 200 answer is parsed into SpotFeedData rows that are added to feedArray, which the
 * adapter draws after notifyDataSetChanged. The fields skip, _reloading, isLoadingMoreFeed, skipTo
 * and prevSkip are shared by the scroll and refresh listeners, the adapter's reload callback and
 * the request listener, and they decide whether an answer replaces the list or extends it. Opening
 * a row sends a separate one-off request for the full spot and starts the matching activity on the
 * main thread.
 */
package iwa.mobile.android.spotdigger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MadsAdView.MadsAdView;
import com.flurry.android.FlurryAgent;

import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.base_activity.BaseFragmentActivity;
import iwa.mobile.android.spotdigger.custom_controls.CustomLoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.MadsDisplayView;
import iwa.mobile.android.spotdigger.custom_controls.PullToRefreshListView;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.PageOption;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotFeedArrayAdapter;
import iwa.mobile.android.spotdigger.models.SpotFeedData;
import iwa.mobile.android.spotdigger.models.SpotType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row actions from the adapter (reload, open item, spot, photo or location) come back here through
 * ReloadListener. The List and Map buttons start the other page and then finish this activity.
 */
public class FeedActivity extends BaseFragmentActivity implements SpotFeedArrayAdapter.ReloadListener {
	private static final int GOOGLE_MAP_VIEW = 0;
	private static final int LISTVIEW = 0;	
	private SpotFeedArrayAdapter adapter;	
	private SportCategory currentSportCategory;		
		
	private PullToRefreshListView feedListView;
	/**
	 * Backing rows for the adapter. The list is only cleared or added to in place, never replaced,
	 * and each change is announced through refreshTableData.
	 */
	private ArrayList<SpotFeedData> feedArray = new ArrayList<SpotFeedData>();
	/**
	 * Footer row shown while more pages are expected. Its presence is what lets the scroll
	 * listener fetch the next page.
	 */
	private View loadingMoreSpotView;
	/**
	 * Set when a bottom-of-list fetch starts, so repeated onScroll calls at the bottom send only
	 * one request.
	 */
	private boolean isLoadingMoreFeed = false;
	/**
	 * One request object serves every feed page; its listener and progress view are attached in
	 * onCreate.
	 */
	private SpotDiggerRequest request;
	private PageOption selectedPage;
	
	// Refreshing variable
    private int skip = 0;
    /**
     * skip above is the offset of the next page and grows by 10 per successful answer. _reloading
     * is true while the next answer should replace the list instead of extending it. It starts
     * true, so the first fetch from onCreate is handled as a reload.
     */
    private boolean _reloading = true;

	/**
	 * Main-thread handler used to post spot launches and to show the Facebook login dialog.
	 */
	private Handler mHandler = new Handler();
	
	int runcount = 0;
	/**
	 * Row index to scroll to after a reload started by the adapter; zero means no jump.
	 */
	int skipTo = 0;
	/**
	 * Offset saved from before an adapter reload and sent along with the reset skip of zero; -1
	 * means none is pending.
	 */
	int prevSkip = -1;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
       

        // Falls back to category value 1 when the caller passes no sportcategory extra.
        currentSportCategory = SportCategory.fromInteger(
        		getIntent().getIntExtra("sportcategory",1));
        setContentView(R.layout.spotfeedactivity);
        
        feedListView = (PullToRefreshListView)findViewById(R.id.feedListTable);
        
        // This runs before loadingMoreSpotView is inflated below. That is fine because no footer
        // exists yet, so removeLoadingMoreSpotView never touches the still-null view. With
        // _reloading true, it also leaves the empty feedArray alone.
        resetSkipAndListDictionary();		
		
		ProgressBar loadingIndicator = (ProgressBar)findViewById(R.id.progressBar1);
		loadingIndicator.setIndeterminate(true);
		
		feedListView.setFastScrollEnabled(false);
		//see if we are at the bottom, should allow to load more stuff, similar to pulling to the bottom.
		feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Implementation of the AbsListView.OnScrollListener
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (view.getId() == R.id.feedListTable) {
					final int lastItem = firstVisibleItem + visibleItemCount;
					// The sum equals the item count only when the bottom row, which is the footer
					// if present, is on screen. For example, first row 15 with 6 visible rows out
					// of 21 items gives 15 + 6 = 21.
					if (lastItem == totalItemCount) {
						// A footer means the last page came back full, so another page may exist.
						// Without a footer the list is complete and nothing is fetched.
						if (feedListView.getFooterViewsCount() > 0) {
							// onScroll keeps firing while the bottom stays visible, and this flag
							// lets only the first call send a request.
							if (!isLoadingMoreFeed) {
								isLoadingMoreFeed = true;
								doRefreshFeed();
							}
						}
					}
				}
			}		
		});
		feedListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The fetch is marked as a reload before the reset, so the reset keeps the old
				// rows on screen until the answer clears and replaces them.
				_reloading = true;				
				resetSkipAndListDictionary();
				doRefreshFeed();
			}
		});	
		
		loadingMoreSpotView = getLayoutInflater().inflate(R.layout.spotlistloading,null,false);
		TextView loadingText = (TextView)loadingMoreSpotView.findViewById(R.id.loadingLabel);
		loadingText.setTypeface (SpotDiggerApplication.FuturaBoldTypeFace);
		loadingText.setText(getString(R.string.spottable_loadmoreevent));
		
		// feedArray is handed to the adapter and afterwards only changed in place, so
		// notifyDataSetChanged is enough to redraw it.
		adapter = new SpotFeedArrayAdapter(this, this, feedArray);
        feedListView.setAdapter(adapter);
        adapter.setReloadListener(this);
        
		request = new SpotDiggerRequest (this);
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener()
		{
			public void onAuthenticationNeeded(Activity activity){					
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}
			
			public void doInBackground(SpotDiggerRequestResult result){

								
			}
			// Handles every feed answer: first load, pull refresh, adapter reload or bottom
			// load-more. The value of _reloading set when the fetch began decides between
			// replacing and appending.
			public void onRequestFinish(SpotDiggerRequestResult result) {
				
				
				
			if (result.GetStatus() == 200){						
					
	
					// Clearing here, not when the fetch starts, keeps the old rows visible while a
					// reload is in flight.
					if (_reloading == true)
					{
						feedArray.clear();
					}
					
					// skip counts the rows requested so far and grows by one page of 10 per 200
					// answer: 0 to 10 after the first page, then 10 to 20 after one load-more.
					skip += 10;
					
					ArrayList<SpotFeedData> newFeedData = 
		            		createSpotFeedArrayFromSpotFeedArrayData(result.GetData());
					//add to feed array
					for (SpotFeedData spotFeedData : newFeedData) {
						// Entries without an event are dropped, so they are never shown and don't
						// count toward the full-page check below.
						if(spotFeedData.getEvent()!=null)
							feedArray.add(spotFeedData);
					}
					// With no rows, the footer stays as it was and a load-more answer triggers no
					// redraw here.
					if(feedArray.size() > 0){                                  
			           
			            // The footer stays only while every page so far came back full. With skip
			            // at 20, 20 rows keep it, while 17 rows remove it and stop further bottom
			            // fetches.
			            if (feedArray.size() == skip)
						{
							addLoadingMoreSpotView();
						}
						else
						{
							removeLoadingMoreSpotView();
						}
						
			           
			            // Load-more answers redraw here; reload answers redraw in the block at the
			            // end of this method.
			            if (_reloading == false)
						{
			            	refreshTableData();
						}			            
		            }	
				}
				else{
					// On a non-200 status a reload empties the list (redrawn below), a load-more keeps
					// the loaded rows, and the pull header offers a retry.
					SpotDiggerApplication.showErrorToast(FeedActivity.this, "non ok "+ result.GetStatus(),5000);					
					if (_reloading == true)
					{
						feedArray.clear();
					}
					// This path leaves skip unchanged, so a retry asks for the same page again.
					feedListView.onRefreshComplete("Could not load. Tap here to try again.");
				}
				// This flag is cleared here and in the timeout, no-internet, 500 and 422 callbacks,
				// so a load-more answer is needed before the scroll listener can fire another one.
				isLoadingMoreFeed = false;
				
				// Ends a reload: later fetches will append, the pull header collapses, and the
				// list redraws, which also shows the emptied list after a failed reload.
				if (_reloading == true)
				{
					_reloading = false;					
					feedListView.onRefreshComplete();
					refreshTableData();
					
					feedListView.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
			}
		// The failure callbacks end the pending fetch without touching rows or skip, so the list
		// keeps what it had and a later pull can retry.
		@Override
		public void onConnectionTimeout(Activity activity){
			_reloading = false;
			isLoadingMoreFeed = false;
			feedListView.onRefreshComplete();
			Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning),Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onNoInternetOrLocation(Activity activity) {	
			_reloading = false;
			isLoadingMoreFeed = false;
			SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.notification_nointernet), 5000);			
			feedListView.onRefreshComplete();
		}
		
		@Override
		public void onClientUpdateNeeded(Activity activity) {
			_reloading = false;
			feedListView.onRefreshComplete();
			SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
		}

		@Override
		public void onBackendErrorCode500(Activity activity) {
			_reloading = false;
			isLoadingMoreFeed = false;
			feedListView.onRefreshComplete();
			Toast.makeText(activity, activity.getString(R.string.network_error_500),Toast.LENGTH_LONG).show();
		}

		@Override
		public void onClientErrorCode422(Activity activity) {
			_reloading = false;
			isLoadingMoreFeed = false;
			feedListView.onRefreshComplete();
			Toast.makeText(activity, activity.getString(R.string.client_error_422),Toast.LENGTH_LONG).show();			
		}
		};
		// Feed fetches show progress in the inline progressBar1 instead of the modal dialog used
		// when opening a spot.
		LoadingDialog mDialog = new CustomLoadingDialog(this, (ProgressBar)findViewById(R.id.progressBar1));  
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, mDialog);		
		// The request must carry this listener and indicator before the first fetch below.
		request.setSpotDiggerAsyncParam(asyncParam);
		
		InitializeButtons();
		
		
		// First fetch; with _reloading still true from its field value, its answer replaces the
		// list.
		doRefreshFeed();

        // The ad SDK is initialized before the banner is set up.
        MadsAdView.init(getApplicationContext());
        showTopBannerAd();
       }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.menu, menu);
	   return true;
	  }

    /**
     * Only the settings item is handled here; any other item goes to the base class, and its
     * answer is returned.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
			  boolean result=true;
	   switch (item.getItemId())
	   {
	
	   case R.id.settings: 
		    Intent SettingToStartActivity = new Intent(this, SettingsActivity.class);
		    startActivity(SettingToStartActivity);
		    break;
		
	   default: result=super.onOptionsItemSelected(item);
	   }
	   return result;
	} 
    
    /**
     * Ad sessions resume and sleep in step with the activity's foreground state.
     */
    @Override
	protected void onResume() {
		super.onResume();
	    MadsAdView.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    MadsAdView.sleepSession();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler = null;
    }
	
	private void showSelectedSpot(final SpotFeedData selectedFeed)
	{
		showSelectedSpot(selectedFeed, null);
	}
	
	/**
	 * Fetches the full spot by ID with its own request and a wait dialog, then opens either the
	 * full-screen photo or the spot information screen.
	 */
	private void showSelectedSpot(final SpotFeedData selectedFeed, final SpotFeedData extra)
	{		
		String spotID = selectedFeed.getSpotID();
		
		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener()
		{
			
			public void onAuthenticationNeeded(Activity activity){					
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}
			
			public void doInBackground(SpotDiggerRequestResult result){
				

            }
			public void onRequestFinish(final SpotDiggerRequestResult result) {
				// Only a 200 answer opens anything; other statuses open nothing.
				if (result.GetStatus() == 200){						
					//go and show the information
					mHandler.post(new Runnable(){       		 
			          		 public void run() {
									
			          			// Runs on the main thread through mHandler. getSpotByRequestResult
			          			// gives null for an unknown category or data it can't parse.
			          			Spot currentSpot = getSpotByRequestResult(result);
			          			
			          			// The photo viewer opens only for photo rows whose spot has at
			          			// least one photo. A photo row of a spot with no photos falls back
			          			// to the spot information screen.
			          			if (selectedFeed.getTarget().equalsIgnoreCase("photo")
			          				&& currentSpot.totalPhotos() > 0)
			          			{	
			          				SpotDiggerApplication
			          					.showFullScreenImageActivity(FeedActivity.this, currentSpot, selectedFeed.getPhotoID());
			          			}
			          			else
			          			{
			          				Intent intent = new Intent(FeedActivity.this, SpotInformationViewActivity.class);
			          				intent.putExtra("currentspot",currentSpot);		
									intent.putExtra("take_spot_from_app_instance",true);
				          			// The spot is also stored on the application, and the
				          			// take_spot_from_app_instance flag tells the next screen to
				          			// read it from there.
				          			SpotDiggerApplication.showSpot = currentSpot;
				          			intent.putExtra("calleractivity", "FeedActivity");
			          				startActivity(intent);
			          			}
			          				
					          		
				          		}});			          					
						}
			}
		// These failure callbacks share the feed's _reloading flag and pull header, so they also
		// end any pending pull refresh.
		@Override
		public void onConnectionTimeout(Activity activity){
			_reloading = false;
			feedListView.onRefreshComplete();
			Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning),Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onNoInternetOrLocation(Activity activity) {	
			_reloading = false;
			Toast.makeText(activity, "No Internet", Toast.LENGTH_LONG).show();
			feedListView.onRefreshComplete();
		}
		
		@Override
		public void onClientUpdateNeeded(Activity activity) {
			_reloading = false;
			feedListView.onRefreshComplete();
			SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
		}

		@Override
		public void onBackendErrorCode500(Activity activity) {
			_reloading = false;
			feedListView.onRefreshComplete();
			Toast.makeText(activity, activity.getString(R.string.network_error_500),Toast.LENGTH_LONG).show();
		}
		
		// A 422 here only shows a toast and leaves the feed flags unchanged.
		@Override
		public void onClientErrorCode422(Activity activity) {
			Toast.makeText(activity, activity.getString(R.string.client_error_422),Toast.LENGTH_LONG).show();			
		}
    	};
		
		// Opening a spot shows a modal dialog that the user can't dismiss by cancelling.
		LoadingDialog mDialog = SpotDiggerApplication.getLoadingDialog(this);
		mDialog.setMessage(getResources().getString(R.string.progress_wait_string));
		mDialog.setCancelable(false);			
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, mDialog);
		
		// A fresh request per open leaves the shared feed request and its listener untouched.
		SpotDiggerRequest getRequest = new SpotDiggerRequest(this);
		getRequest.setSpotDiggerAsyncParam(asyncParam);	
		getRequest.getSpotByID(spotID);
		
	}
	
	/**
	 * Picks the Spot subclass from spot_category and spot_kind: skate or snow first, then
	 * park/resort, shop, or anything else as street. A category that is neither leaves the result
	 * null. Any parse or constructor exception is printed and also yields null.
	 */
	private Spot getSpotByRequestResult(SpotDiggerRequestResult result)
	{
		//build the matching spot model from the returned data
		JSONObject spotJSON;
		String spotJSONString;
		Spot spot = null;
		try {
			spotJSONString = result.GetData();
			spotJSON = new JSONObject(spotJSONString);
			SportCategory currentCategory = SportCategory.fromString(spotJSON.getString("spot_category"));
	    	SpotType currentKind = SpotType.fromString(spotJSON.getString("spot_kind"));
	    	
	    	if (currentCategory == SportCategory.SPOT_SKATE)
	    	{
	    		if (currentKind == SpotType.SPOT_TYPE_PARK_RESORT)
	    		{
					spot = new SkatePark(result.GetData());
	    		}
	    		else if(currentKind == SpotType.SPOT_TYPE_SHOP)
	    		{
	    			spot = new SkateShop(result.GetData());
	    		}
	    		else
	    		{
		    		spot = new SkateStreet(result.GetData());
	    		}
	    	}
	    	else if (currentCategory == SportCategory.SPOT_SNOW)
	    	{
	    		if (currentKind == SpotType.SPOT_TYPE_PARK_RESORT)
	    		{
	    			spot = new SnowResort(result.GetData());
	    		}
	    		else if(currentKind == SpotType.SPOT_TYPE_SHOP)
	    		{
	    			spot = new SnowShop(result.GetData());
	    		}
	    		else
	    		{
		    		spot = new SnowStreet(result.GetData());
	    		}
	    	}
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return spot;
	}
	
	private void InitializeButtons() {
		Button backBtn = (Button)findViewById(R.id.btnBack);
		// Any category other than skate gets the turquoise header and the snow add-spot icon.
		if (currentSportCategory != SportCategory.SPOT_SKATE)
		{
			findViewById(R.id.View03).setBackgroundResource(R.color.bright_turqoise);
			ImageButton btnAddSpot = (ImageButton)findViewById(R.id.btnAddSpot);
			btnAddSpot.setImageResource(R.drawable.new_spot_snow_header);
		}		
		
		backBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				
				onBackPressed();
			}
		});
		
		Button listBtn = (Button)findViewById(R.id.btnList);
		listBtn.setTag(PageOption.List);
		listBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				FlurryAgent.logEvent(String.format("Clicks on LIST %s side", 
						(currentSportCategory == SportCategory.SPOT_SKATE)?"skate":"snow"));
				ShowPageSelected(PageOption.List);
			}
		});
		
		Button mapBtn = (Button)findViewById(R.id.btnMap);
		mapBtn.setTag(PageOption.Map);
		mapBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				FlurryAgent.logEvent(String.format("Clicks on MAP %s side", 
						(currentSportCategory == SportCategory.SPOT_SKATE)?"skate":"snow"));
				ShowPageSelected(PageOption.Map);
			}
		});
			
		Button feedBtn = (Button)findViewById(R.id.btnFeed);
		feedBtn.setTag(PageOption.Feed);
		// Feed is the current page, so its button is marked selected and given no click handler.
		feedBtn.setSelected(true);
		
		ImageButton addSpotBtn = (ImageButton)findViewById(R.id.btnAddSpot);
		addSpotBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Adding a spot needs a valid Facebook session. Without one, the login dialog runs
				// first; a successful login continues to doAddNewSpot, and cancel does nothing.
				if (FBUtility.initFacebookIfNecessary(getApplicationContext()).facebook.isSessionValid() == false){
					SpotDiggerApplication.showFacebookLoginDialog(FeedActivity.this, mHandler, new FacebookLoginDialogEventListener() {						
						public void onUserCancel() {							
						}						
						public void onFacebookLoginSucceed() {
							doAddNewSpot();
						}
					});
				} else {
					doAddNewSpot();
				}				
			}
		});	
		
		//apply the custome typeface for all these views		
		mapBtn.setTypeface (SpotDiggerApplication.FuturaTypeFace);   
		listBtn.setTypeface (SpotDiggerApplication.FuturaTypeFace);  
		backBtn.setTypeface (SpotDiggerApplication.FuturaTypeFace); 
		feedBtn.setTypeface (SpotDiggerApplication.FuturaTypeFace); 

	}
	
	private void doAddNewSpot(){
		Intent intent = new Intent(this, CreateSpotActivity.class);						
		intent.putExtra("sportcategory", SportCategory.toInteger(currentSportCategory));
		intent.putExtra("calleractivity", "FeedActivity");
		intent.putExtra("forward",true);
		// onActivityResult does not check request code 77; it reacts to any returned result.
		startActivityForResult(intent,77);
	}
	
	/**
	 * When a started activity returns RESULT_OK with the destroy extra set to true, this screen
	 * finishes too. Null data or a missing extra leaves it open.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK && data!=null)
	    {
	    	boolean destroy =data.getBooleanExtra("destroy", false);
	    	if(destroy)
	    	{  
	    		Log.d("TAG12", "destroyyyy  feedarra");	   
	    		this.finish();
	    	}
	    }
	  }
	
	/**
	 * Leaves the feed for the list or map page: clears the adapter, starts the target with the
	 * same category and no animation, then finishes with RESULT_OK and an empty intent. An option
	 * other than List or Map starts nothing but still finishes.
	 */
	private void ShowPageSelected(PageOption option)
	{
			//dispose the data in the listview
			adapter.clearAllData();
		    Intent resultIntent = new Intent();
		    
			if (option == PageOption.List)
			{
				//send action to list activity
				FlurryAgent.logEvent(String.format("Clicks on LIST %s side", 
						(currentSportCategory == SportCategory.SPOT_SKATE)?"skate":"snow"));
				Intent intent = new Intent(this, ListActivity.class);
				intent.putExtra("sportcategory",SportCategory.toInteger(currentSportCategory));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);				
				startActivity(intent);
			}
			
			if (option == PageOption.Map)
			{
				FlurryAgent.logEvent(String.format("Clicks on MAP %s side", 
						(currentSportCategory == SportCategory.SPOT_SKATE)?"skate":"snow"));
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("sportcategory",SportCategory.toInteger(currentSportCategory));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);				
				startActivity(intent);
			}
			
			setResult(Activity.RESULT_OK, resultIntent);
			
			finish();
			// Passing 0 for both suppresses the exit transition, matching
			// FLAG_ACTIVITY_NO_ANIMATION on the page just started.
			overridePendingTransition(0,  0);
	}
	
	/**
	 * The footer-count check stops the same footer from being added twice.
	 */
	private void addLoadingMoreSpotView()
	{
		if (feedListView.getFooterViewsCount() <= 0)
		{
			feedListView.addFooterView(loadingMoreSpotView);
		}
	}
	
	private void removeLoadingMoreSpotView()
	{
		if (feedListView.getFooterViewsCount() > 0)
		{
			feedListView.removeFooterView(loadingMoreSpotView);
		}
	}
	
	/**
	 * Redraws the list now, then 100 ms later jumps to the row saved by reload, if any.
	 */
	private void refreshTableData(){		
					
			adapter.notifyDataSetChanged();
			
			feedListView.postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	if (skipTo != 0)
		        	{
			        	// Selects skipTo + 1, so reload(5) selects position 6.
			        	feedListView.setSelection(skipTo+1);        	
		        	}
		        	// Cleared so only the first redraw after a reload jumps; later redraws keep
		        	// the scroll position.
		        	skipTo = 0;
		        }
		    }, 100);

		}

	/**
	 * Returns paging to the first page and removes the footer. Rows are cleared right away only
	 * when no reload is pending; otherwise the answer clears them.
	 */
	private void resetSkipAndListDictionary()
	{
		skip = 0;
		
    	//return load more spot to zero item		
		removeLoadingMoreSpotView();
		
		if (_reloading == false)
		{
			feedArray.clear();
		}
	}
	
	/**
	 * For a load-more (_reloading false), the list is redrawn first, then the page at skip is
	 * requested.
	 */
	private void doRefreshFeed(){
		if (_reloading == false)
		{
			refreshTableData();
		}
		String spotCategoryString = SportCategory.toString(currentSportCategory);
		
		request.getFeedData(spotCategoryString, skip, prevSkip);
		// A positive prevSkip is sent along and then restored into skip. After a reload from skip
		// 30, the request goes out as (0, 30), skip returns to 30, and the answer advances it to
		// 40.
		if (prevSkip > 0)
		{
			skip = prevSkip;
			prevSkip = -1;
		}
	}
	
	/**
	 * Parses the answer's events array into SpotFeedData. On any JSON or constructor error it
	 * returns the rows parsed so far, so a bad answer gives a short or empty list instead of an
	 * exception.
	 */
	private ArrayList<SpotFeedData> createSpotFeedArrayFromSpotFeedArrayData(String spotFeedArrayData){
		
		ArrayList<SpotFeedData> resultArray = new ArrayList<SpotFeedData>();
        try {
        	JSONObject spotsArrayJSON = new JSONObject(spotFeedArrayData);        	        	        	        	
        	JSONArray checkInArray = spotsArrayJSON.getJSONArray("events");        	        	
        	for (int indexSpot = 0; indexSpot < checkInArray.length(); indexSpot++){
        		JSONObject feedDict = checkInArray.getJSONObject(indexSpot);
        		
        		SpotFeedData spotFeed = new SpotFeedData(feedDict);
        		
        		resultArray.add(spotFeed);
        	}
        	return resultArray;    	        	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultArray;
	}

	/**
	 * Clears the adapter, reports RESULT_CANCELED, asks the runtime for a garbage collection and
	 * finishes without an exit transition.
	 */
	@Override
	public void onBackPressed() {						
	    adapter.clearAllData();
		setResult(Activity.RESULT_CANCELED);
		System.gc();
		this.finish();
		overridePendingTransition(0,  0);
	} 
	
	 /**
	  * The banner view starts hidden and is set up with the skate or snow key pair for the current
	  * category.
	  */
	 private void showTopBannerAd(){
		MadsDisplayView myAdView = (MadsDisplayView)findViewById(R.id.adsView);
		myAdView.setVisibility(View.GONE);
		String adType = "inline";
		if (currentSportCategory == SportCategory.SPOT_SKATE) {				
			myAdView.setUpAdView(this, 789, getString(R.string.mads_skate_feed_secret_key), getString(R.string.mads_skate_feed_zone_key), adType);
		} else {            	
			myAdView.setUpAdView(this, 789, getString(R.string.mads_snow_feed_secret_key), getString(R.string.mads_snow_feed_zone_key), adType);
		}
	 }


	/**
	 * Called by the adapter. It saves the row to jump back to and the current offset, then resets
	 * and refetches on the UI thread with _reloading set, so the old rows stay until the answer
	 * replaces them.
	 */
	@Override
	public void reload(int index) {
		skipTo = index;
		prevSkip = skip;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				_reloading = true;
				resetSkipAndListDictionary();		
				doRefreshFeed();
			}
		});
	}


	/**
	 * Rows targeting spot or photo both go to showSelectedSpot, which picks the screen from the
	 * target; any other target does nothing.
	 */
	@Override
	public void openItem(SpotFeedData data) {
		if (data.getTarget().equalsIgnoreCase("spot")){
			//view spot
			showSelectedSpot(data);
		}
		if (data.getTarget().equalsIgnoreCase("photo")){
			//view photo					
			showSelectedSpot(data);
		}	
	}
	
	/**
	 * Photo rows are copied from their JSON with the target set to spot, so the spot information
	 * screen opens instead of the photo, and the adapter's own row is left unchanged.
	 */
	@Override
	public void openSpot(SpotFeedData data) {
		FlurryAgent.logEvent("CLICK open feed item ");
		if (data.getTarget().equalsIgnoreCase("photo"))
		{			
			SpotFeedData strippedData = new SpotFeedData(data.dataJSON);
			strippedData.setTarget("spot");
			showSelectedSpot(strippedData);
		}				
		else
		{
			showSelectedSpot(data);
		}
	}


	/**
	 * Opens a row as a photo: copies it, sets the target to photo, and takes the photo ID from the
	 * URL path segment after attachments/.
	 */
	@Override
	public void openPhoto(SpotFeedData data) {
		SpotFeedData strippedData = new SpotFeedData(data.dataJSON);
		strippedData.setTarget("photo");
		//extract the photo id from the path of the photo URL
		String photoURL = strippedData.getPhotoURL();
		// Expects attachments/ followed later by another slash. For .../attachments/123/big.jpg,
		// the start lands just after attachments/ and the end at the next slash, giving 123.
		int idStart = photoURL.indexOf("attachments/");
		idStart += ("attachments/".length());
		int idEnd = photoURL.indexOf("/",idStart);
		String photoID = photoURL.substring(idStart,idEnd);
		strippedData.setPhotoID(photoID);
		
		showSelectedSpot(strippedData);
	}


	/**
	 * Fetches the spot by ID like showSelectedSpot, but opens SpotInformationMapActivity with it.
	 */
	@Override
	public void showSpotLocation(SpotFeedData data) {
		String spotID = data.getSpotID();

		SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener()
		{

			public void onAuthenticationNeeded(Activity activity){					
				SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
			}

			public void doInBackground(SpotDiggerRequestResult result){


			}
			public void onRequestFinish(final SpotDiggerRequestResult result) {
				if (result.GetStatus() == 200){						

					mHandler.post(new Runnable(){       		 
						public void run() {
							Spot currentSpot = getSpotByRequestResult(result);
							Intent intent = new Intent(FeedActivity.this, SpotInformationMapActivity.class);
							intent.putExtra("currentspot",currentSpot);
							startActivity(intent);
						}});			          					
				}
			}
			@Override
			public void onConnectionTimeout(Activity activity){
				_reloading = false;
				feedListView.onRefreshComplete();
				Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning),Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNoInternetOrLocation(Activity activity) {	
				_reloading = false;
				feedListView.onRefreshComplete();
			}

			@Override
			public void onClientUpdateNeeded(Activity activity) {
				_reloading = false;
				feedListView.onRefreshComplete();
				SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
			}

			@Override
			public void onBackendErrorCode500(Activity activity) {
				_reloading = false;
				feedListView.onRefreshComplete();
				Toast.makeText(activity, activity.getString(R.string.network_error_500),Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onClientErrorCode422(Activity activity) {
				Toast.makeText(activity, activity.getString(R.string.client_error_422),Toast.LENGTH_LONG).show();			
			}
		};

		LoadingDialog mDialog = SpotDiggerApplication.getLoadingDialog(this);
		mDialog.setMessage(getResources().getString(R.string.progress_wait_string));
		mDialog.setCancelable(false);
		// Unlike the dialog in showSelectedSpot, this one leaves the screen behind it undimmed.
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(this, requestListener, mDialog);

		SpotDiggerRequest getRequest = new SpotDiggerRequest(this);
		getRequest.setSpotDiggerAsyncParam(asyncParam);	
		getRequest.getSpotByID(spotID);		
	}
}
