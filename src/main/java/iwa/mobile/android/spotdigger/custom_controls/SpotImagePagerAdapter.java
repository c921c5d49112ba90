/*
 * Shows a list of SpotImageDisplayItem views as ViewPager pages, using each view as its own page
 * key. instantiateItem adds the list element at the given position to the pager and returns it,
 * destroyItem removes it, and isViewFromObject matches by identity. The list is held by reference,
 * and no pager state is saved or restored.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

class SpotImagePagerAdapter extends PagerAdapter {

    private ArrayList<SpotImageDisplayItem> spotImages;

    public SpotImagePagerAdapter(ArrayList<SpotImageDisplayItem> spotImages) {
        this.spotImages = spotImages;
    }

    @Override
    public int getCount() {
        return spotImages.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return v == o;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // The same view instance is added each time its page is shown, so destroyItem must have
        // removed it before it is added again.
        SpotImageDisplayItem currentImage = spotImages.get(position);
        ((ViewPager) container).addView(currentImage);
        return currentImage;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((SpotImageDisplayItem) object);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }
}
