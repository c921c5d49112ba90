/*
 * Callback that hands over a downloaded logo bitmap together with the spot URL it belongs to.
 */
package iwa.mobile.android.spotdigger.models;

import android.graphics.Bitmap;

public interface SpotLogoEventListener
{
	void onDownloadLogoFinish(String spotUrl, Bitmap logo);
}
