/*
 * Abstract base for spot information rows. Each constructor stores the context and an inflater,
 * then calls the subclass's init to build its views. Subclasses supply getRowData and the styling
 * setters.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.models.Spot;

public abstract class SpotInformationRow extends LinearLayout {

	protected Context context;
	protected LayoutInflater inflater;
	protected Spot currentSpot;
	
	public SpotInformationRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		preInit(context);
		// init runs inside the base constructor, before any subclass field initializer or
		// constructor body runs. Subclass fields assigned in init must therefore have no
		// initializers, or those initializers would reset them.
		init();
	}

	public SpotInformationRow(Context context) {
		super(context);
		preInit(context);
		init();
	}
	
	private void preInit(Context context)
	{
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setCurrentSpot(Spot spot)
	{
		currentSpot = spot;
	}
	
	/**
	 * Returns pixel times display density, truncated, so 32 at density 2.0 gives 64.
	 */
	protected int getDPFromPixel(int pixel) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pixel * scale);
	}
	
	protected abstract void init();
	public abstract Object getRowData();
	public abstract void setTextSize(float value);
	public abstract void setTitleColor(int color);
	public abstract void setValueColor(int color);
}
