/*
 * Contract for a view that follows a ViewPager's current page. It is bound to a pager, optionally
 * at a starting position, receives page-change events as a listener itself, and accepts one more
 * page-change listener.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener
{

    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void setCurrentItem(int item);

    public void notifyDataSetChanged();

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
