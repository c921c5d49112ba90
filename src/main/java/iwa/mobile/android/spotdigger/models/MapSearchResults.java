/*
 * List adapter for map search results that appends a Close row after the address rows. Tapping an
 * address row tells the map activity to go to that result; tapping the Close row asks it to close
 * the search.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.MapActivity;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.util.ArrayList;

public class MapSearchResults extends BaseAdapter{

	Context context;
	ArrayList<Georesult> result;
	MapActivity parent;
	public MapSearchResults(Context context, MapActivity parent) 
	{
		this.context = context;
		this.parent = parent;
	}

	@Override
	public int getCount() {
		
		// One row per result plus the Close row, e.g. three results give four rows. setResult must
		// be called before the list is shown, since result starts unset.
		return result.size()+1;
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup container) {
		
		View gridView;
		// Positions below the result count are addresses, and the one position past them is Close.
		// convertView is ignored, so every call inflates a new row.
		if(position<result.size())
		{
			LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridView = inflater.inflate(R.layout.locationresult, null);
			((TextView)gridView.findViewById(R.id.textView1)).setText(result.get(position).addressLine);
			((TextView)gridView.findViewById(R.id.textView1)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			gridView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// position is final, so this listener picks the result for the row it was
					// created for.
					parent.gotoGeoresult(result.get(position));
				}
			});
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridView = inflater.inflate(R.layout.locationresult, null);
			
			((TextView)gridView.findViewById(R.id.textView1)).setText("Close");
			((TextView)gridView.findViewById(R.id.textView1)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			gridView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					parent.closeSearch();
				}
			});
		}

		return gridView;
	}
	public void setResult(ArrayList<Georesult> in)
	{
		result = in;
	}

}
