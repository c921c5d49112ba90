/*
 * Dialog that shows an editable RatingView for a spot, with Cancel and Rate buttons. Call
 * initializeData before the dialog is first shown, because onCreate builds the views and reads the
 * spot's current rating at that point. Rate passes the chosen star value to the listener if one is
 * set, and both buttons dismiss the dialog.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.models.Spot;

public class SpotRatingDialog extends AlertDialog {

	private Spot currentSpot;
	private SpotRatingDialogEventListener listener = null;
	
	
	public void setSpotRatingDialogEventListener(SpotRatingDialogEventListener listener)
	{
		this.listener = listener;
	}
	
    public SpotRatingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public SpotRatingDialog(Context context, int theme) {
		super(context, theme);
	}

	public SpotRatingDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotratingdialog);
		// A transparent window background means only the layout's own drawing shows around the
		// content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// This runs after construction, so back-press never cancels the dialog, even if it was
		// built with cancelable set to true. Only the two buttons close it.
		setCancelable(false);
		initializeComponent();
	}

	public void initializeData(Spot spot)
	{
		currentSpot = spot;
	}
	
	private void initializeComponent()
	{
		final RatingView ratingView = (RatingView) findViewById(R.id.ratingView);
		// currentSpot stays null unless initializeData ran first, and in that case this call
		// throws.
		ratingView.setStar(currentSpot.getRating(), true);
		ratingView.setEditMode(true);
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without notifying the listener.
				SpotRatingDialog.this.dismiss();
			}
		});
		
		Button btnRate = (Button) findViewById(R.id.btnRate);
		btnRate.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		btnRate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onSpotDidRate(ratingView.getStarValue());
				SpotRatingDialog.this.dismiss();
			}
		});
	}
}
