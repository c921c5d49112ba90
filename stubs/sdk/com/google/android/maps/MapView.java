// Stand-in for Google Maps v1's MapView (the SDK cannot be had): a plain background with the
// app's overlays drawn on it in list order, in web-Mercator pixels (256-px tiles) from the centre
// and zoom. A drag pans; a tap goes to the overlays; an overlay may take touches first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map tiles, needs no API key, and no gesture zooms: only the controller changes the
 * zoom.
 */
public class MapView extends ViewGroup {

	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xFFE8E4D8;
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private int touchSlop;
	private float downX, downY, lastX, lastY;
	/** True from a down that no overlay took; moved once it went past the touch slop. */
	private boolean tracking, moved;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public MapController getController() {
		return controller;
	}

	/** The live list of overlays, drawn in list order. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	void setCenterPoint(GeoPoint point) {
		center = point;
	}

	int setZoomLevel(int zoomLevel) {
		// The range is always 1..21, unlike the real view, whose maximum depends on the map area
		// and mode.
		zoom = Math.max(1, Math.min(zoomLevel, MAX_ZOOM));
		return zoom;
	}

	/** Whether the spans (microdegrees) around the current centre fit in the view at zoomLevel. */
	boolean spanFits(int latSpanE6, int lonSpanE6, int zoomLevel) {
		double lat = center.getLatitudeE6();
		double height = Math.abs(worldY(lat - latSpanE6 / 2.0, zoomLevel) - worldY(lat + latSpanE6 / 2.0, zoomLevel));
		double width = lonSpanE6 / 1e6 / 360 * worldSize(zoomLevel);
		return width <= getWidth() && height <= getHeight();
	}

	private static double worldSize(int zoomLevel) {
		return 256.0 * (1L << zoomLevel);
	}

	private static double worldX(double lonE6, int zoomLevel) {
		return (lonE6 / 1e6 + 180) / 360 * worldSize(zoomLevel);
	}

	private static double worldY(double latE6, int zoomLevel) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latE6 / 1e6))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoomLevel);
	}

	/** The point at view pixel (x, y). */
	private GeoPoint pointAt(double x, double y) {
		double size = worldSize(zoom);
		double wx = worldX(center.getLongitudeE6(), zoom) + x - getWidth() / 2.0;
		double wy = worldY(center.getLatitudeE6(), zoom) + y - getHeight() / 2.0;
		double lon = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * wy / size)));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in.getLongitudeE6(), zoom) - worldX(center.getLongitudeE6(), zoom) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in.getLatitudeE6(), zoom) - worldY(center.getLatitudeE6(), zoom) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return pointAt(x, y);
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldSize(zoom));
		}
	};

	/**
	 * The overlays see each event first, last overlay first; one that returns true consumes it.
	 * Otherwise a drag past the touch slop pans, and a down and up without one is a tap, offered to
	 * the overlays' onTap last first until one returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i).onTouchEvent(event, this)) {
				tracking = false;
				invalidate();
				return true;
			}
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			tracking = true;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (tracking && !moved && Math.hypot(x - downX, y - downY) > touchSlop)
				moved = true;
			if (tracking && moved) {
				center = pointAt(getWidth() / 2.0 - (x - lastX), getHeight() / 2.0 - (y - lastY));
				lastX = x;
				lastY = y;
			}
			if (tracking && !moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
				GeoPoint p = pointAt((int) x, (int) y);
				for (int i = copy.size() - 1; i >= 0; i--) {
					if (copy.get(i).onTap(p, this))
						break;
				}
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
				tracking = false;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	/** Holds no child views. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
