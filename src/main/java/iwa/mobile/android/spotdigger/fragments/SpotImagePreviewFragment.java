/*
 * Shows the photos taken for a spot in a swipeable pager with a page indicator, plus retake,
 * delete, add-another and next buttons that only pass the choice on to a SpotImagePreviewListener.
 * The host supplies the photo URI list, the listener and the spot through setters. onCreateView
 * then inflates the layout, fills the pager from that list and wires the buttons. After a retake
 * or delete the pager is rebuilt from the same list, which is also kept in the saved instance
 * state so it survives recreation.
 */
package iwa.mobile.android.spotdigger.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.CirclePageIndicator;
import iwa.mobile.android.spotdigger.custom_controls.SpotImageDisplayView;
import iwa.mobile.android.spotdigger.custom_controls.SpotImagePreviewListener;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;

import java.util.ArrayList;

public class SpotImagePreviewFragment extends Fragment
{
	/**
	 * Bundle key under which the photo URI list is saved and restored.
	 */
	private final String SPOT_IMAGEURI_KEY = "spotimageuri";
	/**
	 * Held by reference: the pager is built and rebuilt from the list handed to setSpotImageUri,
	 * and its size is checked against the photo limit.
	 */
	private ArrayList<Uri> spotImageUri;
	private View parentView;
	private SpotImageDisplayView spotImageView=null;
	private CirclePageIndicator pageIndicator=null;
	private Button btnRetake=null;
	private Button btnAddAnother=null;
	private Button btnDelete = null;
	private TextView maximumWarning;
	private SpotImagePreviewListener listener=null;
	Spot spot;
	public void setSpotImageUri(ArrayList<Uri> imageUri)
	{
		spotImageUri = imageUri;
	}
	public void setSpotImageListener(SpotImagePreviewListener listener)
	{
		this.listener=listener;
	}
	/**
	 * Works before or after the view exists. With no view yet, only the spot is stored and
	 * initializeButtons colors the Next button later. Otherwise Next is recolored now: turquoise
	 * for the snow category, orange for any other.
	 */
	public void setSpot(Spot spot) {
		int nextColor = 0;
		int nextDownColor = 0;
		this.spot = spot;
		if (parentView!= null)
		{
			Button next=(Button)parentView.findViewById(R.id.btnNext);
			if (next != null)
			{
				if (spot.getSportCategory() == SportCategory.SPOT_SNOW)
				{
					nextColor = getResources().getColor(R.color.bright_turqoise);
					nextDownColor = getResources().getColor(R.color.comment_turqoise);
				}
				else
				{
					nextColor = getResources().getColor(R.color.selected_orange);
					nextDownColor = getResources().getColor(R.color.washed_out_orange);
				}
				next.setBackgroundColor(nextColor);
			}
		}	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// A saved list replaces whatever setSpotImageUri supplied, so a recreated fragment shows
		// the photos it had before.
		if (savedInstanceState != null && savedInstanceState.containsKey(SPOT_IMAGEURI_KEY))
		{
			spotImageUri = savedInstanceState.getParcelableArrayList(SPOT_IMAGEURI_KEY);
		}
		parentView= inflater.inflate(R.layout.spotaddphotoimagepreview, container, false);
		// The warning text is filled in with the photo limit, e.g. a limit of 5 goes into the
		// string's placeholder.
		String errorMessage = String.format(getString(R.string.maximum_upload_photo_reached),Integer.valueOf(SpotDiggerApplication.SPOT_MAXADDPHOTO));
		maximumWarning=(TextView)parentView.findViewById(R.id.maxUploadReached);
		maximumWarning.setTypeface(SpotDiggerApplication.GeorgiaItalicTypeFace);
		maximumWarning.setText(errorMessage);
		// maximumWarning must already be assigned here, because initializeImages may hide it.
		initializeImages();
		initializeButtons();
		return parentView;
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		saveState.putParcelableArrayList(SPOT_IMAGEURI_KEY, spotImageUri);
	}
	private void initializeImages()
	{
		/*
		 * initialize the image view and set the images
		 */
		spotImageView = (SpotImageDisplayView)parentView.findViewById(R.id.spotPictureFrame);
		spotImageView.setActivity(getActivity());
		// Requires spotImageUri to be set, either by the setter or from the saved state; the pager
		// reads the images through the activity's content resolver.
		spotImageView.initializeData(spotImageUri, getActivity().getContentResolver());
		pageIndicator=(CirclePageIndicator)parentView.findViewById(R.id.pageIndicator);
		pageIndicator.setViewPager(spotImageView);
		// The warning is hidden only while below the limit. This method never shows it again; only
		// the add-another handler does that.
		if(spotImageUri.size()<SpotDiggerApplication.SPOT_MAXADDPHOTO)
			maximumWarning.setVisibility(View.INVISIBLE);
		
	}
	private void initializeButtons()
	{
		/*
		 * Initializes all buttons for the fragment
		 */
		btnRetake=(Button)parentView.findViewById(R.id.btnRetakeImage);
		btnRetake.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		btnRetake.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(listener!=null){
					// The pager's current page is the index of the photo to retake.
					int itemSelected=spotImageView.getCurrentItem();
					listener.onRetakePressed(itemSelected);
					// Rebuilds the pager from the shared list, so any change the listener made to
					// it appears.
					initializeImages();
				}
			}
		});
		int nextColor = 0;
		int nextDownColor = 0;
		Button btnNext=(Button)parentView.findViewById(R.id.btnNext);
		// If setSpot has not run yet, Next keeps its layout color until setSpot recolors it.
		if (spot != null)
		{
			if (spot.getSportCategory() == SportCategory.SPOT_SNOW)
			{
				nextColor = getResources().getColor(R.color.bright_turqoise);
				nextDownColor = getResources().getColor(R.color.comment_turqoise);
			}
			else
			{
				nextColor = getResources().getColor(R.color.selected_orange);
				nextDownColor = getResources().getColor(R.color.washed_out_orange);
			}
			btnNext.setBackgroundColor(nextColor);
		}
		btnNext.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(listener!=null){
					listener.onNextPressed();
				}
			}
		});
		
		btnAddAnother=(Button)parentView.findViewById(R.id.btnAddAnother);
		btnAddAnother.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		btnAddAnother.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// At the limit the tap is not passed on and the warning is shown instead, e.g.
				// with a limit of 5 and 5 photos already in the list.
				if(spotImageUri.size()<SpotDiggerApplication.SPOT_MAXADDPHOTO)
				{
					if(listener!=null){
						listener.onAddAnotherPressed();
					}
				}
				else {
					maximumWarning.setVisibility(View.VISIBLE);
				}
			}
		});
		
		btnDelete = (Button)parentView.findViewById(R.id.btnDeleteImage);
		btnDelete.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Without a listener nothing is deleted and the pager is left unchanged.
				if(listener!=null){
					int itemSelected=spotImageView.getCurrentItem();
					listener.onDeletePressed(itemSelected);
					initializeImages();
				}
			}
		});
	}
	
}
