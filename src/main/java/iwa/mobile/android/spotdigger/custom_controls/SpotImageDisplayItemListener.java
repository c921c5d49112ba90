package iwa.mobile.android.spotdigger.custom_controls;

/**
 * Listener interface for handling events in SpotImageDisplayItem object
 * // Currently we only use this for deleting an image photo...
 *
 */
public interface SpotImageDisplayItemListener
{
    /**
     * Called only after the server answers the delete request with status 200.
     */
    public void onItemDeleted();
}
