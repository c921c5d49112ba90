package iwa.mobile.android.spotdigger.custom_controls;

/**
 * Listener interface for handling events in SpotImageDisplayItem object
 * // Currently we only use for handling user tap action.
 *
 */
public interface SpotImageDisplayItemTapListener {

    /**
     * Called when user make a tap action.
     * 
     * @param sender : SpotImageDisplayItem object who calls this callback.
     */
    public void onItemTap(SpotImageDisplayItem sender);
}
