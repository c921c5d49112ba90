/*
 * A display-only five-star row with smaller 15 dp stars, no touch handling and no stored value.
 * setStar draws the same gold, half and gray pattern as RatingView, left to right or mirrored, and
 * the row starts at one star.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;

public class SmallRatingView extends LinearLayout
{
    
    private ImageView[] stars;
    
    private Context context;
    
    private void initializeData()
    {
        setOrientation(LinearLayout.HORIZONTAL);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 15 dp rounded to the nearest pixel, e.g. 30 px at density 2.0, with no margins between
        // stars.
        int pixels = (int) (15 * scale + 0.5f);
        
        LayoutParams param = new LayoutParams(pixels, LayoutParams.MATCH_PARENT);
        
        stars = new ImageView[5];
        for (int i = 0; i < stars.length; i++)
        {
            // Unlike RatingView, the stars get no tags or touch listeners.
            stars[i] = new ImageView(context);
            
            this.addView(stars[i], param);
        }
        
        setStar(1, true);
    }
    
    public SmallRatingView(Context context)
    {
        super(context);
        this.context = context;
        
        initializeData();
    }
    
    public SmallRatingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        this.context = context;
        initializeData();
    }
    
    /**
     * Values of 0 or less draw all gray, and values above 5 draw all gold, in either direction.
     */
    public void setStar(double star, boolean isLeftToRight)
    {
        // Example in right-to-left mode: 4 gives grayStar 1, so star 1 is gray and stars 2–5 gold.
        double grayStar = stars.length - star;
        int halfStarID = R.drawable.yellowhalf_star;
        
        if (!isLeftToRight)
            halfStarID = R.drawable.yellowhalf_right_star;
        
        Drawable halfStar = context.getResources().getDrawable(halfStarID);
        
        Drawable goldStarImg = context.getResources().getDrawable(R.drawable.star_yellow);
        Drawable grayStarImg = context.getResources().getDrawable(R.drawable.stars_not_selected);
        
        
        for(int i = 0; i < stars.length; i++)
        {
            if(isLeftToRight)
            {
                // For 3.5, stars 1–3 are gold (position < 4), star 4 is half (equal to 4) and star
                // 5 is gray.
                if ((i + 1) < (star + 0.5))
                    stars[i].setImageDrawable(goldStarImg);
                else if ((i + 1) == (star + 0.5))
                    stars[i].setImageDrawable(halfStar);
                else
                    stars[i].setImageDrawable(grayStarImg);
            }
            else
            {
                // The same test applied to the gray count, so the gray stars come first from the
                // left.
                if ((i + 1) < (grayStar + 0.5))
                    stars[i].setImageDrawable(grayStarImg);
                else if ((i + 1) == (grayStar + 0.5))
                    stars[i].setImageDrawable(halfStar);
                else
                    stars[i].setImageDrawable(goldStarImg);
            }
        }
    }
}
