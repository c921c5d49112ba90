/*
 * Callback for the logo download finishing and for each photo as it arrives, with its position in
 * the list.
 */
package iwa.mobile.android.spotdigger.models;

public interface SpotPhotoEventListener
{
	void onDownloadLogoFinish();

	void onDownloadPhotosFinish(int index, SpotPhoto photo);
}
