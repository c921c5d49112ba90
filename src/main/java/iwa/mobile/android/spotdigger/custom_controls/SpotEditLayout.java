/*
 * Builds a vertical, non-scrolling stack of views for editing a spot once setCurrentSpot is
 * called. For each edit section taken from the spot, it adds an optional bold title and then a
 * ListView of that section's rows. A rating view is appended after all sections. The section list
 * and the rating view are kept in fields so callers can read the edited values back through the
 * two getters. The constructors only set the orientation and store the context, so no child views
 * exist until a spot is set.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotDisplayInformationArrayAdapter;

import java.util.ArrayList;

/**
 * Layout without Scroll View for displaying Spot information in Edit Mode.
 *
 */
public class SpotEditLayout extends LinearLayout
{
    private ArrayList<SpotInformationSection> spotEditSections;
    private SpotInformationRatingView ratingView;
    /**
     * Reassigned for every section that has rows, so after init it holds only the last such
     * section's adapter.
     */
    private SpotDisplayInformationArrayAdapter adapter;
    private Spot currentSpot = null;
    private Context context;

    public SpotEditLayout(Context context)
    {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        this.context=context;
    }

    public SpotEditLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);

        this.context=context;
    }

    /**
     * Must be called before the getters return anything; with a null spot init adds nothing and
     * both getters keep returning their previous values.
     */
    public void setCurrentSpot(Spot spot)
    {
        currentSpot=spot;
        init();
    }

    /**
     * @return Spot editable data in array.
     */
    public ArrayList<SpotInformationSection> getCurrentEditSections()
    {
        return spotEditSections;
    }

    /**
     * @return Rating view, which have valid Rating stars.
     */
    public SpotInformationRatingView getRatingView()
    {
        return ratingView;
    }

    private void init()
    {
        if (currentSpot!=null)
        {
            // A null section list skips all section views, but the rating view below is still
            // added.
            spotEditSections=currentSpot.getSpotEditSections(context);
            if (spotEditSections!=null)
            {
                for (SpotInformationSection section: spotEditSections)
                {
                    generateItemFromSection(section);
                }
            }
            // Created after all sections are added, so it always sits last in the vertical stack.
            ratingView=new SpotInformationRatingView(context, true);
            ratingView.setTitleColor(Color.BLACK);
            ratingView.setViewData(currentSpot.getRating(), true);
            this.addView(ratingView);
        }
    }

    private void generateItemFromSection(SpotInformationSection section)
    {
        // Both null and empty titles are skipped; the section's rows are still added without a
        // heading.
        if (section.getSectionTitle()!=null && !section.getSectionTitle().equals(""))
        {
            LayoutParams titleParam=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            int horizontalMargin=(int) (getResources().getDimension(R.dimen.lefttextmargin));
            // 10 dp converted to pixels, for example 20 px at density 2.0.
            int verticalMargin=getDPFromPixel(10);
            titleParam.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

            TextView sectionTitle=new TextView(context);
            sectionTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
            sectionTitle.setTextSize(section.getSectionTitleSize());
            sectionTitle.setTextColor(Color.BLACK);
            sectionTitle.setText(section.getSectionTitle());
            sectionTitle.setLayoutParams(titleParam);

            this.addView(sectionTitle);
        }

        // Add rows:
        LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Zero stays zero at any density, so the list sits flush with the layout edges.
        param.setMargins(getDPFromPixel(0), getDPFromPixel(0), getDPFromPixel(0), getDPFromPixel(0));

        final ArrayList<SpotInformationRow> allRows=section.getSectionRows();
        // A section with null or empty rows contributes no list view.
        if (allRows!=null && allRows.size()>0)
        {
            adapter=new SpotDisplayInformationArrayAdapter(context, allRows);
            ListView infoListView=new ListView(context)
            {
                @Override protected void onDraw(Canvas canvas)
                {
                    // Calls the application height helper on every draw, before the list draws
                    // itself.
                    SpotDiggerApplication.setListViewHeightBasedOnChildren(this);
                    super.onDraw(canvas);
                }

                @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
                {
                    // Give focus back to an "other info" row whose child had focus before the resize
                    for (final SpotInformationRow spotInformationRow: allRows)
                    {
                        if (spotInformationRow instanceof SpotInformationOtherInfoRow)
                        {
                            if (spotInformationRow.getFocusedChild()!=null)
                            {
                                // Posting defers requestFocus to a later turn of the message loop,
                                // after the current size change finishes.
                                spotInformationRow.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        spotInformationRow.requestFocus();
                                    }
                                });
                            }
                        }
                    }
                    super.onSizeChanged(w, h, oldw, oldh);
                }
            };

            ColorDrawable transparent=new ColorDrawable(Color.TRANSPARENT);
            // The transparent selector hides the default highlight when a row is pressed or
            // selected.
            infoListView.setSelector(transparent);
            infoListView.setLayoutParams(param);
            infoListView.setAdapter(adapter);
            infoListView.setVerticalFadingEdgeEnabled(false);
            infoListView.setHorizontalFadingEdgeEnabled(false);

            // Only a section that supplies a background drawable replaces the list's default
            // background.
            if (section.getSectionBackground()!=null)
            {
                infoListView.setBackgroundDrawable(section.getSectionBackground());
            }

            this.addView(infoListView);
        }
    }

    /**
     * @return Value in dp converted to pixels according to screen density
     */
    private int getDPFromPixel(int pixel)
    {
        // Despite the name, this converts dp to pixels by multiplying by density and truncating,
        // for example 3 dp at 1.5 gives 4.5, which becomes 4.
        float d=context.getResources().getDisplayMetrics().density;
        int dp=(int) (pixel*d);
        return dp;
    }
}
