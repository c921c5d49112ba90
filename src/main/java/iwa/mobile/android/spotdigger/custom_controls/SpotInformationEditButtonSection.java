/*
 * Strip of spot actions that inflates its layout into itself and forwards edit, comment and delete
 * clicks to a SpotInformationEditSectionListener. The listener is optional: until setListener is
 * called, clicks do nothing. Of the listener's callbacks, only edit, delete and comment are fired
 * here.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import iwa.mobile.android.spotdigger.R;

public class SpotInformationEditButtonSection extends LinearLayout {

    private Context context;
    private LayoutInflater inflater;
    private LinearLayout parentView;

    private ImageButton deleteBtn;
    private ImageButton editBtn;

    private SpotInformationEditSectionListener listener = null;

    public void setListener(SpotInformationEditSectionListener listener) {
        this.listener = listener;
    }

    public SpotInformationEditButtonSection(Context context) {
        super(context);
        init(context);
    }

    public SpotInformationEditButtonSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Disabled buttons send no clicks, so the listener is not called for them; the comment button
     * is not affected.
     */
    public void setAccessibility(boolean isEditable, boolean isDeletable) {
        editBtn.setEnabled(isEditable);
        deleteBtn.setEnabled(isDeletable);
    }

    private void init(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns this section, so parentView is the section
        // itself.
        parentView = (LinearLayout) inflater.inflate(R.layout.spotinformationeditbuttonsection, this, true);

        editBtn = (ImageButton) parentView.findViewById(R.id.btnEditSpot);
        editBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditSpotPressed();
                }
            }
        });

        // Kept only as a local, so it stays enabled whatever setAccessibility is given.
        Button commentBtn = (Button) parentView.findViewById(R.id.commentButton);
        commentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentPressed();
                }
            }
        });

        deleteBtn = (ImageButton) parentView.findViewById(R.id.btnDeleteSpot);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteSpotPressed();
                }
            }
        });
    }
}
