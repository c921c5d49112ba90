/*
 * Lets the user pick the kind of spot to create (street, park or resort, shop) for the sport
 * category given in the "sportcategory" extra. Each button builds the matching Spot subclass for
 * skate or snow and hands it to LocateSpotActivity, started for a result. The category also sets
 * the button colours and the label of the park button. When a later screen replies with "destroy",
 * this activity forwards the flag to its own caller and finishes, so the creation chain closes
 * together.
 */
package iwa.mobile.android.spotdigger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.base_activity.BaseFragmentActivity;
import iwa.mobile.android.spotdigger.models.SkatePark;
import iwa.mobile.android.spotdigger.models.SkateShop;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SnowResort;
import iwa.mobile.android.spotdigger.models.SnowShop;
import iwa.mobile.android.spotdigger.models.SnowStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;

public class CreateSpotActivity extends BaseFragmentActivity {

	private RelativeLayout menuPanel;
	private RelativeLayout addSpotPanel;
	private RelativeLayout upperMenuPanel; 
	/**
	 * Decoded once in onCreate and read by every button listener to choose the skate or snow spot
	 * type.
	 */
	private SportCategory currentSportCategory = null;
	private String callerActivity;

	/**
	 * Primary theme colour for the three buttons; buttonBackgroundColor2 is the paler colour for
	 * the three image views.
	 */
	int buttonBackgroundColor;
	int buttonBackgroundColor2;

	/**
	 * Replaced by a fresh spot on each button press, so locating a spot always starts from an
	 * empty object.
	 */
	private Spot mSpot;
	private boolean forward;

	private final int SPOT_LOCATE = 567;


	private ImageButton backBtn;
	private ImageButton addSpotBackBtn;
	private Button btnStreet;
	private Button btnShop;
	private Button btnParkResort;
	private final int DESTROY_ACTIVITY = 66;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotcreateactivity);

		// getInt yields 0 when the key is missing, and a value fromInteger cannot map gives null,
		// which is handled below.
		currentSportCategory = SportCategory.fromInteger(getIntent()
				.getExtras().getInt("sportcategory"));

		if (currentSportCategory == null) {
			SpotDiggerApplication.showErrorToast(this, "Spot creation failed",
					3000);
			finish();
			return;
		} else {

			menuPanel = (RelativeLayout) findViewById(R.id.menuPanel);
			menuPanel.setVisibility(View.VISIBLE);

			addSpotPanel = (RelativeLayout) findViewById(R.id.addSpotPanel);

			TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
			headerTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			

			initializeButtons();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is ignored, so a "destroy" reply from LocateSpotActivity or any other
		// child closes this screen and passes destroy=true upward.
		if (resultCode == RESULT_OK && data != null) {
			boolean destroy = data.getBooleanExtra("destroy", false);
			if (destroy) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("destroy", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initializeButtons() {
		View.OnClickListener onBackListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		backBtn = (ImageButton) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(onBackListener);

		btnStreet = (Button) findViewById(R.id.btnStreet);
		btnStreet.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		btnStreet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every category other than SPOT_SKATE gets the snow type here, while the colours
				// further down test for SPOT_SNOW, so a third category would get snow spots with
				// orange colours.
				if (currentSportCategory == SportCategory.SPOT_SKATE) {
					mSpot = new SkateStreet();
				} else {
					mSpot = new SnowStreet();
				}
				
				locateSpotLocation(mSpot);
			}
		});

		btnParkResort = (Button) findViewById(R.id.btnParkResort);
		btnParkResort.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		btnParkResort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentSportCategory == SportCategory.SPOT_SKATE) {
					mSpot = new SkatePark();
				} else {
					mSpot = new SnowResort();
				}
				
				locateSpotLocation(mSpot);
			}
		});

		btnShop = (Button) findViewById(R.id.btnShop);
		btnShop.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		btnShop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentSportCategory == SportCategory.SPOT_SKATE) {
					mSpot = new SkateShop();
				} else {
					mSpot = new SnowShop();
				}
				
				locateSpotLocation(mSpot);
			}
		});


		// Snow uses turquoise shades and renames the park button to "Resort"; every other category
		// keeps the orange shades and the layout's own label.
		if (currentSportCategory == SportCategory.SPOT_SNOW) {
			buttonBackgroundColor = getResources().getColor(
					R.color.bright_turqoise);
			buttonBackgroundColor2 = getResources().getColor(
					R.color.comment_turqoise);
			btnParkResort.setText("Resort");
		} else {
			buttonBackgroundColor = getResources().getColor(
					R.color.selected_orange);
			buttonBackgroundColor2 = getResources().getColor(
					R.color.washed_out_orange);
		}

		btnStreet.setBackgroundColor(buttonBackgroundColor);
		btnShop.setBackgroundColor(buttonBackgroundColor);
		btnParkResort.setBackgroundColor(buttonBackgroundColor);
		findViewById(R.id.imageView1).setBackgroundColor(buttonBackgroundColor2);
		findViewById(R.id.imageView2).setBackgroundColor(buttonBackgroundColor2);
		findViewById(R.id.imageView3).setBackgroundColor(buttonBackgroundColor2);
	}

	private void locateSpotLocation(Spot mSpot) {
		// The spot goes out under "currentspot", the same key AddSpotPhotoActivity reads, and
		// request code 0 is used because onActivityResult does not check it.
		Intent intent = new Intent(this, LocateSpotActivity.class);
		intent.putExtra("currentspot", mSpot);
		startActivityForResult(intent, 0);
	}
}
