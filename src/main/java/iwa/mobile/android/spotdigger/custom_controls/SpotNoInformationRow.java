/*
 * Placeholder row that inflates a fixed layout and carries no data. getRowData returns null and
 * every styling setter does nothing, so callers that read row data must allow null.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;

import iwa.mobile.android.spotdigger.R;

public class SpotNoInformationRow extends SpotInformationRow {

	public SpotNoInformationRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotNoInformationRow(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		inflater.inflate(R.layout.spotnoinformationrow, this, true);
	}

	public Object getRowData()
	{
		return null;
	}
	
	public void setTitleColor(int color) {
	}
	
	public void setValueColor(int color) {
	}

	public void setTextSize(float textSize) {
	}
}
