/*
 * Callback delivering a downloaded bitmap for the check-in with the given ID.
 */
package iwa.mobile.android.spotdigger.models;

public interface SpotCheckInPhotoEventListener {
    public void onDownloadPhotosFinish(final String checkInID, final android.graphics.Bitmap photoResult);
}
