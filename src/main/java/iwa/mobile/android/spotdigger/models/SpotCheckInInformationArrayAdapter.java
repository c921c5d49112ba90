/*
 * Binds a list of check-in records to the rows of a list view. Row views are reused, and their
 * child views are cached in a holder stored as the view's tag. Each row shows the user's picture
 * loaded by Picasso, with a bundled avatar as placeholder, plus the user name and the precomputed
 * elapsed-time label.
 */
package iwa.mobile.android.spotdigger.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.util.HashMap;

public class SpotCheckInInformationArrayAdapter extends ArrayAdapter<SpotCheckInData> {
    private final Context context;
    private final java.util.ArrayList<SpotCheckInData> values;

    private Drawable avatar;

    private HashMap<String, android.graphics.Bitmap> checkinImages = new HashMap<String, android.graphics.Bitmap>();
    private HashMap<String, AsyncTask<Void, Void, Void>> facebookDownloadTasks = new HashMap<String, AsyncTask<Void, Void, Void>>();

    static class SpotCheckInItemHolder {
        ImageView checkInImage;
        TextView checkInName;
        TextView checkInTime;
    }

    /**
     * The same list goes to ArrayAdapter, so its count and the values read in getView stay in
     * step. The placeholder avatar is loaded once here and shared by every row.
     */
    public SpotCheckInInformationArrayAdapter(Context context, java.util.ArrayList<SpotCheckInData> values) {
        super(context, 0, values);
        this.context = context;
        this.values = values;

        avatar = context.getResources().getDrawable(R.drawable.avatar);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated and given its holder and typefaces; a recycled row already
        // carries both in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spotcheckincell,
                    parent, false);

            SpotCheckInItemHolder holder=new SpotCheckInItemHolder();

            holder.checkInImage = (ImageView) convertView.findViewById(R.id.checkInImage);
            holder.checkInName = (TextView) convertView.findViewById(R.id.checkInNameLabel);
            holder.checkInName.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
            holder.checkInTime = (TextView) convertView.findViewById(R.id.checkInTimeLabel);
            holder.checkInTime.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
            convertView.setTag(holder);
        }

        final SpotCheckInData data = values.get(position);

        if (data != null) {
            final SpotCheckInItemHolder holder = (SpotCheckInItemHolder) convertView.getTag();

            // The https-rewritten URL is loaded into the row's image. Picasso ties the request to
            // the ImageView, so a recycled row's earlier request is replaced instead of showing
            // another user's picture.
            Picasso.with(this.getContext()).load(data.getUserPictureFullUrl()).placeholder(this.avatar).into(holder.checkInImage);
            holder.checkInName.setText(data.getUserName());
            holder.checkInTime.setText(data.getTimePastString());
        }

        return convertView;
    }
}
