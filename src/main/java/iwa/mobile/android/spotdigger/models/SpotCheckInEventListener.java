/*
 * Callback for a check-in download: delivers parsed items or signals failure.
 */
package iwa.mobile.android.spotdigger.models;

public interface SpotCheckInEventListener {
    void onCheckInDataDownloadFinished(final java.util.ArrayList<SpotCheckInData> items);
    void onCheckInDataDownloadFailed();
}
