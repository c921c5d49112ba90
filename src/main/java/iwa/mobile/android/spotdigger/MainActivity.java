/*
 * Start screen that makes sure the licence agreement for this app version has been accepted, lets
 * the user pick skate or snow, and opens the feed for that category. onCreate launches
 * WelcomeActivity when the per-version EULA flag is missing, and onActivityResult closes this
 * screen if that activity does not return RESULT_ACCEPTED. The chosen category travels both as an
 * intent extra and through SpotDiggerApplication.currentCategory. A choice remembered in shared
 * preferences makes later launches go straight to the feed. onStart and onStop open and close a
 * Flurry session, and onResume checks Google Play services.
 */
package iwa.mobile.android.spotdigger;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fi.fenrotec.android.location_service.GoogleServicesLocationProvider;

import iwa.mobile.android.spotdigger.base_activity.BaseActivity;
import iwa.mobile.android.spotdigger.custom_controls.SimpleEula;
import iwa.mobile.android.spotdigger.custom_controls.UserConsent;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.facebook.LoginButton;
import iwa.mobile.android.spotdigger.models.SportCategory;

public class MainActivity extends BaseActivity {
	/**
	 * Created on the thread that builds the activity; the two polling runnables below repost
	 * themselves through it.
	 */
	private Handler mHandler = new Handler();
	private LoginButton fbLogin;
	/**
	 * Combined with the app's versionCode to form a preference key, so each app version has its
	 * own flag.
	 */
	private String USER_CONSENT_PREFIX = "userconsent_";
	private String EULA_PREFIX = "eula_";
    /**
     * Preference key whose value is "skate", "snow", or "" when no choice is remembered.
     */
    private String chosen_mode_key = "chosen_mode";
	private SimpleEula sEula;
	private UserConsent uConsent;
	/**
	 * Points at the most recently created instance, set in onCreate, so other code can reach the
	 * activity statically.
	 */
	public static MainActivity mainActivity;
	private AlertDialog distanceFormatDialog;
	
	final int RQS_GooglePlayServices=1;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the welcome screen uses request code 1; results from the feed (code 2) are ignored
		// here.
		if (requestCode == 1) {
			if (resultCode != WelcomeActivity.RESULT_ACCEPTED) {
				finish();
			}
		}
	}

	/**
	 * Multiplies by the screen density and truncates toward zero, e.g. 10 at density 1.5 gives 15
	 * and 7 at 1.5 gives 10.
	 */
	private int getDPFromPixel(int px) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) ((px) * scale);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MainActivity.mainActivity = this;
		
	    // startActivityForResult does not block, so the rest of this setup still runs while the
	    // welcome screen sits on top.
	    if ( !isEulaSet() ) {
    		Intent i = new Intent(this, WelcomeActivity.class);
    		startActivityForResult(i, 1);	    	
	     }
	       
		// With false, defaults are applied only once, so values the user has already changed are
		// not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// ************************************************************************
		// FaceBook Stuff
		// ************************************************************************
		Facebook fb = FBUtility.initFacebookIfNecessary(getApplicationContext()).facebook;
		fbLogin = (LoginButton) findViewById(R.id.imgFBLogin);
		fbLogin.setGuestText((TextView)findViewById(R.id.continuetext));
		fbLogin.setGuestText(null);
		((TextView)findViewById(R.id.continuetext)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		fbLogin.init(this, mHandler, fb, FBUtility.PERMISSSIONS);
		fbLogin.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		((TextView)findViewById(R.id.textView1)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		((TextView)findViewById(R.id.TextView01)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		((TextView)findViewById(R.id.TextView02)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		
		getResources().getDisplayMetrics();
			
		((CheckBox)findViewById(R.id.checkBox1)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		
		// A remembered mode skips the start page and opens the feed directly
		String mode=getMode();
		// Any other stored value, including "", matches neither branch and leaves the start page
		// showing.
		if (mode.equals("snow")) {
			Bundle extras=new Bundle();
			extras.putInt("sportcategory", SportCategory.toInteger(SportCategory.SPOT_SNOW));
			Intent intent =new Intent(this, FeedActivity.class);
			intent.putExtras(extras);
			SpotDiggerApplication.currentCategory=SportCategory.SPOT_SNOW;
      		startActivityForResult(intent, 2);
		}
		
		if (mode.equals("skate")) {
			Bundle extras=new Bundle();
			extras.putInt("sportcategory", SportCategory.toInteger(SportCategory.SPOT_SKATE));
			SpotDiggerApplication.currentCategory=SportCategory.SPOT_SKATE;
			Intent intent =new Intent(this, FeedActivity.class);
			intent.putExtras(extras);
      		startActivityForResult(intent, 2);
		}
		
		((Button)findViewById(R.id.btnSkate)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		((Button)findViewById(R.id.btnSnow)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		((Button)findViewById(R.id.btnSkate)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox rememberMe = (CheckBox)findViewById(R.id.checkBox1);
				boolean rememberDecision = rememberMe.isChecked();
				
			
				FlurryAgent.logEvent("Clicks on SKATE from starting page");
				Bundle extras=new Bundle();
				extras.putInt("sportcategory", SportCategory.toInteger(SportCategory.SPOT_SKATE));
				
				Intent intent =new Intent(MainActivity.this, FeedActivity.class);
				intent.putExtras(extras);
				
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    		SharedPreferences.Editor editPrefs = prefs.edit();
				// An unchecked box stores "", which clears an earlier remembered choice instead of
				// leaving it in place.
				if (rememberDecision) {
	    			editPrefs.putString(chosen_mode_key, "skate");
	    		} else {
	    			editPrefs.putString(chosen_mode_key, "");
	    		}
		        // commit writes synchronously, so the choice is saved before the feed opens.
		        editPrefs.commit();	
		        
		        SpotDiggerApplication.currentCategory=SportCategory.SPOT_SKATE;
	      		startActivityForResult(intent, 2);
			}
					});
		
		((Button)findViewById(R.id.btnSnow)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				
				FlurryAgent.logEvent("Clicks on SNOW from starting page");
				Bundle extras=new Bundle();
				extras.putInt("sportcategory", SportCategory.toInteger(SportCategory.SPOT_SNOW));
				
				Intent intent =new Intent(MainActivity.this, FeedActivity.class);
				intent.putExtras(extras);
				

	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    		SharedPreferences.Editor editPrefs = prefs.edit();
	    		// Same remember-or-clear rule as the skate button, with "snow" as the stored mode.
	    		boolean rememberDecision = ((CheckBox)findViewById(R.id.checkBox1)).isChecked();
	    		if (rememberDecision) {
	    			editPrefs.putString(chosen_mode_key, "snow");
	    		} else {
	    			editPrefs.putString(chosen_mode_key, "");
	    		}
		        editPrefs.commit();	
		        
		        SpotDiggerApplication.currentCategory=SportCategory.SPOT_SNOW;
	      		startActivityForResult(intent, 2);
				
			}
		});
	} 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent i = new Intent(this, SettingsActivity.class);
			this.startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-syncs the login button on every start, not only when the activity is first created.
		fbLogin.recheckButtonState();
		FlurryAgent.setReportLocation(false);
		// Location reporting is switched off before the session begins; the session is ended in
		// onStop.
		FlurryAgent.onStartSession(this, getString(R.string.spot_digger_flurry_api_key));
	}

	@Override
	protected void onResume() {
		super.onResume();
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// The check runs on every resume, so the location provider is created again each time the
		// screen returns.
		if (resp == ConnectionResult.SUCCESS) {
          GoogleServicesLocationProvider.create(this);
		} else {
          GooglePlayServicesUtil.getErrorDialog(resp, this,RQS_GooglePlayServices);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void showDistanceSettingsDialog() {
	}

	private void showSamsungLogo() {
	}
	
	
	/**
	 * Returns null when the package lookup throws, after printing the stack trace.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

    private String getMode() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	// Falls back to "" when no mode has ever been stored.
    	return prefs.getString(chosen_mode_key, "");
    }

	private boolean isEulaSet() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		PackageInfo versionInfo = getPackageInfo();
		// the eulaKey changes every time you increment the version number in the AndroidManifest.xml
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		return hasBeenShown;
	}
	
	private boolean isUserConsentSet() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		PackageInfo versionInfo = getPackageInfo();
		// the userConsentKey changes every time you increment the version number in the AndroidManifest.xml
		final String userConsentKey = USER_CONSENT_PREFIX + versionInfo.versionCode;
		boolean hasBeenShown = prefs.getBoolean(userConsentKey, false);
		return hasBeenShown;
	}
	
	/**
	 * Checks every 500 ms until the consent flag is set. Once it is set and the EULA is not, it
	 * shows SimpleEula and starts waitEula. When both flags are already set it does nothing
	 * further.
	 */
	Runnable waitConsent = new Runnable() {
		public void run() {
			if (!isUserConsentSet()) {
				mHandler.postDelayed(this, 500);
			}
			if (isUserConsentSet() && !isEulaSet()) {
				mHandler.postDelayed(waitEula, 500);
				new SimpleEula(MainActivity.this).show();
			}
		}
	};

	/**
	 * Polls every 500 ms until the EULA flag turns true, then calls showDistanceSettingsDialog
	 * once and stops rescheduling.
	 */
	Runnable waitEula = new Runnable() {
		public void run() {
			if (isEulaSet()) {
				showDistanceSettingsDialog();
			} else {
 				mHandler.postDelayed(this, 500);
			}
		}
	};
}
