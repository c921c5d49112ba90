/*
 * Builds and shows a non-cancelable agreement dialog titled with the app name and version. The
 * user's choice either records acceptance for this version code or finishes the calling activity.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import iwa.mobile.android.spotdigger.R;

/**
 * The agreement dialog. Agreeing stores "eula_" plus the version code in the default preferences,
 * the key MainActivity and WelcomeActivity read; disagreeing finishes the activity.
 */
public class SimpleEula {

	private String EULA_PREFIX = "eula_";
	private Activity mActivity;

	public SimpleEula(Activity context) {
		mActivity = context;
	}

	/**
	 * Returns null when the package manager throws NameNotFoundException for this package name.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	public void show() {
		PackageInfo versionInfo = getPackageInfo();
		// Tying the key to versionCode makes each new build ask again: version code 12 gives
		// eula_12, and a stored eula_11 no longer counts.
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		String title = mActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;

		// Not cancelable: the user has to choose one of the two buttons.
		new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(mActivity.getString(R.string.eula_text))
				.setCancelable(false)
				.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(eulaKey, true);
						// commit writes synchronously, so the key is stored before the dialog
						// closes and the screens that read it see it at once.
						editor.commit();
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Disagreeing ends only the activity that showed the dialog; nothing is
						// stored, so the key stays missing.
						mActivity.finish();
					}
				})
				.create()
				.show();
	}
}
