/*
 * Callbacks from an image preview; per-image actions receive the image position.
 */
package iwa.mobile.android.spotdigger.custom_controls;

public interface SpotImagePreviewListener {
    void onDeletePressed(int position);

    void onRetakePressed(int position);

    void onAddAnotherPressed();

    void onNextPressed();
}
