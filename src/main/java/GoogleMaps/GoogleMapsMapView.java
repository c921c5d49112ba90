/*
 * Shows spots, spot groups, a draggable new spot and the user's location as pin overlays on a
 * Google MapView, and forwards selection, drag and tap events to an optional MapViewListener.
 * Every add moves the location pin to the end of the overlay list so it draws on top. After each
 * draw, dispatchDraw compares the viewport's top-left corner and zoom level with the last reported
 * ones and, unless a finger is down or an animation started here is running, posts a debounced
 * onPan or onZoom 500 ms later. A newer change cancels the pending task, and only those tasks
 * advance the stored old viewport, so the listener receives old and new bounds.
 * goToCurrentLocation reads the location pin, so initializeData or setCurrentLocation must run
 * first.
 */
package GoogleMaps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.models.Marker;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotGroup;

import java.util.ArrayList;
import java.util.Vector;

public class GoogleMapsMapView extends MapView
{

	/**
	 * Viewport last handed to the listener; seeded on the first draw and afterwards changed only
	 * by the pan and zoom tasks.
	 */
	private GeoPoint mOldTopLeft;
	private GeoPoint mOldBottomRight;
	private GeoPoint mOldCenter;
	private String selectedMarkerID;
	/**
	 * Overlay holding the user's location pin; kept last in the overlay list by doAddMarker and
	 * doAddMarkerCenter.
	 */
	private MyItemizedOverlay currentMarker = null;
	private MyItemizedOverlay selectedMarker = null;
	/**
	 * Drawable resource used by setCurrentLocation for the location pin.
	 */
	private int currentMarkerID = R.drawable.here_pin;
	/**
	 * -1 means no zoom level recorded yet; the first dispatchDraw fills it in.
	 */
	private int mOldZoomLevel = -1;
	private boolean isFirstTime = true;
	/**
	 * True while a finger is down or an animation started by this class is running; while set,
	 * dispatchDraw reports neither pans nor zooms.
	 */
	private boolean isMouseDown = false;
	private Handler mHandler = new Handler();
	private Runnable onPanTask = null;
	private Runnable onZoomTask = null;
	/**
	 * -1 means no limit in that direction.
	 */
	private int mMinZoomLevel = -1;
	private int mMaxZoomLevel = -1;
	private MapViewListener mMapViewListener;
	private boolean isFirstLocation = true;

	public MapViewListener getMapViewListener()
	{
		return mMapViewListener;
	}

	public void setMapViewListener(MapViewListener value)
	{
		mMapViewListener = value;
	}

	/**
	 * Spot-group overlays, tracked apart from the map's overlay list so removeGroups can drop just
	 * them.
	 */
	Vector<MyItemizedOverlay> groups = new Vector<MyItemizedOverlay>();

	public GoogleMapsMapView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public GoogleMapsMapView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public GoogleMapsMapView(Context context, String apiKey) 
	{
		super(context, apiKey);
	}

	/**
	 * Returns false when no location is given; it then shows a toast and places the pin at
	 * whatever HelperFunctions.ensureNonNullness(null) returns, with no accuracy.
	 */
	public boolean initializeData(int markerID, Location currentLocation)
	{
		boolean result = true;
		if (currentLocation == null)
		{
			result = false;
			Toast.makeText(getContext(), getContext().getString(R.string.notification_cant_get_location), Toast.LENGTH_LONG).show();
			currentLocation = HelperFunctions.ensureNonNullness(null); 
			initializeData(markerID, HelperFunctions.convertToGeoPoint(currentLocation), null);
		}
		else
			initializeData(markerID, HelperFunctions.convertToGeoPoint(currentLocation), currentLocation.hasAccuracy() ? (int)currentLocation.getAccuracy() : null);
		return result;
	}

	/**
	 * Stores markerID for later setCurrentLocation calls, but this first pin uses the
	 * application-wide mapLocationPin drawable; then zooms to level 12 centred on the location.
	 */
	public void initializeData(int markerID, GeoPoint currentLocation, Integer accuracy)
	{
        currentMarkerID = markerID;
        Drawable mark = SpotDiggerApplication.mapLocationPin;
		currentMarker = doAddMarkerCenter(mark, null, currentLocation);
		if (accuracy != null)
			currentMarker.setAccuracy(accuracy);
        getController().setZoom(12);
        getController().setCenter(currentLocation);
	}

	public void setCenter(double latitude, double longitude)
	{
		// Degrees become microdegrees, truncated toward zero: 48.1371549 becomes 48137154.
		getController().setCenter(new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6)));
	}

	public void setMinZoomLevel(int value)
	{
		mMinZoomLevel = value;
	}

	public void setMaxZoomLevel(int value)
	{
		mMaxZoomLevel = value;
	}

	public void removeGroup(MyItemizedOverlay overlay)
	{
		groups.remove(overlay);
		getOverlays().remove(overlay);
	}

	public void removeGroups()
	{
		// Removes the group overlays from the map first, then forgets them.
		getOverlays().removeAll(groups);
		groups.removeAllElements();
	}

	public void addSpotGroup(final SpotGroup group, SportCategory groupCategory)
	{
		final GeoPoint spotLocation = new GeoPoint((int)(group.getLatitude() * 1e6), (int)(group.getLongitude() * 1e6));
		final MyItemizedOverlay currentItem = doAddMarker(group.getGroupPinDrawable(getResources(), groupCategory), null, spotLocation);
		// Tapping a group pin removes that pin and zooms to the group's bounding box instead of
		// selecting it.
		currentItem.setListener(new MyItemizedOverlayListener()
		{
			@Override
			public void onItemSelect(Marker selectedItem)
			{
				SpotGroup selectedGroup = (SpotGroup)selectedItem;
				removeGroup(currentItem);
				zoomToBoundingBox(new GeoPoint((int)(selectedGroup.getTopLeftLat() * 1e6), (int)(selectedGroup.getTopLeftLon() * 1e6)), new GeoPoint((int)(selectedGroup.getBottomRightLat() * 1e6), (int)(selectedGroup.getBottomRightLon() * 1e6)));
			}
			@Override
			public void onItemDrag(GeoPoint touchedPoint) {}
		});
		groups.add(currentItem);
		currentItem.setCurrentItem(group);

	}

	/**
	 * Spot overlays are not added to groups, so removeGroups leaves them on the map.
	 */
	public void addSpot(final Spot spot)
	{
		final GeoPoint spotLocation = new GeoPoint((int)(spot.getLatitude() * 1e6), (int)(spot.getLongitude() * 1e6));
		final MyItemizedOverlay currentItem = doAddMarker(spot.getSpotPinDrawable(), spot.getSpotSelectedPinDrawable(), spotLocation);
		currentItem.setListener(new MyItemizedOverlayListener()
		{
			@Override
			public void onItemSelect(Marker selectedItem)
			{
				// Only one spot stays selected: the previous one is deselected before this one is
				// recorded and reported.
				deSelectedMarker();
				selectedMarker = currentItem;
				selectedMarkerID = ((Spot)selectedItem).getSpotID(); 
				if (mMapViewListener != null)
					mMapViewListener.onSpotSelected((Spot)selectedItem);
			}
			@Override
			public void onItemDrag(GeoPoint touchedPoint) {}
		});
		currentItem.setCurrentItem(spot);
	}

	public void addUnselectableSpot(Spot spot)
	{
		final GeoPoint spotLocation = new GeoPoint((int)(spot.getLatitude() * 1e6), (int)(spot.getLongitude() * 1e6));
		// No listener is attached, so taps on this pin have no effect.
		doAddMarker(spot.getSpotPinDrawable(), null, spotLocation);
	}

	public void addDraggableSpot(final Spot spot, GeoPoint touchedPoint)
	{
		final MyItemizedOverlay currentItem = doAddMarker(spot.getSpotCreatePinDrawable(), null, touchedPoint);
		currentItem.setDraggable(true);
		currentItem.setListener(new MyItemizedOverlayListener()
		{
			@Override
			public void onItemSelect(Marker selectedItem) {}
			@Override
			public void onItemDrag(GeoPoint touchedPoint)
			{
				// Writes the dragged position back into the spot, converting microdegrees to
				// degrees before notifying the listener.
				spot.setLocation((double)touchedPoint.getLatitudeE6() / 1e6, (double)touchedPoint.getLongitudeE6() / 1e6);
				if (mMapViewListener != null)
					mMapViewListener.onSpotDragged(spot);
			}
		});
	}

	/**
	 * Multiplies by display density and truncates: 20 at density 1.5 gives 30.
	 */
	private int getDPFromPixel(int pixel)
	{
	    float scale = getResources().getDisplayMetrics().density;
	    int  dp = (int) (pixel * scale);
	    return dp;
	}

	/**
	 * Same as doAddMarker except that it passes an extra true argument to the MyItemizedOverlay
	 * constructors.
	 */
	private MyItemizedOverlay doAddMarkerCenter(Drawable marker, Drawable selectedMarker, GeoPoint coordinates)
	{
		// Width is 20 scaled by density; e.g. at density 1.5 a 40x60 drawable gets w=30, aspect
		// 0.667, h=45.
		int w = getDPFromPixel(20);
		float origWidth = marker.getIntrinsicWidth();
		float origHeight = marker.getIntrinsicHeight();
		float aspect = (origWidth / origHeight);
		// Height is w divided by intrinsic width over height, so the pin keeps its proportions. The
		// selected drawable gets the same bounds, so both states draw at one size.
		int h = (int)(w / aspect);
		marker.setBounds(0, 0, w, h);
		MyItemizedOverlay itemizedoverlay = null;
		if (selectedMarker == null)
			itemizedoverlay = new MyItemizedOverlay(marker, true);
		else
		{
			selectedMarker.setBounds(0, 0, w, h);
			itemizedoverlay = new MyItemizedOverlay(marker, selectedMarker, true);
		}

		getOverlays().add(itemizedoverlay);
		itemizedoverlay.addItem(coordinates);

		// keep the current location marker on top
		if (currentMarker != null)
		{
			// Removing and re-adding moves the location pin to the end of the list, which is drawn
			// last and therefore on top.
			getOverlays().remove(currentMarker);
			getOverlays().add(currentMarker);
		}
		return itemizedoverlay;
	}

	private MyItemizedOverlay doAddMarker(Drawable marker, Drawable selectedMarker, GeoPoint coordinates)
	{
		int w = getDPFromPixel(20);
		float origWidth = marker.getIntrinsicWidth();
		float origHeight = marker.getIntrinsicHeight();
		float aspect = (origWidth / origHeight);
		int h = (int)(w / aspect);
		marker.setBounds(0, 0, w, h);
		MyItemizedOverlay itemizedoverlay = null;
		if (selectedMarker == null)
			itemizedoverlay = new MyItemizedOverlay(marker);
		else
		{
			selectedMarker.setBounds(0, 0, w, h);
			itemizedoverlay = new MyItemizedOverlay(marker, selectedMarker);
		}

		getOverlays().add(itemizedoverlay);
		itemizedoverlay.addItem(coordinates);

		// keep the current location marker on top
		if (currentMarker != null)
		{
			getOverlays().remove(currentMarker);
			getOverlays().add(currentMarker);
		}
		return itemizedoverlay;
	}

	/**
	 * Casts every overlay to MyItemizedOverlay and removes all except the location pin; collecting
	 * first avoids changing the list while iterating it.
	 */
	public void clearAllSpots()
	{
		ArrayList<MyItemizedOverlay> deleteItems = new ArrayList<MyItemizedOverlay>();
		for (Overlay o : getOverlays())
		{
			MyItemizedOverlay overlay = (MyItemizedOverlay)o;
			if (overlay != currentMarker)
				deleteItems.add(overlay);
		}

		getOverlays().removeAll(deleteItems);
	}

	public void clearAllShowingSpots()
	{
		ArrayList<MyItemizedOverlay> deleteItems = new ArrayList<MyItemizedOverlay>();
		for (Overlay o : getOverlays())
		{
			MyItemizedOverlay overlay = (MyItemizedOverlay)o;
			// Checks only each overlay's first item, which must exist, against the visible area.
			if (overlay != currentMarker && isCurrentPointVisible(overlay.getItem(0).getPoint()))
				deleteItems.add(overlay);
		}

		getOverlays().removeAll(deleteItems);
	}

    /** Zoomt auf die durch zwei Eckpunkte angegebene Box
    und zentriert die Karte auf deren Mittelpunkt. */
    public void zoomToBoundingBox(GeoPoint p1, GeoPoint p2)
    {
      int minLat;
      int minLon;
      int maxLat;
      int maxLon;

      minLat = Math.min(p1.getLatitudeE6(), p2.getLatitudeE6());
      maxLat = Math.max(p1.getLatitudeE6(), p2.getLatitudeE6());
      minLon = Math.min(p1.getLongitudeE6(), p2.getLongitudeE6());
      maxLon = Math.max(p1.getLongitudeE6(), p2.getLongitudeE6());
      
      // Blocks pan and zoom reports during the animation; the runnable from checkForMapAction
      // clears the flag once it ends. For corners (48.2, 11.4) and (48.1, 11.6) the span is 100000
      // by 200000 microdegrees and the centre is (48150000, 11500000).
      isMouseDown = true;
      // Zoomt auf die exakte Breite und Höhe unserer Box.
      getController().zoomToSpan (Math.abs(minLat - maxLat), Math.abs(minLon - maxLon));
      // Wechselt zum Mittelpunkt der Box.
      getController().animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2), checkForMapAction());
    }

    public void goToLocation(GeoPoint location)
    {
        getController().setZoom(12);
        isMouseDown = true;
        getController().animateTo(location, checkForMapAction());
    }

    public void setCurrentLocation(Location location)
    {
        GeoPoint currentLocation = HelperFunctions.convertToGeoPoint(location);
    	// A missing accuracy becomes 0 here, whereas initializeData leaves it unset.
    	setCurrentLocation(currentLocation,  location.hasAccuracy() ? (int)location.getAccuracy() : 0);
    }

	public void setCurrentLocation(GeoPoint location, int accuracy)
	{
		getOverlays().remove(currentMarker);
		// Clearing the field first stops doAddMarkerCenter from re-adding the removed old pin as
		// the "on top" marker.
		currentMarker = null;
		currentMarker = doAddMarkerCenter(getResources().getDrawable(currentMarkerID), null, location);
		currentMarker.setAccuracy(accuracy);
	}

	public void goToCurrentLocation()
	{
		// Throws if no location pin exists yet.
		getController().animateTo(currentMarker.getItem(0).getPoint(), checkForMapAction());
	}

	public void goToSpot(Spot spot)
	{
		// Zooms to level 15 before animating, and blocks pan and zoom reports until the animation
		// ends.
		getController().setZoom(15);
        GeoPoint spotLocation = new GeoPoint((int)(spot.getLatitude() * 1e6), (int)(spot.getLongitude() * 1e6));
        isMouseDown = true;
        getController().animateTo(spotLocation, checkForMapAction());
	}

    /**
     * MapController.animateTo runs this runnable when the animation completes, which unblocks
     * event reporting in dispatchDraw.
     */
    private Runnable checkForMapAction()
    {
        return new Runnable() {
            @Override
            public void run()
            {
                isMouseDown = false;
            }
        };
    }

    private boolean isCurrentPointVisible(GeoPoint point)
    {
        Rect currentMapBoundsRect = new Rect();
        Point currentPosition = new Point();

    	// Projects the point to screen pixels and tests it against the view's drawing rectangle.
    	getProjection().toPixels(point, currentPosition);

        getDrawingRect(currentMapBoundsRect);


        return currentMapBoundsRect.contains(currentPosition.x, currentPosition.y);
    }

    public GeoPoint getTopLeft()
    {
        return getProjection().fromPixels(0, 0);
    }

    public GeoPoint getBottomRight()
    {
        return getProjection().fromPixels(getWidth(), getHeight());
    }

    public boolean isMaxZoomLevel()
    {
    	// Compares the last reported zoom with MapView's own maximum, not with the limit set
    	// through setMaxZoomLevel.
    	return mOldZoomLevel == this.getMaxZoomLevel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if (event.getAction() == MotionEvent.ACTION_UP)
    	{
    		isMouseDown = false;
            // A release with the top-left corner unchanged since the last reported viewport counts
            // as a tap, so the tapped point is passed to onClick; a drag moves the corner and
            // suppresses it.
            GeoPoint topLeft = getProjection().fromPixels(0, 0);
            if (mOldTopLeft != null && mMapViewListener != null && topLeft.getLatitudeE6() == mOldTopLeft.getLatitudeE6() && topLeft.getLongitudeE6() == mOldTopLeft.getLongitudeE6())
            {
                selectedMarkerID = null;
                mMapViewListener.onClick(getProjection().fromPixels((int)event.getX(), (int)event.getY()));
            }
    	}
    	else if (event.getAction() == MotionEvent.ACTION_DOWN)
    		isMouseDown = true;
        // The event always reaches MapView as well, so panning and overlay taps keep working.
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // The first draw seeds every stored viewport value, so later comparisons never see null.
        final GeoPoint newCenter = getMapCenter();
        final GeoPoint newTopLeft =  getProjection().fromPixels(0, 0);
        final GeoPoint newBottomRight = getProjection().fromPixels(getWidth(), getHeight());
        int newZoomLevel = getZoomLevel();
        if (mOldCenter == null)
        	mOldCenter = newCenter;
        if (mOldTopLeft == null)
        	mOldTopLeft = newTopLeft;
        if (mOldBottomRight == null)
        	mOldBottomRight = newBottomRight;
        if (mOldZoomLevel == -1)
        	mOldZoomLevel = newZoomLevel;
        // Position changed?
        if (isFirstTime || ( !isMouseDown && (newTopLeft.getLatitudeE6() != mOldTopLeft.getLatitudeE6() || newTopLeft.getLongitudeE6() != mOldTopLeft.getLongitudeE6())))
        {

        	isFirstTime = false;
        	if (mMapViewListener != null)
        	{
                // Cancels the pending report so a burst of redraws yields one onPan, 500 ms after
                // the last change.
                if (onPanTask != null)
                    mHandler.removeCallbacks(onPanTask);
                // The task captures this draw's viewport as final values and only then replaces
                // the stored ones, so the listener gets old and new bounds.
                onPanTask = new Runnable()
                {
                    public void run()
                    {
                    	GeoPoint oldTopLeft =  mOldTopLeft;
                    	GeoPoint oldCenter =  mOldCenter;
                    	GeoPoint oldBottomRight = mOldBottomRight;
                    	mOldBottomRight = newBottomRight;
                    	mOldTopLeft = newTopLeft;
                    	mOldCenter = newCenter;
                        if (mMapViewListener != null)
                        	mMapViewListener.onPan(oldTopLeft, oldCenter, oldBottomRight, newTopLeft, newCenter, newBottomRight);
                        onPanTask = null;
                    }
                };
                mHandler.postDelayed(onPanTask, 500L);
        	}
        }
        if (!isMouseDown && mOldZoomLevel != newZoomLevel)
        {
        	if (mMapViewListener != null)
        	{
        		// Out-of-range zooms are snapped back with setZoom and not reported; the redraw
        		// that follows is checked again. These limits apply only while a listener is set.
        		if (mMinZoomLevel != -1 && newZoomLevel < mMinZoomLevel)
        			this.getController().setZoom(mMinZoomLevel);
        		else if (mMaxZoomLevel != -1 && newZoomLevel > mMaxZoomLevel)
        			this.getController().setZoom(mMaxZoomLevel);
        		else
        		{
        			// Any selected spot is deselected as soon as a valid zoom change is seen,
        			// before the debounced report.
        			if (selectedMarker != null)
                    {
                        selectedMarker.deSelect();
                        selectedMarker = null;
                    }

	                if (onZoomTask != null)
	                    mHandler.removeCallbacks(onZoomTask);
	
	                onZoomTask = new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
	                		Log.d("CTAG", "on zoom");	                    		
	                    	int oldZoomLevel = mOldZoomLevel;
	                    	GeoPoint oldTopLeft =  mOldTopLeft;
	                    	GeoPoint oldCenter =  mOldCenter;
	                    	GeoPoint oldBottomRight = mOldBottomRight;
	                    	mOldZoomLevel = newZoomLevel;
	                    	mOldBottomRight = newBottomRight;
	                    	mOldTopLeft = newTopLeft;
	                    	mOldCenter = newCenter;
	                        if (mMapViewListener != null)
	                        	mMapViewListener.onZoom(oldTopLeft, oldCenter, oldBottomRight, newTopLeft, newCenter, newBottomRight, oldZoomLevel, newZoomLevel);
	                        onZoomTask = null;
	                    }
	                };
	                mHandler.postDelayed(onZoomTask, 500L);
        		}
        	}
        }
    }

    public void deSelectedMarker()
    {
        if (selectedMarker != null)
        {
            selectedMarker.deSelect();
            selectedMarker = null;
        }
    }

    /**
     * Only secondLocationSet changes this flag; nothing in this class reads it.
     */
    public boolean isFirstLocation()
    {
    	return isFirstLocation;
    }

	public void secondLocationSet()
	{
		isFirstLocation = false;
		
	}
}
