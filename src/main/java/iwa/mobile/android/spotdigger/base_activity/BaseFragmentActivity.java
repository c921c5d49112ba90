package iwa.mobile.android.spotdigger.base_activity;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's activities that host support fragments (getSupportFragmentManager).
 * It adds nothing to FragmentActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
