/*
 * Lets the map screen react to a pin: a tap hands back the pin's model object, and a drop hands
 * back the new coordinates.
 */
package GoogleMaps;

import com.google.android.maps.GeoPoint;

import iwa.mobile.android.spotdigger.models.Marker;

/**
 * Callbacks of a MyItemizedOverlay. onItemSelect reports a tap on a selectable pin with the item
 * set by setCurrentItem; onItemDrag reports where a draggable pin was dropped.
 */
public interface MyItemizedOverlayListener
{
	public void onItemSelect(Marker selectedItem);
	public void onItemDrag(GeoPoint touchedPoint);
}
