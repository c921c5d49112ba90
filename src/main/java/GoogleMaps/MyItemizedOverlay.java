/*
 * Draws one map pin and handles taps and drags on it. The point set by addItem is projected to
 * screen pixels by getPinRect on every draw, tap and touch, so the pin follows panning and zooming
 * without storing any screen position. A tap on a pin with a current item goes to the listener's
 * onItemSelect and switches to the selected drawable. A touch on a draggable pin moves the item's
 * point and reports it through onItemDrag on release. addItem must run before the map draws or is
 * touched, since every path reads item.
 */
package GoogleMaps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import iwa.mobile.android.spotdigger.models.Marker;

/**
 * Map overlay holding one pin. The drawables come with bounds starting at 0,0 (GoogleMapsMapView
 * sizes them). A pin is drawn with its bottom centre on the point; the centred one (the here-marker)
 * is drawn centred on the point over a translucent circle of the fix's accuracy.
 */
public class MyItemizedOverlay extends Overlay
{
	/**
	 * The overlay's one point, as getItem hands it out.
	 */
	public static class Item
	{
		/**
		 * Not final: onTouchEvent rewrites it in place while a drag moves the pin.
		 */
		private GeoPoint point;

		Item(GeoPoint point)
		{
			this.point = point;
		}

		public GeoPoint getPoint()
		{
			return point;
		}
	}

	private Drawable marker;
	private Drawable selectedMarker;
	/**
	 * Centres the drawable on the point instead of standing it on it, and is the only case in
	 * which draw paints the accuracy circle.
	 */
	private boolean isCentered;
	private Item item;
	/**
	 * In metres; 0 draws no accuracy circle.
	 */
	private int accuracy = 0;
	/**
	 * Used by onTap and at the end of a drag, so it must be set before the pin can be tapped or
	 * dragged.
	 */
	private MyItemizedOverlayListener listener;
	/**
	 * Only a pin with a current item is selectable; the here-marker, unselectable and draggable
	 * spots have none.
	 */
	private Marker currentItem;
	/**
	 * Set by onTap and cleared only by deSelect; draw reads it to pick the drawable.
	 */
	private boolean isSelected = false;
	private boolean isDraggable = false;
	/**
	 * True from an ACTION_DOWN inside the pin until the matching up or cancel.
	 */
	private boolean isDragging = false;
	/**
	 * Pixel offset from the finger to the point, so the pin does not jump under the finger.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	private Paint accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyItemizedOverlay(Drawable marker)
	{
		this(marker, null, false);
	}

	public MyItemizedOverlay(Drawable marker, boolean isCentered)
	{
		this(marker, null, isCentered);
	}

	public MyItemizedOverlay(Drawable marker, Drawable selectedMarker)
	{
		this(marker, selectedMarker, false);
	}

	public MyItemizedOverlay(Drawable marker, Drawable selectedMarker, boolean isCentered)
	{
		this.marker = marker;
		// Without a selected drawable a selected pin looks unchanged.
		this.selectedMarker = selectedMarker != null ? selectedMarker : marker;
		this.isCentered = isCentered;
		accuracyPaint.setColor(0x403399FF);
	}

	public void addItem(GeoPoint point)
	{
		// Replaces any earlier item, so a second call moves the pin instead of adding another.
		item = new Item(point);
	}

	/**
	 * The overlay holds one item, so every index gives that one.
	 */
	public Item getItem(int index)
	{
		return item;
	}

	public void setAccuracy(int metres)
	{
		accuracy = metres;
	}

	public void setListener(MyItemizedOverlayListener listener)
	{
		this.listener = listener;
	}

	public void setCurrentItem(Marker currentItem)
	{
		this.currentItem = currentItem;
	}

	public void setDraggable(boolean draggable)
	{
		isDraggable = draggable;
	}

	/**
	 * Shows the normal pin again. The callers redraw the map themselves.
	 */
	public void deSelect()
	{
		isSelected = false;
	}

	/**
	 * The pin's rectangle in map view pixels.
	 */
	private Rect getPinRect(MapView mapView)
	{
		Point p = mapView.getProjection().toPixels(item.getPoint(), new Point());
		Rect bounds = marker.getBounds();
		// Example: a 40x60 drawable at pixel (200,300) gives left 180 and, bottom-anchored, top
		// 240, so the rect runs from 180,240 to 220,300; centred, the top is 270.
		int left = p.x - bounds.width() / 2;
		int top = isCentered ? p.y - bounds.height() / 2 : p.y - bounds.height();
		return new Rect(left, top, left + bounds.width(), top + bounds.height());
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Only the non-shadow pass draws, so the pin is not painted twice per frame.
		if (shadow)
			return;
		Rect pin = getPinRect(mapView);
		// The radius is converted on every draw, so the circle keeps its size in metres as the
		// zoom changes.
		if (isCentered && accuracy > 0)
			canvas.drawCircle(pin.centerX(), pin.centerY(), mapView.getProjection().metersToEquatorPixels(accuracy), accuracyPaint);
		// The drawable's own bounds stay untouched for getPinRect to read; restore undoes the
		// shift before the overlays drawn after this one.
		canvas.save();
		canvas.translate(pin.left, pin.top);
		(isSelected ? selectedMarker : marker).draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		// Returning false lets the tap reach other overlays.
		if (currentItem == null)
			return false;
		// The hit test is done in screen pixels, so the tappable area is the drawable's size at
		// every zoom.
		Point tapped = mapView.getProjection().toPixels(p, new Point());
		if (!getPinRect(mapView).contains(tapped.x, tapped.y))
			return false;
		// The listener first clears the map's previous selection, which may be this pin, so the pin
		// is marked selected after it.
		listener.onItemSelect(currentItem);
		isSelected = true;
		mapView.invalidate();
		return true;
	}

	/**
	 * A draggable pin takes every event of a touch that starts on it, so the map does not pan; the
	 * drop reports the new point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView)
	{
		// Returning false leaves the touch to the map, which pans as usual.
		if (!isDraggable)
			return false;
		int x = (int)e.getX();
		int y = (int)e.getY();
		switch (e.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// A touch that starts outside the pin leaves isDragging false, so none of its later
			// events are consumed.
			isDragging = getPinRect(mapView).contains(x, y);
			if (isDragging)
			{
				Point p = mapView.getProjection().toPixels(item.getPoint(), new Point());
				// Example: point at pixel (200,300), finger at (205,280), offset (-5,20); later
				// moves keep the point 5 px left of and 20 px below the finger.
				dragOffsetX = p.x - x;
				dragOffsetY = p.y - y;
			}
			return isDragging;
		case MotionEvent.ACTION_MOVE:
			if (isDragging)
			{
				// The listener hears nothing during the move; only the drop is reported.
				item.point = mapView.getProjection().fromPixels(x + dragOffsetX, y + dragOffsetY);
				mapView.invalidate();
			}
			return isDragging;
		case MotionEvent.ACTION_UP:
		// A cancelled touch also ends the drag and reports the point where the pin was left.
		case MotionEvent.ACTION_CANCEL:
			if (!isDragging)
				return false;
			isDragging = false;
			listener.onItemDrag(item.getPoint());
			return true;
		}
		// Any other action is consumed only while a drag is under way.
		return isDragging;
	}
}
