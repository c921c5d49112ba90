package iwa.mobile.android.spotdigger.base_activity;

import android.app.Activity;

/**
 * Common base of the app's plain activities. It adds nothing to Activity, so subclasses keep
 * overriding the lifecycle methods as they like.
 */
public class BaseActivity extends Activity {
}
