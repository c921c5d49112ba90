/*
 * Adapts a list of prebuilt page views to a ViewPager: instantiateItem attaches the list's view,
 * destroyItem detaches it, and the view object itself serves as the page key.
 */
package iwa.mobile.android.spotdigger;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import iwa.mobile.android.spotdigger.custom_controls.SpotImageFullscreenItem;

import java.util.ArrayList;

/**
 * Pager whose pages are the SpotImageFullscreenItem views themselves, so a photo stays loaded while
 * its page is off screen. A null entry (the wrap-around placeholders of SpotImageFullscreenActivity)
 * gives an empty page.
 */
public class SpotImageFullscreenPagerAdapter extends PagerAdapter
{
	private ArrayList<SpotImageFullscreenItem> spotImages;

	public SpotImageFullscreenPagerAdapter(ArrayList<SpotImageFullscreenItem> spotImages)
	{
		// The list is kept by reference, so a change to it needs notifyDataSetChanged on this
		// adapter.
		this.spotImages = spotImages;
	}

	@Override
	public int getCount()
	{
		return spotImages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View page = spotImages.get(position);
		if (page == null)
			page = new View(container.getContext());
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Only detaches the view; the item stays in the list and is added again when its page
		// comes back.
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as the key.
		return view == object;
	}
}
