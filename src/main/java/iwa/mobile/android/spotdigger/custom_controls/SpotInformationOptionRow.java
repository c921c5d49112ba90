/*
 * Multi-select grid of toggle buttons for one spot attribute. setRowData builds one button per
 * option, preselects those named in a comma-separated value and lays them out columnPerRow to a
 * row. Spare cells in the last row are filled with disabled placeholders. Tapping a button flips
 * its selected state, and getRowData collects the tags of the selected buttons. setSnow must come
 * before setRowData because the button background is chosen there.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.util.ArrayList;

public class SpotInformationOptionRow extends SpotInformationRow {
	private LinearLayout parentView;

	/**
	 * Holds only the real option buttons, never the placeholders, so getRowData and setTextSize
	 * skip the placeholders.
	 */
	private ArrayList<Button> allOptions;

	boolean snow = false;

	public SpotInformationOptionRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpotInformationOptionRow(Context context) {
		super(context);
	}

	@Override
	public void setTitleColor(int titleColor) {
	}

	@Override
	public void setTextSize(float textSize) {
		for (Button option : this.allOptions) {
			option.setTextSize(textSize);
		}
	}

	@Override
	public void setValueColor(int valueColor) {
	}

	@Override
	protected void init() {
		parentView = (LinearLayout) this.inflater.inflate(R.layout.spotinformationoptionrow, this, true);
		parentView.setOrientation(LinearLayout.VERTICAL);
		this.allOptions = new ArrayList<Button>();
	}

	public void setSnow(boolean issnow) {
		this.snow = issnow;

	}

	public void setRowData(ArrayList<String> options, String currentValue, int columnPerRow) {
		// The current value is lowercased and split on commas without trimming, so "surf, kite"
		// yields "surf" and " kite", and " kite" does not match "kite". A null value splits to a
		// single empty string, which matches no non-empty option.
		String[] allValues = (currentValue != null) ? currentValue.toLowerCase().split(",") : "".split(",");
		for (String option : options) {
			final Button optionItem = new Button(this.context);
			optionItem.setPadding(0, 0, 0, 0);

			optionItem.setTextColor(this.getResources().getColorStateList(R.color.selectortextcolor));
			optionItem.setBackgroundResource(R.drawable.selectorbutton_background);
			if (this.snow) {
				optionItem.setBackgroundResource(R.drawable.selectorbutton_background_snow);
			}
			optionItem.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			optionItem.setTextSize(16);

			optionItem.setText(option);
			// The tag keeps the option text; getRowData returns these tags.
			optionItem.setTag(option);
			boolean isSelected = checkIfValueExist(allValues, option);

			optionItem.setSelected(isSelected);
			optionItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					optionItem.setSelected(!optionItem.isSelected());
				}
			});

			this.allOptions.add(optionItem);
		}

		// Rows needed to fit all options, e.g. 5 options with 3 per row gives ceil(5 / 3.0) = 2
		// rows and 6 cells. The sixth cell becomes a disabled placeholder. columnPerRow must be
		// positive.
		int totalRow = (int) Math.ceil(options.size() / (double) columnPerRow);
		for (int i = 0; i < totalRow; i++) {
			LinearLayout row = new LinearLayout(this.context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Each row is 44 dp tall and inset by the lefttextmargin dimension minus 3 px on both
			// sides.
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.getDPFromPixel(44));
			int leftMargin = (int) getResources().getDimension(R.dimen.lefttextmargin) - 3;
			rowParam.setMargins(leftMargin, 0, leftMargin, this.getDPFromPixel(0));
			row.setLayoutParams(rowParam);

			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			itemParam.setMargins(this.getDPFromPixel(2), 0, this.getDPFromPixel(2), this.getDPFromPixel(4));
			// Width 0 with weight 1 makes every cell in a row the same width, placeholders
			// included.
			itemParam.weight = 1;
			for (int j = 0; j < columnPerRow; j++) {
				int currentIndex = (columnPerRow * i) + j;
				Button currentItem;
				// Indexes run row by row, e.g. with 3 per row the cell in row 1, column 2 is
				// option 3 * 1 + 2 = 5.
				if (currentIndex <= this.allOptions.size() - 1) {
					currentItem = this.allOptions.get(currentIndex);

				} else {
					// Disabled placeholder to fill the rest of the last row
					currentItem = new Button(this.context);
					currentItem.setBackgroundResource(R.drawable.switch_button_ani_button);
					currentItem.setEnabled(false);
				}

				currentItem.setLayoutParams(itemParam);
				row.addView(currentItem);

			}
			this.parentView.addView(row);
		}
	}

	@Override
	public Object getRowData() {
		// Returns the selected options in the order they were given to setRowData; with nothing
		// selected the list is empty.
		ArrayList<String> allSelectedOption = new ArrayList<String>();
		for (Button option : this.allOptions) {
			if (option.isSelected()) {
				allSelectedOption.add(option.getTag().toString());
			}
		}
		return allSelectedOption;
	}

	private boolean checkIfValueExist(String[] allValues, String value) {
		boolean isFound = false;
		for (String currentValue : allValues) {
			if (currentValue.equalsIgnoreCase(value)) {
				isFound = true;
				break;
			}
		}
		return isFound;
	}
}
