/*
 * Adapter that lists SpotInformationRow views by handing each one back as its own list item.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRow;

import java.util.ArrayList;

/**
 * Shows a section's rows as they are: getView returns the row object itself, never a copy or a
 * recycled view, so the edit screens can read the entered values back from the rows they hold.
 */
public class SpotDisplayInformationArrayAdapter extends ArrayAdapter<SpotInformationRow> {
	private final ArrayList<SpotInformationRow> values;

	public SpotDisplayInformationArrayAdapter(Context context, ArrayList<SpotInformationRow> values) {
		// Layout resource 0 is never inflated, because getView is overridden.
		super(context, 0, values);
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so ListView recycling never swaps one row's view, and the values
		// entered in it, into another position.
		return values.get(position);
	}
}
