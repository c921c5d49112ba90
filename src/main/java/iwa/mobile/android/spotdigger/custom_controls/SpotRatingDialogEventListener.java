/*
 * Callback that receives the star value chosen when a spot is rated.
 */
package iwa.mobile.android.spotdigger.custom_controls;

public interface SpotRatingDialogEventListener {

	public void onSpotDidRate(double value);
}
