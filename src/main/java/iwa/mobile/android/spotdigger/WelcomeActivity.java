/*
 * Runs a two-step first-run screen and returns its outcome to the caller as the activity result.
 * Step one shows the app name and version, the EULA and a consent text, and its Next moves on only
 * while the grant_permission box is checked. Step two swaps in a layout for choosing kilometres or
 * miles. Its Next records acceptance for the installed version code, saves the unit read by the
 * distance helpers and finishes with RESULT_ACCEPTED.
 */
package iwa.mobile.android.spotdigger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class WelcomeActivity extends Activity {

    /**
     * Result codes the caller receives; RESULT_REFUSED stays in place until step two's Next is
     * pressed.
     */
    public static int RESULT_ACCEPTED= 111; // returned if user accepts the eula
    public static int RESULT_REFUSED= 222;  // returned if user refuses the eula

    /**
     * The version code is appended to these prefixes to form the preference keys, so each
     * versionCode gets its own acceptance flags; versionCode 7 gives eula_7 and userconsent_7.
     */
    private String    EULA_PREFIX   = "eula_";
    
    private String    USER_CONSENT_PREFIX   = "userconsent_";

    
	private void checkAccepted(){
    	CheckBox ch = (CheckBox)findViewById(R.id.grant_permission);
    	ch.isChecked();
    }
    
    
    /**
     * Looks up this app's own package info, returning null when the package manager cannot find
     * the package.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_welcome_dialogs);
        PackageInfo versionInfo = getPackageInfo();
        
        ((Button)findViewById(R.id.btnBack)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((Button)findViewById(R.id.btnNext)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView2)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        TextView t5 = ((TextView)findViewById(R.id.textView5));
        t5.setTypeface(SpotDiggerApplication.FuturaTypeFace);
        t5.setText(getString(R.string.app_name)+ " v"+ versionInfo.versionName+"");
        t5 = ((TextView)findViewById(R.id.textView7));
        t5.setTypeface(SpotDiggerApplication.FuturaTypeFace);
        t5.setText(getString(R.string.user_consent_title));
        t5 = ((TextView)findViewById(R.id.eula_text));
        String eulaText = getString(R.string.eula_text);
        t5.setText(eulaText);
        t5.setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView1)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        // The consent string resource is a format pattern, and the app name fills its placeholder.
        String userConsentString = String.format(getString(R.string.user_consent_text), 

        getString(R.string.app_name));

        t5 = ((TextView)findViewById(R.id.consent_text));
        t5.setText(userConsentString);
        t5.setTypeface(SpotDiggerApplication.FuturaTypeFace);
        
        // Set before any button can be pressed, so step one's Back, either step's system back key
        // and step two's Back all end with RESULT_REFUSED.
        setResult(RESULT_REFUSED);
        
        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        }); 
        ((Button)findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The box is looked up on each click rather than captured; while it is unchecked,
            	// the click does nothing.
            	CheckBox chb = (CheckBox)findViewById(R.id.grant_permission);
            	if (chb.isChecked())
            		showNextPart();
            }
        });  
        
        ((CheckBox)findViewById(R.id.grant_permission)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((CheckBox)findViewById(R.id.grant_permission)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				checkAccepted();	
			}
		});  
	}

	@SuppressWarnings("deprecation")
	private void showNextPart() {
		// Replacing the content view discards the step-one views and their listeners, so both
		// buttons are looked up again and given new handlers below.
		setContentView(R.layout.new_welcome_dialogs_miles_km);
        
        ((Button)findViewById(R.id.btnBack)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((Button)findViewById(R.id.btnNext)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView1)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView2)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView3)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView4)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((TextView)findViewById(R.id.textView5)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((RadioButton)findViewById(R.id.kilometers)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        ((RadioButton)findViewById(R.id.miles)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
        final RadioGroup group = (RadioGroup)findViewById(R.id.radioGroup1);
        ((Button)findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// From here on the activity reports acceptance; commit writes the preferences
            	// below synchronously before finish runs.
            	setResult(RESULT_ACCEPTED);
               PackageInfo versionInfo = getPackageInfo();
     
               String eulaKey = EULA_PREFIX + versionInfo.versionCode;
               String userConsentKey = USER_CONSENT_PREFIX + versionInfo.versionCode;
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
               SharedPreferences.Editor editor = prefs.edit();
               
               editor.putBoolean(userConsentKey, true);
               editor.putBoolean(eulaKey, true);  // Mark this version as read.
               // Anything other than kilometers checked, including nothing checked, stores
               // "mile", the value of the settings' ListPreference that the distance labels test for.
               if (group.getCheckedRadioButtonId() == R.id.kilometers){
            	   editor.putString("distanceOptions", "km");            	   
               }else{
            	   editor.putString("distanceOptions", "mile");            	   
               }
               editor.commit();
               finish();
            }
        }); 
        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             	finish();
            }
        }); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
