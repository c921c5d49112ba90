/*
 * Lets the user add photos to a spot passed in by the caller, hosting a SpotAddPhotoFragment
 * inside a MyFragmentControl container that is attached to the frame layout. onCreate reads the
 * spot, image URIs and upload flag from the intent and either builds the fragment pair or
 * reconnects to the pair the fragment manager kept across recreation. Back presses go to the
 * fragment first, and the activity closes with RESULT_CANCELED and the temp photo folder deleted
 * only when the fragment stack cannot go further back. A child result carrying "destroy" is passed
 * up to this activity's own caller so the whole flow closes.
 */
package iwa.mobile.android.spotdigger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import iwa.mobile.android.spotdigger.base_activity.BaseFragmentActivity;
import iwa.mobile.android.spotdigger.custom_controls.MyFragmentControl;
import iwa.mobile.android.spotdigger.fragments.SpotAddPhotoFragment;
import iwa.mobile.android.spotdigger.models.Spot;

import java.io.File;
import java.util.ArrayList;

public class AddSpotPhotoActivity extends BaseFragmentActivity {
	private MyFragmentControl fragmentControl = null;
	private SpotAddPhotoFragment addPhotoFragment;
	private Spot currentSpot = null;
	private final String FRAGMENT_CONTROL_KEY = "fragmentcontrol";

	private final String ADDPHOTO_KEY = "addphoto";
	/**
	 * Image URIs handed in through the "spotimageuri" extra and given to the photo fragment
	 * unchanged.
	 */
	private ArrayList<Uri> spotImageUri = null;
	/**
	 * Read from the "uploadphoto" extra, false when absent, and forwarded to the fragment.
	 */
	private boolean uploadSpotPhotoWhenFinish;
	Button nextBtn;
	private final int DESTROY_ACTIVITY = 66;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotaddphotoactivityframe);
		Button nextBtn = (Button) findViewById(R.id.btnNext);
		nextBtn.setText("finally!!!");
		nextBtn.setVisibility(View.INVISIBLE);
		nextBtn.setBackgroundColor(Color.WHITE);
		currentSpot = getIntent().getParcelableExtra("currentspot");
		spotImageUri = (ArrayList<Uri>) getIntent().getSerializableExtra("spotimageuri");
		uploadSpotPhotoWhenFinish = getIntent().getBooleanExtra("uploadphoto",
				false);
		// Without a spot there is nothing to attach photos to, so the screen shows an error and
		// closes before any fragment is created.
		if (currentSpot == null) {
			SpotDiggerApplication.showErrorToast(this,
					"Can't retrieve spot information", 3000);
			finish();
			return;
		} else {
			Fragment oldFragment = getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_CONTROL_KEY);
			// After recreation the control fragment and the photo fragment are found by their
			// tags, and the photo fragment gets the Next button and back listener again.
			if (oldFragment != null) {
				fragmentControl = (MyFragmentControl) oldFragment;
				addPhotoFragment = (SpotAddPhotoFragment) getSupportFragmentManager()
						.findFragmentByTag(ADDPHOTO_KEY);
				addPhotoFragment.setNextBtn(nextBtn);
				addPhotoFragment.setOnBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			} else {

				fragmentControl = new MyFragmentControl();
				fragmentControl.SetFragmentManager(this
						.getSupportFragmentManager());

				// The tag here is the same string as FRAGMENT_CONTROL_KEY, which is what lets the
				// recreation branch above find this control again.
				this.getSupportFragmentManager().beginTransaction()
						.add(R.id.spotAddPhotoFrame, fragmentControl, "fragmentcontrol").commit();

				addPhotoFragment = new SpotAddPhotoFragment();
				addPhotoFragment.setNextBtn(nextBtn);
				addPhotoFragment.setSpotImageUri(spotImageUri);
				addPhotoFragment.setCurrentSpot(currentSpot);
				addPhotoFragment
						.setUploadSpotPhotoWhenFinish(uploadSpotPhotoWhenFinish);
				addPhotoFragment.setOnBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

				// The fragment must be registered under ADDPHOTO_KEY before ShowFragmentByKey can
				// display it by that key.
				fragmentControl.AddFragment(ADDPHOTO_KEY, addPhotoFragment);
				fragmentControl.ShowFragmentByKey(ADDPHOTO_KEY, false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted, so a "destroy" reply from any child started by this screen
		// closes it and forwards destroy=true, collapsing every screen in the chain.
		if (resultCode == RESULT_OK && data != null) {
			boolean destroy = data.getBooleanExtra("destroy", false);
			if (destroy) {
				System.gc();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("destroy", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When addPhotoFragment is null or not the shown (added) fragment, back always deletes the
		// temp folder and cancels.
		if (addPhotoFragment != null && addPhotoFragment.isAdded()) {
			// A false answer, for example while the user is still confirming, leaves the activity
			// and fragment untouched.
			boolean canNavigateBack = addPhotoFragment.doConfirmationBeforeNavigateBack();
			if (canNavigateBack) {
				boolean navigatedBack = addPhotoFragment
						.getFragmentControl().navigateBack();
				// navigateBack returning false means there is no earlier fragment to return to, so
				// the whole activity is left.
				if (!navigatedBack) {
					deleteTempFolder();
					setResult(RESULT_CANCELED);
					System.gc();
					finish();
				}
			}
		}
		else {
			deleteTempFolder();
			setResult(RESULT_CANCELED);
			System.gc();
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		@SuppressWarnings("deprecation")
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		super.onResume();
	}

	@Override
	protected void onStop() {
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.spotAddPhotoFrame);
		// The frame is painted black before the activity stops, then the Flurry session for this
		// activity is ended after the superclass call.
		mainFrame.setBackgroundColor(Color.BLACK);

		System.gc();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void deleteTempFolder() {
		// The folder lives directly under the external storage root.
		File photoDir = new File(Environment.getExternalStorageDirectory() + "/tempspotphotos");
		if (photoDir.exists()) {
			if (photoDir.isDirectory()) {
				String[] children = photoDir.list();
				for (int i = 0; i < children.length; i++) {
					// Only direct children are removed, because File.delete on a directory
					// succeeds only when it is empty.
					new File(photoDir, children[i]).delete();
				}
			}
			photoDir.delete();
		}
	}
}
