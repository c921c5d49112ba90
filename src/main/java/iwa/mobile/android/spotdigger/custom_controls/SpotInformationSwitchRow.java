/*
 * Row with a title and two buttons, A and B, that act as a two-way choice. Clicking either button
 * marks it selected with activeColor and an underline, and returns the other to gray with no
 * underline. The four-argument setRowData styles the starting choice the same way, while the
 * two-argument form only sets the selected flags, the sizes and red text. State lives in the
 * buttons' own selected flags, which getRowData reads back as whether A is selected.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class SpotInformationSwitchRow extends SpotInformationRow {

  private LinearLayout parentView;
  private TextView title;
  private Button btnSwitchA;
  private Button btnSwitchB;
  /**
   * Color for the selected button; init sets it from a resource, and setActiveColor can change it.
   */
  int activeColor;


  public SpotInformationSwitchRow(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SpotInformationSwitchRow(Context context) {
    super(context);

  }

  /**
   * Overloads View.setSelected(boolean) with a Button argument; the click listeners and setRowData
   * call this form.
   */
  void setSelected (Button tv){
    tv.setSelected(true);
    tv.setTextColor(activeColor);
    // Paint flags are replaced, not added to, so the ANTI_ALIAS_FLAG alone in setUnSelected
    // removes the underline.
    tv.setPaintFlags(   Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG );
  }

  void setUnSelected (Button tv){
    tv.setSelected(false);
    tv.setTextColor(this.getResources().getColor(R.color.checkin_gray));
    tv.setPaintFlags(   Paint.ANTI_ALIAS_FLAG );
  }

  @Override
  protected void init() {
    this.parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationswitchrow, this, true);
    this.title = (TextView) parentView.findViewById(R.id.txtTitle);
    title.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
    activeColor = getResources().getColor(R.color.selected_orange);

    btnSwitchA = (Button) parentView.findViewById(R.id.btnSwitchA);
    // Each listener selects its own button and unselects the other, so exactly one is selected
    // after any click.
    btnSwitchA.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setSelected(btnSwitchA);
        setUnSelected(btnSwitchB);
      }
    });

    btnSwitchB = (Button) parentView.findViewById(R.id.btnSwitchB);
    btnSwitchB.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setSelected(btnSwitchB);
        setUnSelected(btnSwitchA);
      }
    });
  }

  public void setRowData(String title, boolean selectedSwitchA) {
    this.title.setText(title);

    // The layout params are edited in place and then set back so the new size takes effect; 60
    // scaled by density is 120 pixels at density 2.0.
    ViewGroup.LayoutParams param = btnSwitchA.getLayoutParams();
    param.height = getDPFromPixel(60);
    param.width = getDPFromPixel(60);
    btnSwitchA.setLayoutParams(param);
    // Only the selected flags change here. Both buttons get the same red text below, so text
    // styling shows no difference between them until a click.
    btnSwitchA.setSelected(selectedSwitchA);

    param = btnSwitchB.getLayoutParams();
    param.height = getDPFromPixel(60);
    param.width = getDPFromPixel(60);
    btnSwitchB.setLayoutParams(param);
    btnSwitchB.setSelected(!selectedSwitchA);

    btnSwitchB.setTextColor(Color.RED);
    btnSwitchA.setTextColor(Color.RED);
  }

  public void setRowData(String title, boolean selectedSwitchA, String SwitchAText,String SwitchBText) {
    this.title.setText(title);
    btnSwitchA.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
    btnSwitchA.setText(SwitchAText);

    ViewGroup.LayoutParams param = btnSwitchA.getLayoutParams();
    param.height = getDPFromPixel(33);
    param.width = getDPFromPixel(80);
    btnSwitchA.setLayoutParams(param);
    btnSwitchA.setSelected(selectedSwitchA);


    btnSwitchB.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
    btnSwitchB.setText(SwitchBText);

    param = btnSwitchB.getLayoutParams();
    param.height = getDPFromPixel(33);
    param.width = getDPFromPixel(80);
    btnSwitchB.setLayoutParams(param);
    btnSwitchB.setSelected(!selectedSwitchA);

    btnSwitchB.setTextColor(Color.RED);
    btnSwitchA.setTextColor(Color.RED);

    // This block runs last and sets the final state: true ends with A selected, false ends with B
    // selected. It also replaces the red text color.
    if(selectedSwitchA){
      setSelected(btnSwitchA);
      setUnSelected(btnSwitchB);
    }else{
      setSelected(btnSwitchB);
      setUnSelected(btnSwitchA);
    }
  }

  public Object getRowData() {
    return Boolean.valueOf(btnSwitchA.isSelected());
  }

  public void setTitleColor(int color) {
    this.title.setTextColor(color);
  }

  public void setValueColor(int color) {
  }

  public void setTextSize(float textSize) {
    this.title.setTextSize(textSize);
  }

  /**
   * Only later setSelected calls use the new color; a button already styled keeps its current
   * color.
   */
  public void setActiveColor(int iColor){
    activeColor=iColor;
  }
}
