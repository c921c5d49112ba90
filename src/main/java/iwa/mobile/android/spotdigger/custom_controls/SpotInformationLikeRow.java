/*
 * Single-text row showing who liked a spot. setRowData capitalizes each word and getRowData
 * returns the text as displayed. Text size and value colour go to that one TextView, and the title
 * colour is ignored. The setters all use likeText, which init assigns, so they need init to have
 * run first.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import org.apache.commons.lang3.text.WordUtils;

public class SpotInformationLikeRow extends SpotInformationRow {

	private TextView likeText;
	private LinearLayout parentView;

	public SpotInformationLikeRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotInformationLikeRow(Context context) {
		super(context);
	}

	@Override
	public void setTitleColor(int titleColor) {
	}

	@Override
	public void setTextSize(float textSize) {
		likeText.setTextSize(textSize);
	}

	@Override
	public void setValueColor(int valueColor) {
		likeText.setTextColor(valueColor);
	}

	@Override
	protected void init() {
		parentView = (LinearLayout) this.inflater.inflate(R.layout.spotinformationlikerow, this, true);
		this.likeText = (TextView) parentView.findViewById(R.id.txtLikeText);
		this.likeText.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
	}

	public void setRowData(String whoLikeText) {
		// capitalizeFully lowercases everything and then uppercases each word's first letter, e.g.
		// "TWO like this" becomes "Two Like This".
		String output = WordUtils.capitalizeFully(whoLikeText);
		this.likeText.setText(output);
	}

	@Override
	public Object getRowData() {
		return this.likeText.getText().toString();
	}
}
