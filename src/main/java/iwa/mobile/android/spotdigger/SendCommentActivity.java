/*
 * Screen for writing a comment on either a spot or one of its photos, chosen by boolean intent
 * extras. The spot is read from SpotDiggerApplication.showSpot. The send button passes the typed
 * text to HelperFunctions and shows a loading label while the request runs. Success closes the
 * screen, and an error shows a toast and hides the label again. Earlier comments for the same spot
 * or image are listed below the input.
 */
package iwa.mobile.android.spotdigger;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.models.Spot;

public class SendCommentActivity extends Activity {
	Spot currentSpot;
	/**
	 * Stays 0 when neither extra is true; in that case the send button gets no click listener.
	 */
	private int mode=0;
	private static int MODE_SPOT=1;
	private static int MODE_PHOTO=2;
	private static int MODE_CHECKIN=3;
	
	private void hideLoading() {
		// GONE, so the loading text takes no space while hidden.
		findViewById(R.id.textView1).setVisibility(View.GONE);	
	}
	
	private void showLoading() {
		findViewById(R.id.textView1).setVisibility(View.VISIBLE);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_comment);
		hideLoading();
		
		// Spot mode: the comment is posted against the spot ID of the spot currently shown in the
		// app.
		if (getIntent().getBooleanExtra("FOR_SPOT_FROM_APP", false)==true) { 
			// Spot!
			this.currentSpot=SpotDiggerApplication.showSpot;
			this.mode=MODE_SPOT;
			ImageButton sendButton=(ImageButton)findViewById(R.id.sendButton);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoading();
					String comment=((EditText)findViewById(R.id.editText1)).getText().toString();
					HelperFunctions.sendCommentForSpot(comment, currentSpot.getSpotID(), getApplicationContext(), new HelperFunctions.SendCommentCallback() {
						@Override
						public void Success() {
							finish();		
						}
						@Override
						public void Error(final String ex, int code) {
							// The error callback switches to the UI thread because it shows a
							// toast and changes view visibility.
							runOnUiThread(new Runnable() {
								public void run() {
									SpotDiggerApplication.showErrorToast(getApplicationContext(), "Error: " + ex, 8000);
									hideLoading();
								}
							});
						}
					});
				}
			});
		}
		
		
		// If both extras are true, this block runs second, so its listener replaces the spot
		// listener and the mode ends up as MODE_PHOTO.
		if (getIntent().getBooleanExtra("FOR_IMAGE_FROM_IMAGE", false)==true) {
			currentSpot=SpotDiggerApplication.showSpot;
			this.mode=MODE_PHOTO;
			ImageButton sendButton=(ImageButton)findViewById(R.id.sendButton);		
			sendButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showLoading();
					String comment=((EditText)findViewById(R.id.editText1)).getText().toString();
					// Besides the spot ID, the image ID is read from the "IMAGE_ID" extra each
					// time the button is pressed.
					HelperFunctions.sendCommentForImage(comment,
														currentSpot.getSpotID(),
														getIntent().getStringExtra("IMAGE_ID"),
														getApplicationContext(),
														new HelperFunctions.SendCommentCallback() {
						@Override
						public void Success() {
							finish();	
						}
						@Override
						public void Error(final String ex, int code) {
							runOnUiThread(new Runnable() {
								public void run() {
									SpotDiggerApplication.showErrorToast(getApplicationContext(), "Error: " + ex, 8000);
									hideLoading();
								}
							});
						}
					});		
				}
			});
		}
		
		// Set text typeface
		((TextView)findViewById(R.id.editText1)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		// Called after the mode is set, because populatePreviousComments picks the image or spot
		// list based on it.
		populatePreviousComments();		
	}

	private void populatePreviousComments(){
		LinearLayout comlist=(LinearLayout)findViewById(R.id.commentsHolder);
			// Photo mode lists the comments of SpotDiggerApplication.showImage; every other mode
			// lists the comments of currentSpot.
			if (mode==MODE_PHOTO) 
				SpotDiggerApplication.populateCommentViewImage(getApplicationContext(), SpotDiggerApplication.showImage, comlist);
			else 
				SpotDiggerApplication.populateCommentView(getApplicationContext(), currentSpot, comlist);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_comment, menu);
		return true;
	}


}
