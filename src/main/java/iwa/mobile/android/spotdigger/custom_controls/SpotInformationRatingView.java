/*
 * Composite view that inflates a title and a RatingView from its own layout into itself, and lets
 * callers set, read and listen to the star value. Every constructor runs init, which fills the
 * fields that later methods use. Four action views in the layout can be hidden when the view is
 * built, or shown and hidden later through editElements.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationRatingView extends LinearLayout {

	private Context context;
	private LayoutInflater inflater;
	private LinearLayout parentView;
	private RatingView rating;
	private TextView title;

	public SpotInformationRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SpotInformationRatingView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * When isShowFansToolbarStyle is true, the four views that editElements(false) hides are set
	 * GONE right after init. When it is false, they keep the visibility given in the layout.
	 */
	public SpotInformationRatingView(Context context, boolean isShowFansToolbarStyle) {
		super(context);
		init(context);
		
		if (isShowFansToolbarStyle) {
			parentView.findViewById(R.id.newLikeButton).setVisibility(GONE);
			parentView.findViewById(R.id.sendCommentButton).setVisibility(GONE);
			parentView.findViewById(R.id.newMapButton).setVisibility(GONE);
			parentView.findViewById(R.id.extra_options_show).setVisibility(GONE);
		}
	}

	private void init(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root and attach set to true adds the layout's views under this
		// view and returns this view itself. That is why the cast to LinearLayout holds.
		this.parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationratingview, this, true);
		this.title = (TextView) parentView.findViewById(R.id.txtTitle);
		title.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		this.rating = (RatingView) parentView.findViewById(R.id.ratingView);
		// Edit mode starts as true here, and setRatingEventListener later switches it to false.
		this.rating.setEditMode(true);

	}

	/**
	 * Multiplies by screen density and truncates toward zero, so 10 at density 1.5 gives 15.
	 */
	protected int getDPFromPixel(int pixel) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pixel * scale);
	}
	
	/**
	 * Besides forwarding the listener, this sets edit mode to false, which undoes the true value
	 * that init chose.
	 */
	public void setRatingEventListener(RatingViewEventListener listener) {
		rating.setRatingEventListener(listener);
		rating.setEditMode(false);
	}
	
	public void setViewData(double value, boolean isEditable) {
		rating.setStar(value, isEditable);
	}

	public double getStarRating()
	{
		return rating.getStarValue();
	}
	
	public void setTitleColor(int color) {
		title.setTextColor(color);
	}
	
	/**
	 * true makes the four views VISIBLE; false makes them GONE, so they take no layout space.
	 */
	public void editElements(boolean flag) {
		
		if (!flag) {
			parentView.findViewById(R.id.newLikeButton).setVisibility(GONE);
			parentView.findViewById(R.id.sendCommentButton).setVisibility(GONE);
			parentView.findViewById(R.id.newMapButton).setVisibility(GONE);
			parentView.findViewById(R.id.extra_options_show).setVisibility(GONE);
		}else {
			parentView.findViewById(R.id.newLikeButton).setVisibility(VISIBLE);
			parentView.findViewById(R.id.sendCommentButton).setVisibility(VISIBLE);
			parentView.findViewById(R.id.newMapButton).setVisibility(VISIBLE);
			parentView.findViewById(R.id.extra_options_show).setVisibility(VISIBLE);
		}
	}
}
