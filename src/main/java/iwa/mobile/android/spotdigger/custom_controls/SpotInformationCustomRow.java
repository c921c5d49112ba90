/*
 * A row that draws nothing of its own: init inflates no layout, and setRowData appends the given
 * views as children in list order. Repeated calls add more children without removing earlier ones.
 * It returns no row data, and its title colour, text size and value colour setters do nothing.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SpotInformationCustomRow extends SpotInformationRow {

    public SpotInformationCustomRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpotInformationCustomRow(Context context) {
        super(context);
    }

    @Override
    protected void init() {
    }

    public void setRowData(ArrayList<View> subViews) {
        for (View subView : subViews) {
            this.addView(subView);
        }
    }

    @Override
    public Object getRowData() {
        return null;
    }

    @Override
    public void setTitleColor(int color) {
    }

    @Override
    public void setTextSize(float size) {
    }

    @Override
    public void setValueColor(int color) {
    }
}
