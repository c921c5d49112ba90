/*
 * Draws a page indicator under a ViewPager and relays the pager's page events. setViewPager makes
 * the indicator the pager's page-change listener. onPageSelected updates currentPage and redraws
 * before passing the event on to the listener given in setOnPageChangeListener. onMeasure and
 * onDraw use the same geometry, radius plus stroke width on each side of a circle and one radius
 * between circles, so the measured width fits the drawn row exactly.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of circles, one per page of the bound pager's adapter, with the current page's circle filled.
 * The page count is read from the adapter on every draw, so binding the pager again after it got a
 * new adapter shows the new count.
 */
public class CirclePageIndicator extends View implements PageIndicator
{
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener onPageChangeListener;
	/**
	 * Index of the filled circle; an index outside the page range fills none.
	 */
	private int currentPage;
	private float radius;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context)
	{
		super(context);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		float density = getResources().getDisplayMetrics().density;
		// Three density-independent pixels converted to device pixels; the stroke is one dp wide.
		radius = 3 * density;
		fillPaint.setColor(0xFFFFFFFF);
		strokePaint.setColor(0xFFDDDDDD);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
	}

	private int getPageCount()
	{
		// No pager or no adapter counts as zero pages, which measures to just the padding and
		// draws nothing.
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	/**
	 * Takes the pager's page-change listener slot; setOnPageChangeListener receives the events
	 * passed on.
	 */
	@Override
	public void setViewPager(ViewPager view)
	{
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		// Starts from the pager's current page, so the right circle is filled before any page
		// event arrives.
		currentPage = viewPager.getCurrentItem();
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition)
	{
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item)
	{
		viewPager.setCurrentItem(item);
		// Set directly as well, so the indicator is right even if the pager sends no
		// onPageSelected for this change.
		currentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// A change in page count changes the width, so layout is redone and not only the drawing.
		requestLayout();
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		onPageChangeListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (onPageChangeListener != null)
			onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		currentPage = position;
		invalidate();
		if (onPageChangeListener != null)
			onPageChangeListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (onPageChangeListener != null)
			onPageChangeListener.onPageScrollStateChanged(state);
	}

	/**
	 * Circles are spaced one radius apart.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getPageCount();
		float extent = radius + strokePaint.getStrokeWidth();
		// Example at density 2: radius 6, stroke 2, extent 8; three pages need 3×16 + 2×6 = 60 px,
		// and the height is 16 px, each plus padding.
		int width = (int)Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * extent + Math.max(count - 1, 0) * radius);
		int height = (int)Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * extent);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		float extent = radius + strokePaint.getStrokeWidth();
		// Centre-to-centre distance: one circle's full width plus the radius gap, 16 + 6 = 22 px
		// at density 2.
		float step = 2 * extent + radius;
		float rowWidth = count * 2 * extent + (count - 1) * radius;
		// The row is centred in the space between the paddings.
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + extent;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++)
		{
			// Unselected circles use the stroke paint and so are drawn as outlines.
			canvas.drawCircle(x + i * step, y, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}
}
