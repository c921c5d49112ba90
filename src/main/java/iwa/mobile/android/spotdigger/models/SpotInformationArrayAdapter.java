/*
 * Binds a list of Spot objects to list rows, with an extra instruction row at position 0 that
 * shows the current location accuracy. Data rows inflate a large spot cell and fill it with logo,
 * name, type, distance and rating. Taps go to an optional SpotInformationEventListener through the
 * spot stored as the container's tag. The accuracy text is kept both as a string and as a
 * reference to the live TextView, so setLocationAccuracy can update a row already on screen and a
 * row built later still shows the last value.
 */
package iwa.mobile.android.spotdigger.models;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.SmallRatingView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class SpotInformationArrayAdapter extends ArrayAdapter<Spot>
{
	private final Context context;
	private final ArrayList<Spot> values;
	private LruCache<String, Bitmap> spotLogo;
	private int logoDownloadCount = 0;
	private AsyncTaskQueue logoDownloadTasks = new AsyncTaskQueue();
	/**
	 * Icon drawables keyed by their resource id written as a decimal string, so each icon resource
	 * is loaded once per adapter.
	 */
	private HashMap<String, Drawable> spotAvartar = new HashMap<String, Drawable>();
	private SpotInformationEventListener _listener = null;
	/**
	 * Points at the instruction row's text view once that row has been built; null until then.
	 */
	private TextView accuracyText = null;
	String accuracyString = "";

	public SpotInformationArrayAdapter(Context context, ArrayList<Spot> values)
	{
		super(context, 0, values);
		this.context = context;
		this.values = values;

		{
			// Get memory class of this device, exceeding this amount will throw an
        	// OutOfMemory exception.
        	final int memClass = ((ActivityManager) context.getSystemService(
        			Context.ACTIVITY_SERVICE)).getMemoryClass();
        
        	// Use 1/10th of the available memory for this memory cache.
        	final int cacheSizePercentage = 10;
        	// memClass is in megabytes; e.g. 64 gives 64 * 10 / 100 = 6 with integer division,
        	// which becomes 6 MB expressed in bytes.
        	final int cacheSize = 1024 * 1024 * (memClass * cacheSizePercentage/100);
		}
	}

	/**
	 * Must be called before rows are built, because the click handler is only attached when a row
	 * is inflated while a listener is already set.
	 */
	public void setSpotInformationClickListener(SpotInformationEventListener listener)
	{
		this._listener = listener;
	}

	@Override
	public int getCount()
	{
		// One more than the data size because position 0 is the instruction row; an empty list
		// still yields a count of 1.
		return this.values.size() + 1;
	}
	
	public void setLocationAccuracy(int meters)
	{
		// e.g. 15 gives "Location accuracy 15m, ". The string is kept so an instruction row built
		// later still shows it.
		accuracyString = "Location accuracy " + meters +"m, ";
		if (accuracyText != null) accuracyText.setText(accuracyString);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = null;
		if (position == 0)
		{
			//return custom view for drag and drop information
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.drag_instruction_row, parent, false);
			// Keeps the reference so later setLocationAccuracy calls update this row directly.
			accuracyText = (TextView) rowView.findViewById(R.id.locationaccuracytext);
			accuracyText.setText(accuracyString);
			accuracyText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			
			TextView dragSpotText = (TextView) rowView.findViewById(R.id.textView2);
			dragSpotText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		}
		else
		{
			// Shifts past the instruction row, so list position 1 maps to values index 0.
			position--;
			SpotListItemHolder holder = null;
			
			View view = null;
			// A fresh cell is inflated for every data row and its holder is stored as the view's
			// tag, so the view lookups below run once per cell.
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.spotinformationcelllarge, parent, false);

				holder = new SpotListItemHolder();
				holder.spotImage = (ImageView) view.findViewById(R.id.spotimageview);
				holder.spotImageNewTag = (ImageView) view.findViewById(R.id.spotimagenewtag);
				holder.spotNameLabel = (TextView) view.findViewById(R.id.spotNameLabel);
				holder.spotNameLabel.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				holder.spotBasicInfoLabel = (TextView) view.findViewById(R.id.spotBasicInfoLabel);
				holder.spotBasicInfoLabel.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				holder.spotDistanceLabel = (TextView) view.findViewById(R.id.spotDistanceLabel);
				holder.spotDistanceLabel.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				holder.spotLikeIcon = (ImageView) view.findViewById(R.id.spotLikeIcon);
				holder.smallRating = (SmallRatingView) view.findViewById(R.id.smallRatingView);
				holder.container = (RelativeLayout) view.findViewById(R.id.spotinformation_container);
				
				if (this._listener != null)
				{
					//set click listener for the spot item
					holder.container.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View view)
						{
							// The spot comes from the container's tag, which is set during binding
							// below, so a tap reports the spot currently bound to that row.
							Spot clickedSpot = view.getTag() == null ? null : (Spot)view.getTag();
							if (clickedSpot != null)
							{
								SpotInformationArrayAdapter.this._listener.onItemClick(clickedSpot);
							}
						}
					});
				}

				view.setTag(holder);
			}

			final Spot currentSpot = this.values.get(position);
			if (currentSpot != null)
			{
				holder = (SpotListItemHolder) view.getTag();
				holder.container.setTag(currentSpot);
				
				// The icon resource id, written as a decimal string, is the cache key.
				final String avartarID = String.format("%d", currentSpot.getSpotIconDrawable());

				Drawable drawable = null;
				if (spotAvartar.containsKey(avartarID)) drawable = spotAvartar.get(avartarID);
				else
				{
					drawable = this.getContext().getResources().getDrawable(currentSpot.getSpotIconDrawable());
					spotAvartar.put(avartarID, drawable);
				}

				// Picasso loads the logo URL asynchronously into the image view.
				Picasso.with(this.context).load(currentSpot.getLogoUrl()).into(holder.spotImage);
				
				holder.spotImageNewTag.setVisibility(View.INVISIBLE);

				// capitalizeFully also lower-cases the rest of each word, e.g. "SKATE park"
				// becomes "Skate Park".
				String nameLine = WordUtils.capitalizeFully(currentSpot.getName());
				String newindicator = "(New)";
				
				if(!(currentSpot.isSpotNew())){
					newindicator = "";
				}
				
				// Html.fromHtml lets the "(New)" marker and the name use different colours in one
				// label; for spots that are not new the marker is empty and only the name shows.
				holder.spotNameLabel.setText(Html.fromHtml("<font color='#a2324d'>" + newindicator + "</font>" + " <font color='#1f1f1f'>" + nameLine + "</font>"));
				holder.spotBasicInfoLabel.setText(currentSpot.getSpotTypeString());

				double distance = currentSpot.getDistance();
				// fewer decimals for larger distances
				DecimalFormat f = null;
				// Decimals are chosen from the raw kilometre value: 3.456 shows "3.46", 12.34
				// shows "12.3", 1234.6 shows "1,235".
				if (distance <= 5) f = new DecimalFormat("#,##0.##");
				else if (distance <= 20) f = new DecimalFormat("#,##0.#");
				else f = new DecimalFormat("#,##0");
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
				// Only the exact value "mile" switches units; anything else, including a missing
				// key, shows km.
				String mile_km = sp.getString("distanceOptions", "km");
				if ("mile".equals(mile_km)){
					// Converts km to miles: 10 km becomes 6.21..., shown as "6.2 miles" because
					// the format was picked from the value 10.
					holder.spotDistanceLabel.setText(String.format("%s miles", f.format(distance*0.621371192)));
				} else{
					holder.spotDistanceLabel.setText(String.format("%s km", f.format(distance)));
				}
				
				holder.spotLikeIcon.setVisibility(View.INVISIBLE);
				
				holder.smallRating.setStar(currentSpot.getRating(), true);

				// Backgrounds alternate on the data index after the shift, so the first spot uses
				// the even background.
				holder.container.setBackgroundDrawable(position % 2 == 0 ? this.context.getResources().getDrawable(R.drawable.spotlist_even_ani_bg) : this.context.getResources().getDrawable(R.drawable.spotlist_odd_ani_bg));
			}
			
			rowView = view;
		}

		return rowView;
	}
	
	/**
	 * Holds a cell's child views so binding does not repeat findViewById.
	 */
	static class SpotListItemHolder
	{
		ImageView spotImage;
		ImageView spotImageNewTag;
		TextView spotNameLabel;
		TextView spotBasicInfoLabel;
		TextView spotDistanceLabel;
		ImageView spotLikeIcon;
		SmallRatingView smallRating;
		RelativeLayout container;
	}
	
	/**
	 * Receives the spot whose row was tapped; the click handler never calls it with null.
	 */
	public interface SpotInformationEventListener
	{
		void onItemClick(Spot spot);
	}
}
