/*
 * Free-text row for extra spot information, built around a single EditText that init inflates.
 * setRowData fills the text and turns editing on or off, and getRowData returns whatever the field
 * holds, including the user's edits. Colour, size and background setters go straight to that
 * field, and the title colour is ignored.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationOtherInfoRow extends SpotInformationRow {
	private EditText otherInfo;
	private LinearLayout parentView;

	public SpotInformationOtherInfoRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotInformationOtherInfoRow(Context context) {
		super(context);
	}

	public void setEditTextBackground(int color) {
		this.otherInfo.setBackgroundColor(color);
	}

	public void setEditTextBackgroundDrawable(int drawable) {
		this.otherInfo.setBackgroundResource(drawable);
	}

	@Override
	protected void init() {
		parentView = (LinearLayout) this.inflater.inflate(R.layout.spotinformationotherinforow, this, true);
		this.otherInfo = (EditText) parentView.findViewById(R.id.txtOtherInfo);
		this.otherInfo.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
	}

	public void setRowData(String text, boolean isEditable) {
		this.otherInfo.setText(text);
		// Disabling the field keeps the text visible but stops the user from changing it.
		this.otherInfo.setEnabled(isEditable);
	}

	@Override
	public Object getRowData() {
		return this.otherInfo.getText().toString();
	}

	@Override
	public void setTitleColor(int titleColor) {
	}

	@Override
	public void setValueColor(int valueColor) {
		this.otherInfo.setTextColor(valueColor);
	}

	@Override
	public void setTextSize(float textSize) {
		this.otherInfo.setTextSize(textSize);
	}
}
