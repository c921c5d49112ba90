/*
 * Plain holder for one section of spot information: a title and its size, an optional background,
 * four margins and an ordered list of rows. Nothing here lays anything out; other code reads these
 * values.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class SpotInformationSection {

    /**
     * All four margins start at 0 until setMargin sets them together.
     */
    private int topMargin;
    private int leftMargin;
    private int bottomMargin;
    private int rightMargin;
    /**
     * Stays null until setSectionBackground is called.
     */
    private Drawable sectionBackground = null;
    private String sectionTitle;
    private float sectionTitleSize;
    private ArrayList<SpotInformationRow> sectionRows;

    public SpotInformationSection(String title, float titleSize) {
        sectionTitle = title;
        sectionTitleSize = titleSize;
        sectionRows = new ArrayList<SpotInformationRow>();
    }

    public Drawable getSectionBackground() {
        return sectionBackground;
    }

    public void setSectionBackground(Drawable d) {
        sectionBackground = d;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public float getSectionTitleSize() {
        return sectionTitleSize;
    }

    /**
     * Returns the backing list itself, so rows added through it also count in totalRow.
     */
    public ArrayList<SpotInformationRow> getSectionRows() {
        return sectionRows;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void addSectionRow(SpotInformationRow row) {
        sectionRows.add(row);
    }

    public int totalRow() {
        return sectionRows.size();
    }

    /**
     * The argument order is top, left, bottom, right, not the common left, top, right, bottom.
     */
    public void setMargin(int top, int left, int bottom, int right) {
        topMargin = top;
        leftMargin = left;
        bottomMargin = bottom;
        rightMargin = right;
    }
}
