/*
 * A row holding a single EditText. init inflates its layout and applies the bold typeface;
 * setRowData fills the text and sets whether it can be edited, and getRowData returns the current
 * text as a String. Text size and value colour go to the EditText, and the title colour is
 * ignored.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationEditTextRow extends SpotInformationRow {

    private LinearLayout parentView;
    private EditText editText;

    public SpotInformationEditTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpotInformationEditTextRow(Context context) {
        super(context);
    }

    /**
     * Sets a flat colour; setEditTextBackgroundDrawable sets a drawable resource instead, and
     * whichever is called last wins.
     */
    public void setEditTextBackground(int color) {
        editText.setBackgroundColor(color);
    }

    public void setEditTextBackgroundDrawable(int background) {
        editText.setBackgroundResource(background);
    }

    @Override
    protected void init() {
        parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationedittextrow, this, true);

        editText = (EditText) parentView.findViewById(R.id.txtEditText);
        editText.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
    }

    /**
     * Null data shows an empty field; a disabled field still shows its text but cannot be changed.
     */
    public void setRowData(String data, boolean isEditable) {
        editText.setText(data);
        editText.setEnabled(isEditable);
    }

    @Override
    public Object getRowData() {
        // An empty field gives "", never null.
        return editText.getText().toString();
    }

    @Override
    public void setTitleColor(int color) {
        //title not in use
    }

    @Override
    public void setTextSize(float size) {
        editText.setTextSize(size);
    }

    @Override
    public void setValueColor(int color) {
        editText.setTextColor(color);
    }
}
