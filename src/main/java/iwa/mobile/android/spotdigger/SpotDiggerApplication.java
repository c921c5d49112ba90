/*
 * Sets up the app at process start and exposes static helpers that the activities call. onCreate
 * stores the app in currentApp, loads the typefaces and scales marker bitmaps into shared static
 * Drawable fields, and initCreatePins later replaces the create pins with images rendered from
 * layouts. The helpers build and show dialogs, start the fullscreen image activity, fill spot list
 * cells and comment rows, size list views, and format distances, place names and elapsed times.
 * Many helpers read the static typefaces, and getLocationName uses currentApp as its Geocoder
 * context, so they need onCreate to have run first.
 */
package iwa.mobile.android.spotdigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapView;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.custom_controls.CloseAppActivity;
import iwa.mobile.android.spotdigger.custom_controls.ErrorDialog;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialog;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.FullScreenImageViewDialog;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.custom_controls.SmallRatingView;
import iwa.mobile.android.spotdigger.custom_controls.SpotRatingDialog;
import iwa.mobile.android.spotdigger.custom_controls.SpotRatingDialogEventListener;
import iwa.mobile.android.spotdigger.models.SearchResult;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotInformationArrayAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash report settings that ACRA reads when ACRA.init is called in onCreate.
 */
@ReportsCrashes(formKey = "" , formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class SpotDiggerApplication extends Application
{
	
	
	// Read once from the system property spotdigger.backend; without it the default below is used.
	public static final String Backend=System.getProperty("spotdigger.backend", "https://backend.example");	
	
	public static boolean localitySearchSpammer=true;
	public final static int SEARCHLIMIT = 2000;
	public final static int SPOTLISTFETCH = 10;
	public final static int SPOT_IMAGE_MAX_SIZE = 800;
	public final static int SPOT_LOGO_CACHE_PERCENTAGE = 10;
	public final static int JPEG_QUALITY = 75;
	public final static int SPOT_ADDPHOTO=123;
	public final static int SPOT_EDIT=456;
	public final static int SPOT_MAXADDPHOTO=3;
	public final static int NEW_LIMIT_DAY=14;
	public final static String TWITTER_CALLBACK_URL = "twittercallback:///myapp";
	public static Typeface FuturaTypeFace;
	public static Typeface FuturaBoldTypeFace;
	public static Typeface FuturaExtraBoldTypeFace;
	public static Typeface FuturaItalicTypeFace;
	public static Typeface GeorgiaItalicTypeFace;
	public static Typeface RockwellTypeFace;
	
	//extra pin
	public static Drawable mapLocationPin; //locationpin
	
	// proper pins
	public static Drawable SkateStreetPin;
	public static Drawable SkateStreetSelectedPin;
	public static Drawable SkateParkPin;
	public static Drawable SkateParkSelectedPin;
	public static Drawable SkateShopPin;
	public static Drawable SkateShopSelectedPin;
	public static Drawable SnowStreetPin;
	public static Drawable SnowStreetSelectedPin;
	public static Drawable SnowResortPin;
	public static Drawable SnowResortSelectedPin;
	public static Drawable SnowShopPin;
	public static Drawable SnowShopSelectedPin;
		
	//checked in pins
	public static Drawable SpotCheckedInStreetPin;
	public static Drawable SpotCheckedInStreetSelectedPin;
	public static Drawable SpotCheckedInParkPin;
	public static Drawable SpotCheckedInParkSelectedPin;
	public static Drawable SpotCheckedInResortPin;
	public static Drawable SpotCheckedInResortSelectedPin;
	public static Drawable SpotCheckedInShopPin;
	public static Drawable SpotCheckedInShopSelectedPin;
	
	//pins for the create spot view
	public static Drawable SpotSkateStreetCreatePin;
	public static Drawable SpotSkateParkCreatePin;
	public static Drawable SpotSkateShopCreatePin;	
	public static Drawable SpotSnowStreetCreatePin;
	public static Drawable SpotSnowResortCreatePin;
	public static Drawable SpotSnowShopCreatePin;
	
	
	
	public static final int CONNECTION_TIMEOUT = 45*1000; 
	public static final int SOCKET_TIMEOUT = 45*1000;
	
	public static int spotPlaceReminder=-1;
	
	/**
	 * Set in onCreate; getLocationName uses it as the Context for its Geocoder, so it is null
	 * until the Application has been created.
	 */
	public static SpotDiggerApplication currentApp;
	public static SportCategory currentCategory = null;	

	public static SpotInformationArrayAdapter spotListAdapter = null;	
	public static ArrayList<Spot> spotArray = null;	
	public static JSONObject showImage;
	public static Spot showSpot;
	
	/**
	 * Static, so it blocks a second rating dialog from any activity until the first one is
	 * dismissed.
	 */
	private static boolean isRatingDialogShowing = false;
	
	float pixSizeForSpotTexts;
	public static int textMarginInPx2 = -1; // half of R.dimen.lefttextmargin in px
	
	public static String commentToSendAfter=null;
	public static Spot whereToSendAfter=null;
	
	/**
	 * Returns a copy of the bitmap scaled by w horizontally and h vertically. For example, a
	 * 100x100 marker with 0.855 gives a bitmap of about 86x86. The bounds are set to the scaled
	 * size so the drawable can be drawn right away without another setBounds call.
	 */
	public static BitmapDrawable getCustomMarker(Bitmap originalMarker, float w, float h) {
		int width = originalMarker.getWidth();
		int height = originalMarker.getHeight();

		Matrix matrix = new Matrix();

		// postScale applied to an identity matrix, so the matrix holds only this scale and
		// createBitmap applies it with filtering enabled.
		matrix.postScale(w, h);

		Bitmap scaledBitmap = Bitmap.createBitmap(originalMarker, 0, 0, width,
				height, matrix, true);

		BitmapDrawable bm = new BitmapDrawable(scaledBitmap);
		// The bounds run from 0,0 to the scaled size, so the top-left corner of the image sits at
		// the draw origin.
		bm.setBounds(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

		return bm;
	}

	@Override
	public void onCreate() {
		
		// ACRA is initialised before anything else so that a failure in the rest of this setup is
		// reported as well.
		ACRA.init(this);
	    
		super.onCreate();
		
		// Published before any resources are loaded, so static helpers such as getLocationName can
		// use the app as a Context.
		currentApp = this;
		
		// The cast applies to the dimension before the division, so both steps truncate. For
		// example, 25.5px becomes 25 and then 12.
		textMarginInPx2 = (int) getResources().getDimension(R.dimen.lefttextmargin) / 2;
		
		
		// Every typeface field is loaded here once from assets. Helpers such as initCreatePins and
		// populateCommentView read them, so they must run after onCreate.
		FuturaTypeFace = Typeface.createFromAsset(getAssets(),
				"fonts/FuturaLT-CondensedLight.ttf");
		FuturaBoldTypeFace = Typeface.createFromAsset(getAssets(),
				"fonts/FuturaLT-Condensed.ttf");
		FuturaExtraBoldTypeFace = Typeface.createFromAsset(getAssets(),
				"fonts/FuturaLT-CondensedExtraBold.ttf");
		FuturaItalicTypeFace = Typeface.createFromAsset(getAssets(),
				"fonts/FuturaLT-BookOblique.ttf");
		GeorgiaItalicTypeFace = Typeface.createFromAsset(getAssets(),
				"fonts/georgia-italic.ttf");
		RockwellTypeFace = Typeface.createFromAsset(getAssets(),
				"fonts/rockwell.ttf");
				
		// scaled pins for the list view
		Drawable thePinSkate = this.getResources().getDrawable(R.drawable.pinns_spotview_skate);
		// Map pins come in three sizes: list and normal pins at 0.855, selected pins at 0.7 and
		// the location pin at 0.655.
		Drawable thePinSnow = this.getResources().getDrawable(R.drawable.pinns_spotview_snow);
		
		// The casts assume these resources are bitmap drawables; any other drawable type would
		// throw ClassCastException here.
		Drawable thePinSkateScaled = getCustomMarker(((BitmapDrawable) thePinSkate).getBitmap(), 0.855f, 0.855f);
		Drawable thePinSnowScaled = getCustomMarker(((BitmapDrawable) thePinSnow).getBitmap(), 0.855f, 0.855f);
		
		// and mapview pin
		mapLocationPin = this.getResources().getDrawable(R.drawable.here_pin);
		// Overwrites the unscaled resource drawable with its 0.655 scaled copy.
		mapLocationPin = getCustomMarker(((BitmapDrawable) mapLocationPin).getBitmap(), 0.655f, 0.655f);
		
				
		Drawable thePinSkateSelected = this.getResources().getDrawable(R.drawable.pinns_spotview_skate_selected);
		Drawable thePinSkateSelectedScaled = getCustomMarker(((BitmapDrawable) thePinSkateSelected).getBitmap(), 0.7f, 0.7f);		
		Drawable thePinSnowSelexted = this.getResources().getDrawable(R.drawable.pinns_spotview_snow_selected);
		Drawable thePinSnowSelextedScaled = getCustomMarker(((BitmapDrawable) thePinSnowSelexted).getBitmap(), 0.7f, 0.7f);
			
		
	
		// Each skate category field points at the same Drawable instance, so a change to one pin's
		// state or bounds shows up in every field that shares it.
		SkateParkPin = thePinSkateScaled;
		SkateParkSelectedPin = thePinSkateSelectedScaled;
		SkateStreetPin = thePinSkateScaled;
		SkateStreetSelectedPin = thePinSkateSelectedScaled;
		SkateShopPin = thePinSkateScaled;
		SkateShopSelectedPin = thePinSkateSelectedScaled;
		
		// Each snow category field shares the scaled snow pin and the scaled selected snow pin.
		SnowResortPin = thePinSnowScaled;
		SnowResortSelectedPin = thePinSnowSelextedScaled;
		SnowStreetPin = thePinSnowScaled;
		SnowStreetSelectedPin = thePinSnowSelextedScaled;
		SnowShopPin = thePinSnowScaled;
		SnowShopSelectedPin = thePinSnowSelextedScaled;
		
		// The checked-in pins reuse the skate pin instances, whatever the category.
		SpotCheckedInStreetPin = thePinSkateScaled;
		SpotCheckedInStreetSelectedPin = thePinSkateSelectedScaled;
		SpotCheckedInParkPin = thePinSkateScaled;
		SpotCheckedInParkSelectedPin = thePinSkateSelectedScaled;
		SpotCheckedInResortPin = thePinSkateScaled;
		SpotCheckedInResortSelectedPin = thePinSkateSelectedScaled;
		SpotCheckedInShopPin = thePinSkateScaled;
		SpotCheckedInShopSelectedPin = thePinSkateSelectedScaled;

		// These stay as the scaled skate pin until initCreatePins replaces them with rendered drag
		// hint images.
		SpotSkateStreetCreatePin =  thePinSkateScaled;
		SpotSkateParkCreatePin =  thePinSkateScaled;
		SpotSkateShopCreatePin =  thePinSkateScaled;
		SpotSnowStreetCreatePin =  thePinSkateScaled;
		SpotSnowResortCreatePin =  thePinSkateScaled;
		SpotSnowShopCreatePin =  thePinSkateScaled;

	}

	// Renders the drag hint layouts into bitmaps used as the create pins.
	public static void initCreatePins(LayoutInflater inflater, Activity contextObject) {

		// Needs an Activity because the layout is measured against the display metrics of its
		// window. It reads FuturaBoldTypeFace, so onCreate must have run first. The skate pass and
		// the snow pass follow the same steps, with a different layout and a different highlight
		// colour.
		View yourView = inflater.inflate(iwa.mobile.android.spotdigger.R.layout.pindrag, null);
		TextView tv = (TextView) yourView.findViewById(iwa.mobile.android.spotdigger.R.id.textView1);
		tv.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		Spanned styledText = Html
				.fromHtml("Drag and drop to the <u><font color='#d99220'>right spot</font></u>");
		tv.setText(styledText);
		ImageView iv = (ImageView) yourView
				.findViewById(iwa.mobile.android.spotdigger.R.id.imageView1);
		Bitmap bitmap = Bitmap.createBitmap(700, 450, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		contextObject.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		yourView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The raw pixel counts work as measure specs whose mode bits are zero, which is
		// UNSPECIFIED. The view therefore measures to its wrap-content size, and that size then
		// sets the pin bitmap's dimensions.
		yourView.measure(displaymetrics.widthPixels, displaymetrics.heightPixels);
		yourView.layout(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);

		yourView.buildDrawingCache();

		// The bitmap is exactly the measured size, so the drawn hint has no empty margin around
		// it.
		Bitmap pinBitmap = Bitmap.createBitmap(yourView.getMeasuredWidth(),
				yourView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		canvas = new Canvas(pinBitmap);
		yourView.draw(canvas);

		
		// The three skate create fields share this one drawable.
		Drawable theskatepinimage = new BitmapDrawable(contextObject.getResources(), pinBitmap);

		
		SpotSkateStreetCreatePin = theskatepinimage; 
		SpotSkateParkCreatePin = theskatepinimage;
		SpotSkateShopCreatePin = theskatepinimage;
		
		
		// Repeats the skate steps for snow, with the snow layout and the snow highlight colour in
		// the hint text.
		yourView = inflater.inflate(iwa.mobile.android.spotdigger.R.layout.pindragsnow, null);
		tv = (TextView) yourView.findViewById(iwa.mobile.android.spotdigger.R.id.textView1);
		tv.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		styledText = Html
				.fromHtml("Drag and drop to the <u><font color='#41b8a5'>right spot</font></u>");
		tv.setText(styledText);
		iv = (ImageView) yourView
				.findViewById(iwa.mobile.android.spotdigger.R.id.imageView1);
		bitmap = Bitmap.createBitmap(700, 450, Bitmap.Config.ARGB_8888);

		canvas = new Canvas(bitmap);

		displaymetrics = new DisplayMetrics();
		contextObject.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		yourView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		yourView.measure(displaymetrics.widthPixels, displaymetrics.heightPixels);
		yourView.layout(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);

		yourView.buildDrawingCache();

		pinBitmap = Bitmap.createBitmap(yourView.getMeasuredWidth(),
				yourView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		canvas = new Canvas(pinBitmap);
		yourView.draw(canvas);

		Drawable theSnowPinCreate = new BitmapDrawable(contextObject.getResources(), pinBitmap);

		
		SpotSnowStreetCreatePin = theSnowPinCreate; 
		SpotSnowResortCreatePin = theSnowPinCreate;
		SpotSnowShopCreatePin = theSnowPinCreate;

	}
	
	
	/**
	 * Passes the activity both as the dialog's context and to initializeData along with the
	 * handler, then attaches the listener before showing the dialog.
	 */
	public static void showFacebookLoginDialog(Activity activity, Handler parentHandler, FacebookLoginDialogEventListener listener) {
		FacebookLoginDialog dialog = new FacebookLoginDialog(activity);
		dialog.initializeData(activity, parentHandler);
		dialog.setFacebookLoginDialogEventListener(listener);
		dialog.show();
	}

	public static void showSpotRatingDialog(Context context, Spot spot, SpotRatingDialogEventListener listener) {
		//don't show the rating dialog twice...or as long as another dialog is on top of the first dialog...
		if(spot != null && !isRatingDialogShowing) {
			// The flag is set before show and cleared only in onDismiss. A dialog that is hidden
			// but never dismissed therefore keeps blocking later calls. A null spot is ignored.
			isRatingDialogShowing = true;
			SpotRatingDialog dialog = new SpotRatingDialog(context);
			dialog.initializeData(spot);
			dialog.setSpotRatingDialogEventListener(listener);
			// Dismissal is the only place that clears the flag again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isRatingDialogShowing = false;
				}
			});
			dialog.show();
		}		
	}	
	
	
	public static void showFullScreenImageViewDialog(Context context, Bitmap bitmap, String downloadUrl) {
		// With a null bitmap nothing is shown and the call does nothing.
		if(bitmap != null) {
			FullScreenImageViewDialog dialog = new FullScreenImageViewDialog(context);
			dialog.setCurrentImage(bitmap, downloadUrl);
			dialog.show();
		}
		
	}
	
	/**
	 * The extra keys must match the ones SpotImageFullscreenActivity reads. The urls and userNames
	 * lists pair up by index, and current is the starting index into them.
	 */
	public static void showFullScreenImageActivity(Context context, Spot currentSpot, ArrayList<String> urls, ArrayList<String> userNames, int current) {			
		Intent fullscreenIntent = new Intent(context, SpotImageFullscreenActivity.class);	
		fullscreenIntent.putStringArrayListExtra("fullscreenUrls", urls);
		fullscreenIntent.putStringArrayListExtra("uploaders", userNames);
		fullscreenIntent.putExtra("startIndex", current);
		fullscreenIntent.putExtra("currentSpot", currentSpot);
		context.startActivity(fullscreenIntent);
		
	}
		
	/**
	 * Builds the url and uploader lists from the spot's photo JSON, then starts the same activity
	 * as the overload above. Any exception, whether from JSON or from starting the activity, is
	 * printed and no activity is started.
	 */
	public static void showFullScreenImageActivity(Context context, Spot currentSpot, String startPicID) {			
		try {
				
			
			JSONObject picture = null;
			// Starts at the last photo by default. For example, with 4 photos and no matching id
			// the start index is 3.
			int startIndexInt = currentSpot.totalPhotos() - 1;
			
			ArrayList<String> fullsizepicslist = new ArrayList<String>();
			ArrayList<String> useridslist = new ArrayList<String>();
					
			if(currentSpot!=null){
				for(int n = 0; n < currentSpot.totalPhotos(); n += 1) {
					
					picture = currentSpot.getPhotosJSON().getJSONObject(n);
							
					 String url=null;
					 String userName=null;					
					
					 // Prefers mobile_hq_url and falls back to mobile_url. When neither exists,
					 // null is still added, so the two lists stay aligned by index.
					 if(picture.has("mobile_hq_url")) {
						url = picture.getString("mobile_hq_url");
					 } else if (picture.has("mobile_url")) {
						url = picture.getString("mobile_url");
					 }								
					
					 if(picture.has("user_name")) {
						 userName = picture.getString("user_name");
					 }
					 
					 // When an id matches startPicID, its index becomes the start index. If
					 // several photos match, the last one wins. For example, a match at index 1 of
					 // 4 photos starts the viewer at 1.
					 if(picture.has("id") && startPicID!=null &&  startPicID.equals(picture.getString("id"))) {
						 	startIndexInt=n;
					 }
					 
					
					 // One entry is added to each list for every photo, even when the url or the
					 // name is missing.
					 fullsizepicslist.add(url);
					 useridslist.add(userName);
					 
				}
			}	
					
			Intent fullscreenIntent = new Intent(context, SpotImageFullscreenActivity.class);	
			fullscreenIntent.putStringArrayListExtra("fullscreenUrls", fullsizepicslist);
			fullscreenIntent.putStringArrayListExtra("uploaders", useridslist);
			fullscreenIntent.putExtra("startIndex", startIndexInt);
			fullscreenIntent.putExtra("currentSpot", currentSpot);
			context.startActivity(fullscreenIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static LoadingDialog getLoadingDialog(Context context) {
		return new LoadingDialog(context);
	}
	
	/**
	 * Shows the error dialog with only a duration, so no detail text is set.
	 */
	public static void showErrorToast(Context context, int durationInMiliseconds) {
		ErrorDialog dialog = new ErrorDialog(context);
		dialog.setDuration(durationInMiliseconds);
		dialog.show();
	}		
	
	public static void showErrorToast(Context context, String detailText, int durationInMiliseconds) {
		ErrorDialog dialog = new ErrorDialog(context);
		// Sets the detail text before the duration, then shows the dialog.
		dialog.setDetail(detailText,-1);
		dialog.setDuration(durationInMiliseconds);
		dialog.show();
	}
	
	public static void showNoInternetErrorDialog(final Activity context) {
				
		// Not cancelable, so Back cannot dismiss it and the user must either open the settings or
		// close the app.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(R.string.error_no_internet_title))
		.setMessage(context.getResources().getString(R.string.error_no_internet_message))
		.setCancelable(false)
		.setPositiveButton(R.string.continue_,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialogInterface,
							int i) {
						// Opens the wireless settings. If no activity handles that intent, a toast
						// is shown and the app is stopped instead.
						try {
							// Open wireless settings
							Intent intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);

							context.startActivity(intent);
						} catch (ActivityNotFoundException ae) {
							Toast.makeText(
									context,
									R.string.could_not_open_settings,
									Toast.LENGTH_SHORT)
									.show();
							CloseAppActivity
									.stopApplication(context);
						}
						// Dismisses the dialog on both outcomes of the try block.
						dialogInterface.dismiss();
					}
				})
		.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing stops the whole application through CloseAppActivity rather than
						// just the dialog.
						CloseAppActivity.stopApplication(context);
					}
				});
		
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Fills one spot list cell in place: the pin image, name, locality, rating, favourite icon and
	 * a formatted distance in the unit chosen in the preferences.
	 */
	public static void showSpotInformationCellData(LinearLayout spotInformation, Spot currentSpot, Typeface spotNameFontFace, Typeface spotBasicInfoFontFace, Typeface spotDistanceFontFace, int backgroundColor, boolean spotNumberBackgroundIsWhite, Context context) {
		ImageView view = (ImageView) spotInformation
				.findViewById(R.id.spotimageview);
		
		// Only snow spots change the pin image. Any other category keeps whatever image the layout
		// already has.
		if(currentSpot.getSportCategory() == SportCategory.SPOT_SNOW)
		{
			view.setImageResource(R.drawable.pinns_spotview_snow);
		}		
		
		view = (ImageView) spotInformation
				.findViewById(R.id.spotimagenewtag);

		TextView spotName = (TextView) spotInformation
				.findViewById(R.id.spotNameLabel);
		spotName.setTypeface(spotNameFontFace);
		spotName.setTextColor(Color.BLACK);

		TextView spotType = (TextView) spotInformation
				.findViewById(R.id.spotBasicInfoLabel);
		spotType.setTypeface(spotBasicInfoFontFace);

		TextView distance = (TextView) spotInformation
				.findViewById(R.id.spotDistanceLabel);
		distance.setTypeface(spotDistanceFontFace);
		
		ImageView favorite = (ImageView) spotInformation.findViewById(R.id.spotLikeIcon);
		SmallRatingView smallRating = (SmallRatingView) spotInformation.findViewById(R.id.smallRatingView);
		
		// capitalizeFully lowercases every word and then capitalises its first letter, so "SKATE
		// park" becomes "Skate Park".
		String name = WordUtils.capitalizeFully(currentSpot.getName());
		spotName.setText(name);
		spotType.setText(currentSpot.getLocality());
		smallRating.setStar(currentSpot.getRating(), true);
		
		if(currentSpot.isFavorite())
			favorite.setVisibility(View.VISIBLE);
		else
			favorite.setVisibility(View.INVISIBLE);
		
		double distanceValue = currentSpot.getDistance();
		
		// Defaults to "km" when the preference is unset. Any value other than "mile" shows
		// kilometres.
		String distanceOptions = PreferenceManager.getDefaultSharedPreferences(context).getString("distanceOptions", "km");
		
		DecimalFormat df;
		
		// The number of decimals depends on the kilometre value, before any conversion to miles.
		// Up to 5 km shows two decimals, up to 20 km shows one, and above that none.
		if(distanceValue <= 5)
			df = new DecimalFormat("#,##0.##");
		else if(distanceValue <= 20)
			df = new DecimalFormat("#,##0.#");
		else 
			df = new DecimalFormat("#,##0");
		
		
		if("mile".equals(distanceOptions)) {
			// Converts from kilometres with the factor 0.621371192. For example, 3.456 km becomes
			// about 2.147, shown as "2.15 miles" with the two-decimal format picked for the
			// kilometre value.
			distanceValue *= 0.621371192;
			distance.setText(String.format("%s miles", df.format(distanceValue)));
		} else {
		    distance.setText(String.format("%s km", df.format(distanceValue)));
		}
	}
	
	/**** Sets the height of the ListView to the summed height of all its items. ****/
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    // Without an adapter the layout parameters are left unchanged.
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }

	    // Each item is measured at exactly the list's current width, so the list must already be
	    // laid out for the heights to match that width.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
	    int totalHeight = 0;
	    View view = null;
	    // getView is called with a null convertView, so every item view is created fresh just for
	    // measuring.
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        view = listAdapter.getView(i, null, listView);
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }

	    // Adds one divider between each pair of items. For example, three items of 40px with a 2px
	    // divider give 120 + 4 = 124.
	    totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
	    		
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // A new layout is requested only when the height actually changes, which avoids needless
	    // layout passes.
	    if(params.height != totalHeight) {
	    	params.height = totalHeight;
	    	listView.setLayoutParams(params);
	    	listView.requestLayout();
	    }
	}
	
	public static boolean isStringNotNullOrEmpty(String text) {
		// Whitespace-only text and the literal text "null" in any case count as empty. For
		// example, "  NULL " returns false.
		if(text != null && !text.trim().equalsIgnoreCase("") && !text.trim().equalsIgnoreCase("null")) {
			return true;
		}
		return false;
	}

	/**
	 * The result always ends with a close item. A null or empty input gives one empty-marker item
	 * followed by the close item. For example, ["A", "B"] gives A, B, close.
	 */
	public static ArrayList<SearchResult> getSearchResultListFromAddress(List<String> locationNames) {
		ArrayList<SearchResult> result = new ArrayList<SearchResult>();
		if(locationNames != null && locationNames.size() > 0) {
			for(String name : locationNames) {
				SearchResult item = new SearchResult(name);
				result.add(item);
			}
		} else {
			SearchResult item = new SearchResult(null);
			item.setEmpty(true);
			result.add(item);
		}
		
		//last item is always the close search result item
		SearchResult item = new SearchResult(null);
		// The close item is appended after either branch, so the list is never empty.
		item.setCloseItem(true);
		result.add(item);		
		return result;
	}

	public static void hideKeyboard(Activity context) {
		// Does nothing when no view has focus, because the window token comes from the focused
		// view.
		if(context.getCurrentFocus()!=null){
			 InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
	}

	 
	// Clears internal references of the map activity and view via reflection so they can be garbage collected.
	@Deprecated
	 public static void releaseMapView(com.google.android.maps.MapActivity mapMapActivity, MapView mapView) {      
	  // The outer try covers the MapActivity fields, so the first lookup that fails skips all the
	  // later steps, including the MapView cleanup. The field names must match the private fields
	  // of the maps library.
	  try {
	   // The activity's map reference is read first and then set to null. The object that was read
	   // is still used below to clear the nested context references.
	   Field fMapInActivity = com.google.android.maps.MapActivity.class.getDeclaredField("mMap");
	   fMapInActivity.setAccessible(true);
	   Object mMap = fMapInActivity.get(mapMapActivity);
	   fMapInActivity.set(mapMapActivity, null);
	   // Each level is followed only when the level above is not null, down to the stored context,
	   // which is set to null.
	   if(mMap != null) {
		   Field mapServiceField = mMap.getClass().getDeclaredField("mapService");
		   mapServiceField.setAccessible(true);
		   Object mapService = mapServiceField.get(mMap);
		   if(mapService != null) {
			   Field mapFlashService = mapService.getClass().getDeclaredField("flashService");
			   mapFlashService.setAccessible(true);
			   Object flashService = mapFlashService.get(mapService);
			   if(flashService != null) {
				   Field store = flashService.getClass().getDeclaredField("store");
				   store.setAccessible(true);
				   Object flashStore = store.get(flashService);
				   if(flashStore != null) {
					   Field flashStoreContext = flashStore.getClass().getDeclaredField("context");
					   flashStoreContext.setAccessible(true);
					   flashStoreContext.set(flashStore, null);
				   }
			   }   		   
		   }
	   }
	   
	   // Clears the context held by the data request dispatcher's connection factory.
	   Field mDataRequestDispatcherField = com.google.android.maps.MapActivity.class.getDeclaredField("mDataRequestDispatcher");
	   mDataRequestDispatcherField.setAccessible(true);
	   Object dataRequestDispatcher =  mDataRequestDispatcherField.get(mapMapActivity);
	   if(dataRequestDispatcher != null) {
		   Field connectionFactoryField =  dataRequestDispatcher.getClass().getDeclaredField("connectionFactory");
		   connectionFactoryField.setAccessible(true);
		   Object connectionFactory = connectionFactoryField.get(dataRequestDispatcher);
		   if(connectionFactory != null) {
			   Field context = connectionFactory.getClass().getDeclaredField("context");
			   context.setAccessible(true);
			   context.set(connectionFactory, null);
		   }
	   }
	   
	   //clean up mConfig
	   Field fConfigInActivity = com.google.android.maps.MapActivity.class.getDeclaredField("mConfig");
	   fConfigInActivity.setAccessible(true);
	   Object mConfig = fConfigInActivity.get(mapMapActivity);
	   if(mConfig != null) {
		   Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
		   mConfigContextField.setAccessible(true);
		   mConfigContextField.set(mConfig, null);
	   }
	   
	   //clean up mapview	  
	   try {
		   // Each MapView field has its own try block, so one missing field does not stop the
		   // others from being cleared.
		   Field fMapInView = MapView.class.getDeclaredField("mMap");
		   fMapInView.setAccessible(true);
		   fMapInView.set(mapView, null);
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   
	   try {
		   Field fConverterInView = MapView.class.getDeclaredField("mConverter");
		   fConverterInView.setAccessible(true);
		   fConverterInView.set(mapView, null);
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   
	   try {
		   Field fControllerInView = MapView.class.getDeclaredField("mController");
		   fControllerInView.setAccessible(true);
		   fControllerInView.set(mapView, null);
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   
	   try {
		   Field fZoomHelperInView = MapView.class.getDeclaredField("mZoomHelper");
		   fZoomHelperInView.setAccessible(true);
		   fZoomHelperInView.set(mapView, null);
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   
	   try {
		   // This field is looked up on the runtime class of the view. getDeclaredField finds only
		   // fields declared on that exact class, not on its superclasses.
		   Field fContextInView = mapView.getClass().getDeclaredField("mContext");
		   fContextInView.setAccessible(true);
		   fContextInView.set(mapView, null);
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   
	   
	  }catch (Exception e) {
	   e.printStackTrace();
	  }
	 }

	
	/**
	 * Appends one row per comment to commentarea without clearing what is already there. Calling
	 * it twice therefore shows the comments twice.
	 */
	public static void populateCommentView(Context context,Spot currentSpot,LinearLayout commentarea){

		if(currentSpot.getComments()!=null){
			for(int n=0;n<currentSpot.getComments().size();n++){
				
				// A new row is inflated for every comment, with no parent.
				View commentRow = View.inflate(context,R.layout.comment_item_layout, null);
				TextView tv = (TextView) commentRow.findViewById(R.id.textView1);
				tv.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				
				JSONObject comment =  currentSpot.getComments().get(n);
				
				// Each comment must have user.name and text. When either is missing, the
				// JSONException is printed and the row keeps its layout text.
				try {
					// commenter name followed by the comment text
					Spanned styledText = Html
						.fromHtml("<font color='#2e8a7b'>"+comment.getJSONObject("user").getString("name")+"</font> <font color='#1f1f1f'>"+comment.getString("text")+"</font>");		
					tv.setText(styledText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The row is added even when parsing failed.
				commentarea.addView(commentRow);		
			}
		}
	}
	
	public static void populateCommentViewImage(Context context,JSONObject currentImage,LinearLayout commentarea){

		// As populateCommentView, from the photo's "comments".
		JSONArray comments = currentImage.optJSONArray("comments");
		// optJSONArray returns null when the key is missing or is not an array, and then nothing
		// is added.
		if(comments!=null){
			for(int n=0;n<comments.length();n++){

				View commentRow = View.inflate(context,R.layout.comment_item_layout, null);
				TextView tv = (TextView) commentRow.findViewById(R.id.textView1);
				tv.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

				// The comment is read inside the try, so an entry that is not an object is skipped
				// in the same way as missing fields.
				try {
					JSONObject comment = comments.getJSONObject(n);
					Spanned styledText = Html
						.fromHtml("<font color='#2e8a7b'>"+comment.getJSONObject("user").getString("name")+"</font> <font color='#1f1f1f'>"+comment.getString("text")+"</font>");
					tv.setText(styledText);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				commentarea.addView(commentRow);
			}
		}
	}
	
	/**
	 * Uses the stored locality when there is one. Otherwise it reverse-geocodes the coordinates on
	 * a background thread.
	 */
	public static void populateLocationName(final TextView tv,final double latitude, final double longitude, JSONObject location) {

		try {
			// getString throws when the key is missing. The catch then lets the code fall through
			// to geocoding.
			if (location != null && location.getString("locality") != null) {
				tv.setText(location.getString("locality"));
				return;
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		// resolve the name off the UI thread, then set it on the view
		new Thread(new Runnable() {

			@Override
			public void run() {
				// getLocationName never returns null in any of its branches, so toUpperCase below
				// is always called on a string.
				final String name = SpotDiggerApplication.getLocationName(
						latitude, longitude);

				// post runs the update on the thread that owns the view, since views may only be
				// changed from the UI thread.
				tv.post(new Runnable() {
					public void run() {
						// Geocoded names are upper-cased, while the stored locality above is shown
						// as it is.
						tv.setText(name.toUpperCase());
					}
				});
			}
		}).start();
	}
	
	@SuppressLint("NewApi")
	public static String getLocationName(double latitude, double longitude) {
		// Needs currentApp, so it must not be called before onCreate. Each failure gives a
		// different placeholder: " - " when there is no geocoder, "unresolved" after an
		// IOException, and "..." when no address is found.
		Geocoder geocoder = new Geocoder(currentApp, Locale.getDefault());
		if (!Geocoder.isPresent()) {
			return " - ";
		} else {
			List<Address> addresses = null;
			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// addresses stays null only when getFromLocation threw.
			if (addresses == null) {
				return "unresolved";
			} else if (addresses.size() == 0) {
				return "...";
			} else {
					// locality, falling back to the sub admin area, followed by the country
					String locationString="";
					// Uses the locality and falls back to the sub admin area. For example, "Town"
					// and "Country" give "Town, Country". When both are null, only the country
					// name is returned.
					if(addresses.get(0).getLocality()!=null){
						locationString+=addresses.get(0).getLocality()+", ";
					}
					else {
						if(addresses.get(0).getSubAdminArea()!=null){
							locationString+=addresses.get(0).getSubAdminArea()+", ";
						}
					}
					
					locationString+=addresses.get(0).getCountryName();
					
				return locationString;
			}
		}
	}
	
	// Helper function to calculate the amount of time which has passed.
		public static String getHumanTimeStamp(String _timestamp) {
			// The timestamp string is parsed by SpotDiggerFunctions.getDateFromString, and the
			// elapsed time is measured against the current time.
			Date beginDate = SpotDiggerFunctions.getDateFromString(_timestamp);
			
			Calendar c = Calendar.getInstance();
			Date currentDate = c.getTime();
						
			// Elapsed milliseconds, held as a double so the division into minutes below keeps its
			// fraction until the int cast.
			double timePast = (double) ((currentDate.getTime() - beginDate.getTime()));
						
			// milliseconds to minutes
			timePast /= (1000d * 60d);
			
			// The cast truncates toward zero. For example, 150.9 minutes becomes 150.
			int timePastMinutes = (int) timePast;
			
			// Hours and days are whole-number divisions of the minutes. For example, 150 minutes
			// is 2 hours and 0 days.
			int timePastHours=timePastMinutes/60;
			int timePastDays=timePastHours/24;
			
			String timePastString="";
			
			// Two days or more show as a count. For example, 3000 minutes gives 50 hours, 2 days
			// and "2d".
			if(timePastDays>1){
				timePastString=Integer.toString(timePastDays)+"d";
			}
			else if(timePastDays==1){
				timePastString="1d";
			}
			else if(timePastHours>=1){
				// Both branches give the same format, so one hour is "1h" and 5 hours is "5h".
				if(timePastHours==1)
					timePastString+=String.format("%dh",timePastHours);
				else
					timePastString+=String.format("%dh",timePastHours);
			}
			else if(timePastMinutes>0){
				// Whole minutes under an hour. When less than a full minute has passed, or the
				// date lies in the future, the result is "1min".
				timePastString+=String.format("%dmin",timePastMinutes);
			}
			else
				timePastString+="1min";
			
			return timePastString;
		}
	
}
