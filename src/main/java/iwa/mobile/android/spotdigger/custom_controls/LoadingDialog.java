/*
 * A progress dialog with its own layout, showing a header and a detail line in a bold typeface
 * over a transparent, undimmed window. setHeader and setDetail only store text and colour. They
 * take effect when onCreate runs initializeComponents, so calls made after the dialog is created
 * do not change what is shown.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

public class LoadingDialog extends ProgressDialog {
    
    private String headerText = null;
    /**
     * Applied only together with a non-null headerText; detailColor follows the same rule.
     */
    private int headerColor;
    
    private String detailText = null;
    private int detailColor;

    public LoadingDialog(Context context) 
    {
        super(context);
    }
    
    public LoadingDialog(Context context, int theme)
    {
        super(context, theme);
    }
    
    public void setHeader(String value, int color)
    {
        headerText = value;
        headerColor = color;
    }
    
    public void setDetail(String value, int color)
    {
        detailText = value;
        detailColor = color;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.loadingdialog);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        initializeComponents();
    }
    
    private void initializeComponents()
    {
        TextView headerTextView = (TextView)this.findViewById(R.id.loadingHeader);
        headerTextView.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Without this flag the activity behind the dialog would be darkened; clearing it keeps
        // the content behind at full brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A null text leaves the layout's own text and colour in place.
        if (headerText != null)
        {
            headerTextView.setText(headerText);
            headerTextView.setTextColor(headerColor);
        }
        
        TextView detailTextView = (TextView)this.findViewById(R.id.loadingDetail);
        detailTextView.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        if (detailText != null)
        {
            detailTextView.setText(detailText);
            detailTextView.setTextColor(detailColor);
        }
    }
}
