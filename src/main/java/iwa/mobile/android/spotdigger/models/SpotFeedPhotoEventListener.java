/*
 * Callback delivering a downloaded bitmap for the feed entry's spot ID.
 */
package iwa.mobile.android.spotdigger.models;

public interface SpotFeedPhotoEventListener {
    void onDownloadPhotosFinish(final String spotID, final android.graphics.Bitmap photoResult);
}
