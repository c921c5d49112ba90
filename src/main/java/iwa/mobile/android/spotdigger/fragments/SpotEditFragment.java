/*
 * Shows a spot in an editable SpotEditLayout and hides the soft keyboard when that layout is
 * tapped or gains focus. The spot comes from setCurrentSpot or, when none was set, from saved
 * state, and is written back on every state save. getCurrentEditSections and getRatingView read
 * from the layout, so they only work after onCreateView has run.
 */
package iwa.mobile.android.spotdigger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.SpotEditLayout;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationRatingView;
import iwa.mobile.android.spotdigger.custom_controls.SpotInformationSection;
import iwa.mobile.android.spotdigger.models.Spot;

import java.util.ArrayList;

public class SpotEditFragment extends Fragment {

	private View parentView;
	private final String SPOT_STATE_KEY = "currentspot";
	private Spot currentSpot;
	private SpotEditLayout spotLayout;
	
	public void setCurrentSpot(Spot spot) {
		currentSpot = spot;
	}
	
	public ArrayList<SpotInformationSection> getCurrentEditSections() {
		return spotLayout.getCurrentEditSections();
	}
	
	public SpotInformationRatingView getRatingView() {
		return spotLayout.getRatingView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A spot given by setCurrentSpot wins over saved state; the bundle is read only when no
		// spot was set.
		if (currentSpot == null) {
			currentSpot = savedInstanceState.getParcelable(SPOT_STATE_KEY);
		}
		
		parentView = inflater.inflate(R.layout.spoteditfragment, container, false);
		showAllSpotInformation();
		
		// The layout takes focus itself, which through the focus listener hides the keyboard
		// instead of leaving it open for a field.
		spotLayout.requestFocus();
		
		return parentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SPOT_STATE_KEY, currentSpot);
	}
	
	private void showAllSpotInformation() {
		spotLayout = (SpotEditLayout)parentView.findViewById(R.id.spotEditLayout);
		spotLayout.setFocusable(true);
		spotLayout.setFocusableInTouchMode(true);
		spotLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SpotDiggerApplication.hideKeyboard(getActivity());
			}
		});
		spotLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SpotDiggerApplication.hideKeyboard(getActivity());
				}
			}
		});
		
		spotLayout.setCurrentSpot(currentSpot);
	}
}
