/*
 * Row pairing a title with a star RatingView, both found in the inflated layout by init.
 * setRowData fills the title and star value, and getRowData returns the current star value. The
 * title colour and text size apply to the title only, and the value colour is ignored.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationRatingRow extends SpotInformationRow {
	private TextView title;
	private RatingView rating;
	private LinearLayout parentView;

	public SpotInformationRatingRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotInformationRatingRow(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		parentView = (LinearLayout) this.inflater.inflate(R.layout.spotinformationratingrow, this, true);
		this.title = (TextView) parentView.findViewById(R.id.txtTitle);
		this.title.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

		this.rating = (RatingView) parentView.findViewById(R.id.ratingView);
	}

	public void setRatingEventListener(RatingViewEventListener listener) {
		// Besides attaching the listener, it turns the RatingView's edit mode off, so stars are
		// not changed by direct touch.
		this.rating.setRatingEventListener(listener);
		this.rating.setEditMode(false);
	}

	public void setRowData(String title, double rating, boolean isLeftToRight) {
		this.title.setText(title);
		// isLeftToRight is passed through to setStar together with the value.
		this.rating.setStar(rating, isLeftToRight);
	}

	@Override
	public Object getRowData() {
		return this.rating.getStarValue();
	}

	@Override
	public void setTitleColor(int titleColor) {
		this.title.setTextColor(titleColor);
	}

	@Override
	public void setValueColor(int valueColor) {
	}

	@Override
	public void setTextSize(float textSize) {
		this.title.setTextSize(textSize);
	}
}
