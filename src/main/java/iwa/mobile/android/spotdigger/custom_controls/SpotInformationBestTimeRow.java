/*
 * Lets the user pick best visiting times: five day-part image buttons, each paired with a label,
 * plus Week, Weekend and an All-time button. init inflates the layout and wires the listeners.
 * Each image button shares one toggle listener with its label; the listener flips the selection,
 * restyles the label, and keeps All-time selected only while all five are selected. setRowData
 * turns free text into selections, and getRowData turns the selections back into a list of tag
 * strings. The snow flag swaps the button backgrounds and the selected label colour for
 * alternatives.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.util.ArrayList;

public class SpotInformationBestTimeRow extends SpotInformationRow {

    private LinearLayout parentView;

    private ImageButton btnMorning;
    private ImageButton btnMidday;
    private ImageButton btnAfternoon;
    private ImageButton btnEvening;
    private ImageButton btnNight;

    private Button btnWeek;
    private Button btnWeekend;
    private Button btnAllTime;

    private TextView txtMorning;
    private TextView txtMidday;
    private TextView txtAfternoon;
    private TextView txtEvening;
    private TextView txtNight;

    /**
     * Both arrays hold the day parts in the same order, Morning to Night, so index i pairs a label
     * with its button in setRowData.
     */
    private TextView[] allTextViews;
    private ImageButton[] allImageButtons;

    /**
     * Read by setStyle and by the toggle listener when they run, so changing it affects later
     * styling only.
     */
    boolean snow = false;

    public SpotInformationBestTimeRow(Context context, boolean snow) {
        super(context);
        this.snow = snow;
    }

    public SpotInformationBestTimeRow(Context context) {
        super(context);
    }

    /**
     * No title view exists in this row, so there is nothing to colour.
     */
    @Override
    public void setTitleColor(int color) {
    }

    /**
     * Needs init to have run, since every field used here is found there; the image buttons
     * themselves are not resized.
     */
    @Override
    public void setTextSize(float size) {
        btnAllTime.setTextSize(size);
        btnWeek.setTextSize(size);
        btnWeekend.setTextSize(size);

        txtMorning.setTextSize(size);
        txtMidday.setTextSize(size);
        txtAfternoon.setTextSize(size);
        txtEvening.setTextSize(size);
        txtNight.setTextSize(size);
    }

    @Override
    public void setValueColor(int color) {
    }

    /**
     * The snow background replaces the normal one set just before it; a null button is skipped.
     */
    private void setStyle(Button btn) {
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.selectorbutton_background);

            if (snow)
                btn.setBackgroundResource(R.drawable.selectorbutton_background_snow);

            btn.setTextColor(getResources().getColorStateList(R.color.selectortextcolor));

            btn.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        }
    }

    @Override
    protected void init() {
        // Inflating with attachToRoot true returns this row, so parentView is the row itself.
        parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationbesttimerow, this, true);

        btnAllTime = (Button) parentView.findViewById(R.id.btnAllTime);
        btnAllTime.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        btnAllTime.setTag("All");
        setStyle(btnAllTime);
        btnAllTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // All-time can only select, never deselect: a click while it is already selected
                // does nothing. performClick runs each unselected day part's toggle listener, so
                // labels get the selected styling, and the last toggle recomputes All-time as
                // selected.
                if (!btnAllTime.isSelected()) {
                    btnAllTime.setSelected(true);

                    for (ImageButton imageButton : allImageButtons) {
                        if (!imageButton.isSelected())
                            imageButton.performClick();
                    }
                }
            }
        });

        btnWeek = (Button) parentView.findViewById(R.id.btnWeek);
        btnWeek.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        btnWeek.setTag("Week");
        setStyle(btnWeek);
        btnWeek.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Week and Weekend toggle on their own and do not affect All-time or each other.
                btnWeek.setSelected(!btnWeek.isSelected());
            }
        });

        btnWeekend = (Button) parentView.findViewById(R.id.btnWeekend);
        btnWeekend.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        btnWeekend.setTag("Weekend");
        setStyle(btnWeekend);
        btnWeekend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnWeekend.setSelected(!btnWeekend.isSelected());
            }
        });

        txtMorning = (TextView) parentView.findViewById(R.id.txtMorning);
        txtMorning.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        txtMidday = (TextView) parentView.findViewById(R.id.txtMidday);
        txtMidday.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        txtAfternoon = (TextView) parentView.findViewById(R.id.txtAfternoon);
        txtAfternoon.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        txtEvening = (TextView) parentView.findViewById(R.id.txtEvening);
        txtEvening.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        txtNight = (TextView) parentView.findViewById(R.id.txtNight);
        txtNight.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        allTextViews = new TextView[]{txtMorning, txtMidday, txtAfternoon, txtEvening, txtNight};

        btnMorning = (ImageButton) parentView.findViewById(R.id.btnMorning);
        btnMorning.setTag("Morning");
        // The listener goes on the label and on the image button; either click toggles the button.
        setButtonClickListener(btnMorning, txtMorning);

        btnMidday = (ImageButton) parentView.findViewById(R.id.btnMidday);
        btnMidday.setTag("Midday");
        setButtonClickListener(btnMidday, txtMidday);

        btnAfternoon = (ImageButton) parentView.findViewById(R.id.btnAfternoon);
        btnAfternoon.setTag("Afternoon");
        setButtonClickListener(btnAfternoon, txtAfternoon);

        btnEvening = (ImageButton) parentView.findViewById(R.id.btnEvening);
        btnEvening.setTag("Evening");
        setButtonClickListener(btnEvening, txtEvening);

        btnNight = (ImageButton) parentView.findViewById(R.id.btnNight);
        btnNight.setTag("Night");
        setButtonClickListener(btnNight, txtNight);

        // Built last, but the listeners read it only when clicked, after init has finished.
        allImageButtons = new ImageButton[]{btnMorning, btnMidday, btnAfternoon, btnEvening, btnNight};
    }

    /**
     * Case-insensitive substring matching on free text. Null reads as empty and selects no day
     * part. Example: "Morning, Weekend" selects Morning and Weekend; Week needs a "week" of its
     * own. Week and Weekend are only ever set here, never cleared.
     */
    public void setRowData(String timeString) {
        String time = "";

        if (timeString != null)
            time = timeString.toLowerCase();

        if (time.contains("all")) {
            // Goes through the click listeners, so the five day parts are selected with orange or
            // turquoise underlined labels; if All-time is already selected, nothing changes.
            btnAllTime.performClick();
        } else
            for (int i = 0; i < allImageButtons.length; i++) {
                ImageButton imageButton = allImageButtons[i];

                // Tags are lowercased before matching, so "Midday" matches "midday" in the text;
                // labels here get white or grey only, and their paint flags stay as they were.
                if (time.contains(imageButton.getTag().toString().toLowerCase())) {
                    allTextViews[i].setTextColor(Color.WHITE);
                    imageButton.setSelected(true);
                } else {
                    allTextViews[i].setTextColor(Color.GRAY);

                    imageButton.setSelected(false);
                }
            }

        // "weekend" is left out here, so weekend data alone does not select Week.
        if (time.replace("weekend", "").contains("week")) {
            btnWeek.setSelected(true);
        }

        if (time.contains("weekend")) {
            btnWeekend.setSelected(true);
        }
    }

    /**
     * The same listener instance goes on both views, so a click on either gives the same result.
     */
    private void setButtonClickListener(final ImageButton button, final TextView textView) {
        OnClickListener toggle = new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean select = !button.isSelected();

                button.setSelected(select);

                // selected times are underlined, deselected ones are plain grey
                if (select) {
                    textView.setTextColor(getResources().getColor(R.color.selected_orange));
                    // In snow mode the turquoise colour overrides the orange set on the line
                    // before.
                    if (snow)
                        textView.setTextColor(getResources().getColor(R.color.bright_turqoise));
                    textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    textView.setTextColor(Color.GRAY);
                    // LINEAR_TEXT_FLAG without UNDERLINE_TEXT_FLAG removes the underline set on
                    // selection.
                    textView.setPaintFlags(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }

                // All-time is recomputed on each toggle: deselecting Night after a full selection
                // clears it, and selecting the last missing part sets it.
                boolean allTime = true;

                for (ImageButton imageButton : allImageButtons) {
                    if (!imageButton.isSelected())
                        allTime = false;
                }

                btnAllTime.setSelected(allTime);
            }
        };
        textView.setOnClickListener(toggle);
        button.setOnClickListener(toggle);
    }

    @Override
    public Object getRowData() {
        ArrayList<String> data = new ArrayList<String>();

        if (btnAllTime.isSelected()) {
            data.add(btnAllTime.getTag().toString());
        } else
            for (ImageButton imageButton : allImageButtons) {
                if (imageButton.isSelected())
                    data.add(imageButton.getTag().toString());
            }

        if (btnWeek.isSelected())
            data.add(btnWeek.getTag().toString());

        if (btnWeekend.isSelected())
            data.add(btnWeekend.getTag().toString());

        return data;
    }


    /**
     * Needs init to have run, since parentView comes from it. Only the three text buttons are
     * restyled; labels keep their colours until they are next toggled.
     */
    public void setSnow(boolean snow) {
        this.snow = snow;

        btnAllTime = (Button) parentView.findViewById(R.id.btnAllTime);
        btnWeek = (Button) parentView.findViewById(R.id.btnWeek);
        btnWeekend = (Button) parentView.findViewById(R.id.btnWeekend);

        setStyle(btnAllTime);
        setStyle(btnWeek);
        setStyle(btnWeekend);
    }
}
