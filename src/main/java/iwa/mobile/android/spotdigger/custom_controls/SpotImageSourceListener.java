/*
 * Callback that receives the Uri of the image source the user picked.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.net.Uri;

public interface SpotImageSourceListener {
    void onImageSourceDidSelect(Uri imageSourceUri);
}
