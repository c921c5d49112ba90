/*
 * Row that shows a title and a value text, both in the app's bold typeface. getRowData returns the
 * value text as currently shown.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationTextRow extends SpotInformationRow {

	private LinearLayout parentView;
	private TextView title;
	private TextView value;
	
	public SpotInformationTextRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotInformationTextRow(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		this.parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationtextrow, this, true);
		this.title = (TextView) parentView.findViewById(R.id.txtTitle);
		title.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		this.value = (TextView) parentView.findViewById(R.id.txtValue);
		value.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
	}

	public void setRowData(String title, String value) {
		this.title.setText(title);
		this.value.setText(value);
	}
	
	/**
	 * Keeps the value on one line and cuts any overflow at the end with an ellipsis.
	 */
	public void setValueSingleLine() {
		this.value.setSingleLine(true);
		this.value.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTitleWeight(float percentage) {

	}
	
	public Object getRowData()
	{
		// Reads the view's text at call time, so it returns whatever was last set, as a String.
		return value.getText().toString();
	}

	public void setTitleColor(int color) {
		this.title.setTextColor(color);
	}
	
	public void setValueColor(int color) {
		this.value.setTextColor(color);
	}

	/**
	 * One size applies to both title and value, in the TextView default unit of scaled pixels.
	 */
	public void setTextSize(float textSize) {
		this.title.setTextSize(textSize);
		this.value.setTextSize(textSize);
	}
}
