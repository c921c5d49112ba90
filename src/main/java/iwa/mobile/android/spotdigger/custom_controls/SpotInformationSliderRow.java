/*
 * Row with a title, a SeekBar drawn over a background image, and text labels for the two ends.
 * Slider progress runs opposite to the value it shows: setRowData stores 10 minus the value, and
 * getRowData returns 10 minus the progress.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationSliderRow extends SpotInformationRow {

	private LinearLayout parentView;
	private TextView title;
	private ImageView sliderBG;
	private SeekBar slider;
	
	public SpotInformationSliderRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotInformationSliderRow(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		this.parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationsliderrow, this, true);
		this.title = (TextView) parentView.findViewById(R.id.txtTitle);
		title.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		this.sliderBG = (ImageView) parentView.findViewById(R.id.slider_bg);
		this.slider = (SeekBar) parentView.findViewById(R.id.slider);
		// A transparent progress drawable leaves the image in sliderBG visible under the track.
		this.slider.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));

		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.slider_tap);
		Bitmap bmp = drawable.getBitmap();
		// The thumb bitmap is rescaled to 10 by 32 times screen density, which is 20 by 64 pixels
		// at density 2.0.
		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, getDPFromPixel(10), getDPFromPixel(32), true);
		BitmapDrawable thumb = new BitmapDrawable(getResources(),
				scaledBmp);
		slider.setThumb(thumb);
	}

	public void setRowData(String title, int backgroundImageID, double value, String minValue, String maxValue, boolean isEditable) {
		this.title.setText(title);

		((TextView)(findViewById(R.id.small_text))).setText(minValue);
		((TextView)(findViewById(R.id.big_text))).setText(maxValue);
		
		((TextView)(findViewById(R.id.small_text))).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		((TextView)(findViewById(R.id.big_text))).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		
		sliderBG.setImageDrawable(context.getResources().getDrawable(backgroundImageID));
		// A value of 7.4 gives round(2.6) = 3 as progress, which getRowData reads back as 7, so
		// fractions are lost. ProgressBar clamps progress to its range, so any value above 10
		// gives progress 0 and reads back as 10.
		slider.setProgress((int)Math.round(10 - value));
		slider.setEnabled(isEditable);
	}
	
	/**
	 * Returns an Integer boxed from the int subtraction.
	 */
	public Object getRowData()
	{
		return (10 - slider.getProgress());
	}

	public void setTitleColor(int color) {
		this.title.setTextColor(color);
	}
	
	/**
	 * Does nothing; the end labels keep the colors set in the layout.
	 */
	public void setValueColor(int color) {
	}

	public void setTextSize(float textSize) {
		this.title.setTextSize(textSize);
	}
}
