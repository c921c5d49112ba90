/*
 * A horizontal five-star rating control. initializeData builds five image views, tagged 1 to 5,
 * that share one touch listener, and starts at one star drawn left to right. setStar stores the
 * value and direction and draws each star as gold, half or gray. In edit mode, touching a star
 * sets the rating to that star's tag in the last used direction. Otherwise the touch is reported
 * to the RatingViewEventListener.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;

public class RatingView extends LinearLayout{

    private ImageView[] stars;
    private double starValue;
    /**
     * False until setEditMode(true), so by default touches only notify the listener.
     */
    private boolean isEditMode;
    /**
     * Direction from the latest setStar call, reused when a touch sets a new value.
     */
    private boolean isLeftToRight;
    private RatingViewEventListener listener = null;
    
    private Context context;
    
    public double getStarValue()
    {
        return starValue;
    }
    
    public void setEditMode(boolean editMode)
    {
        this.isEditMode = editMode;
    }
    
    public RatingView(Context context) {
        super(context);
        this.context = context;
        
        initializeData();
        
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        initializeData();
    }
    
    public void setRatingEventListener(RatingViewEventListener listener)
    {
        this.listener = listener;
    }
    
    private void initializeData()
    {
        setOrientation(LinearLayout.HORIZONTAL);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 18 dp rounded to the nearest pixel, with a 5 dp gap. At density 1.5: star width 27 px,
        // padpix 7, top margin 3 px and right margin 7 px.
        int pixels = (int) (18 * scale + 0.5f);
        int padpix = (int) (5 * scale);
        
        LayoutParams param = new LayoutParams(pixels, LayoutParams.MATCH_PARENT);
        param.setMargins(0, padpix / 2, padpix, 0);
        
        stars = new ImageView[5];
        OnTouchListener starTouch = new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (isEditMode)
                {
                    // The tag is the star's 1-based position, so touching the third star sets the
                    // rating to 3.0.
                    int value = (Integer) v.getTag();
                    setStar(value, isLeftToRight);
                }
                else
                {
                    // Only the touch's down reaches the listener, once per tap.
                    if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN)
                        listener.onRatingTouch();
                }
                // Consuming the event delivers every phase of the touch (down, move, up) here, so
                // one tap can run setStar several times.
                return true;
            }
            
        };
        for (int i = 0; i < stars.length; i++)
        {
            stars[i] = new ImageView(context);
            stars[i].setTag(new Integer(i + 1));
            stars[i].setOnTouchListener(starTouch);
            
            this.addView(stars[i], param);
        }
        
        // Starts at one gold star, left to right.
        setStar(1, true);
    }
    
    public void setStar(double star, boolean isLeftToRight)
    {
        starValue = star;
        
        this.isLeftToRight = isLeftToRight;
        
        // Count of non-gold stars, used to fill from the right in right-to-left mode.
        double grayStar = stars.length - star;
        
        Drawable halfStar = context.getResources().getDrawable(isLeftToRight ? R.drawable.yellowhalf_star : R.drawable.yellowhalf_right_star);
        
        Drawable goldStarImg = context.getResources().getDrawable(R.drawable.star_yellow);
        Drawable grayStarImg = context.getResources().getDrawable(R.drawable.stars_not_selected);
        
        
        for(int i = 0; i < stars.length; i++)
        {
            if(isLeftToRight)
            {
                // A star is gold while its position is below star + 0.5, and half only on an exact
                // .5. For 2.5, stars 1–2 are gold, 3 is half and 4–5 gray. For 2.3, nothing equals
                // 2.8, so star 3 is gray. For 2.7, star 3 is gold.
                if ((i + 1) < (star + 0.5))
                    stars[i].setImageDrawable(goldStarImg);
                else if ((i + 1) == (star + 0.5))
                    stars[i].setImageDrawable(halfStar);
                else
                    stars[i].setImageDrawable(grayStarImg);
            }
            else
            {
                // Mirrored: gray stars first from the left, then the half, then gold. For 2.5,
                // grayStar is 2.5, so stars 1–2 are gray, 3 is half and 4–5 gold.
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
