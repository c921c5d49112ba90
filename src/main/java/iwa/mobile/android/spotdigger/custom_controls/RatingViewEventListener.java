/*
 * Notified when a RatingView that is not in edit mode is touched, once per touch-down.
 */
package iwa.mobile.android.spotdigger.custom_controls;

public interface RatingViewEventListener
{
    void onRatingTouch();
}
