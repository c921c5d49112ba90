/*
 * Adapter for a search-result list whose first row is a fixed instruction row, followed by one row
 * per SearchResult. List positions are one higher than data indexes. Each result row shows a
 * not-found text, a Close label or the address, depending on the result's flags.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.util.List;

public class SearchResultArrayAdapter extends BaseAdapter {
	private final Context context;
	private final List<SearchResult> values;

	public SearchResultArrayAdapter(Context context, List<SearchResult> values) {
		this.context = context;
		this.values = values;
	}

	@Override
	public int getCount() {
		// The extra row is the instruction row, e.g. two results give three rows.
		return values.size()+1;
	}

	@Override
	public Object getItem(int position) 
	{
		// Position 0 has no item and returns null; otherwise position 3 maps to values index 2.
		return position > 0 ? values.get(position - 1) : null;
	}

	/** The instruction row is not a result: a tap on it does nothing. */
	@Override
	public boolean isEnabled(int position) {
		return position > 0;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView;
		if(position == 0)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The instruction row is inflated fresh each time and gets no tag.
			rowView = inflater.inflate(R.layout.drag_instruction_row,parent, false);
			return rowView;
		}
		int index = position-1;
		// Only result rows carry themselves as their tag. A recycled instruction row fails this
		// check, so a new result cell is inflated instead.
		if (convertView != null && convertView.getTag() != null) {
			rowView = (View) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.searchresultcell,parent, false);
			rowView.setTag(rowView);
		}
		TextView txtLocation = (TextView) rowView.findViewById(R.id.txtLocationName);
		txtLocation.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		ImageView imgArrow=(ImageView)rowView.findViewById(R.id.arrowImageView);
		// The empty flag is checked before the close flag, so a result with both flags shows the
		// not-found text.
		if(values.get(index).isEmpty())
		{
			txtLocation.setText(context.getString(R.string.search_result_not_found));
			imgArrow.setVisibility(View.INVISIBLE);
		}
		else if(values.get(index).isCloseItem())
		{
			txtLocation.setText("Close");
			imgArrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			String sName = values.get(index).getAddress();
			txtLocation.setText(sName);
			imgArrow.setVisibility(View.VISIBLE);
		}
		return rowView;
	}
}
