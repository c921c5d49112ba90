/*
 * Turns drags at the top of the list into a four-state header: IDLE, PULL, RELEASE and REFRESHING.
 * onTouchEvent measures how far the finger has moved down since the header row reached the top,
 * stretches the header's top padding by that much and picks PULL or RELEASE. Lifting the finger in
 * RELEASE, or tapping the idle header, calls refresh, which shows the spinner and tells the
 * listener. setState alone changes the arrow, spinner and label, and every return to IDLE goes
 * through resetHeader, which also restores the padding.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;

/**
 * ListView whose row 0 is a refresh header. Pulling the list down from its top past the header's
 * height and releasing starts a refresh, and so does tapping the idle header; the owner ends it
 * with onRefreshComplete. Scroll listeners are ListView's own, so they get this list as the view.
 */
public class PullToRefreshListView extends ListView
{
	public interface OnRefreshListener
	{
		public void onRefresh();
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshListener onRefreshListener;
	private View header;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView label;
	private TextView lastUpdated;
	private int state = STATE_IDLE;
	/**
	 * Top padding the layout gave the header, read once before any pull; the stretch is added on
	 * top of it, and every reset returns to it.
	 */
	private int headerPaddingTop;
	/**
	 * Header height before the pull stretched it; a pull beyond it arms the refresh.
	 */
	private int headerHeight;
	/**
	 * Finger y where the current pull began, or -1 while the list is not being pulled.
	 */
	private float pullStartY = -1;

	public PullToRefreshListView(Context context)
	{
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		// Inflating against this list without attaching gives the header list-suited layout
		// params; addHeaderView then places it as row 0.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView)header.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar)header.findViewById(R.id.pull_to_refresh_progress);
		label = (TextView)header.findViewById(R.id.pull_to_refresh_text);
		lastUpdated = (TextView)header.findViewById(R.id.pull_to_refresh_updated_at);
		headerPaddingTop = header.getPaddingTop();
		header.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only an idle header reacts, so a tap during a pull or a running refresh starts
				// nothing.
				if (state == STATE_IDLE)
					refresh();
			}
		});
		// init runs inside every constructor, so the header is always added before any adapter is
		// set, as older Android versions require.
		addHeaderView(header);
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		onRefreshListener = listener;
	}

	/**
	 * Closes the header. The last-updated line keeps whatever text it had.
	 */
	public void onRefreshComplete()
	{
		resetHeader();
	}

	/**
	 * Closes the header and shows lastUpdatedText under the label (null hides the line).
	 */
	public void onRefreshComplete(CharSequence lastUpdatedText)
	{
		lastUpdated.setText(lastUpdatedText);
		lastUpdated.setVisibility(lastUpdatedText != null ? View.VISIBLE : View.GONE);
		onRefreshComplete();
	}

	private void refresh()
	{
		// A release usually comes with the header stretched, so the padding goes back first and
		// the header sits at its own height while loading.
		setHeaderPadding(headerPaddingTop);
		setState(STATE_REFRESHING);
		if (onRefreshListener != null)
			onRefreshListener.onRefresh();
	}

	private void resetHeader()
	{
		setHeaderPadding(headerPaddingTop);
		setState(STATE_IDLE);
	}

	private void setHeaderPadding(int top)
	{
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void setState(int newState)
	{
		state = newState;
		arrow.setVisibility(state == STATE_PULL || state == STATE_RELEASE ? View.VISIBLE : View.GONE);
		// The down arrow turns up once releasing would refresh.
		arrow.setRotation(state == STATE_RELEASE ? 180 : 0);
		progress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_IDLE)
			label.setText("Tap to refresh");
		else if (state == STATE_PULL)
			label.setText("Pull to refresh");
		else if (state == STATE_RELEASE)
			label.setText("Release to refresh");
		else
			label.setText("Loading...");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE)
		{
			// A pull counts only while the header row sits fully at the top of the list.
			if (state != STATE_REFRESHING && getFirstVisiblePosition() == 0 && header.getTop() >= getPaddingTop())
			{
				// The first qualifying move marks the start, and the height is read here, before
				// any stretching, so the threshold is the header's natural height.
				if (pullStartY < 0)
				{
					pullStartY = event.getY();
					headerHeight = header.getHeight();
				}
				// Example: the pull starts at y 100, the finger is now at 190 and the header is 60
				// high. The pull is 90, the padding becomes headerPaddingTop + 90, and since 90 >
				// 60 the state is RELEASE; at y 150 it would be PULL.
				int pull = (int)(event.getY() - pullStartY);
				if (pull > 0)
				{
					// The stretched header follows the finger; the list itself does not see the move.
					setHeaderPadding(headerPaddingTop + pull);
					setState(pull > headerHeight ? STATE_RELEASE : STATE_PULL);
					return true;
				}
				// With the finger back at or above the start, the header closes and the move falls
				// through to the list, so the list scrolls normally.
				if (state != STATE_IDLE)
					resetHeader();
			}
			else
				pullStartY = -1;
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			// Any end of the gesture forgets the start, so the next pull is measured afresh.
			pullStartY = -1;
			if (state == STATE_PULL || state == STATE_RELEASE)
			{
				// Only a lifted finger in RELEASE refreshes; a cancel, or a release while still in
				// PULL, just closes the header.
				if (state == STATE_RELEASE && action == MotionEvent.ACTION_UP)
					refresh();
				else
					resetHeader();
				// The list saw none of the pull's moves and would take the release for a tap on a
				// row, so it gets a cancel instead.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
