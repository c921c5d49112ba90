/*
 * Shows one spot photo in a RelativeLayout tile, with a centered spinner on top until Picasso
 * finishes loading the image. It can also forward taps to a tap listener and show a trash button
 * that deletes the photo on the server after the user confirms. showTrashIcon must be called
 * before setImageUrl, because setImageUrl reads the flag once to decide whether to create the
 * button. The activity and both listeners are only read when a tap or a request result happens, so
 * they can be set later. A delete goes from the trash tap to a confirmation dialog, then to
 * SpotDiggerRequest.deletePhotoWithId. Its listener reports status 200 through onItemDeleted and
 * shows an error toast for any other status.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;

import java.io.File;

public class SpotImageDisplayItem extends RelativeLayout
{

    private ProgressBar progressbar;
    private ImageView imageView;
    private ImageButton trashButton;
    /**
     * Read only inside setImageUrl; setting it afterwards adds no button.
     */
    private boolean isShowTrashIcon=false;
    private String photoID;
    private String spotID;

    /**
     * When null, a successful deletion produces no callback at all.
     */
    private SpotImageDisplayItemListener listener=null;
    private Activity mActivity=null;
    /**
     * Created at construction, so it is bound to the looper of the thread that builds the view; it
     * is passed to the login dialog.
     */
    private Handler   mHandler=new Handler();

    private SpotImageDisplayItemTapListener imageItemTapListener=null;

    public SpotImageDisplayItem(Context context)
    {
        super(context);
        init(context);
    }

    public SpotImageDisplayItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SpotImageDisplayItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setImageItemTapListener(SpotImageDisplayItemTapListener listener)
    {
        imageItemTapListener=listener;
    }

    /**
     * Stores the ids that the delete request sends; because the button only exists after this
     * call, the request always uses these values.
     */
    public void showTrashIcon(String photoID, String spotID)
    {
        isShowTrashIcon=true;
        this.photoID=photoID;
        this.spotID=spotID;
    }

    public void setSpotImageDisplayItemListener(SpotImageDisplayItemListener listener)
    {
        this.listener=listener;
    }

    public void setActivity(Activity activity)
    {
        mActivity=activity;
    }

    private void init(Context context)
    {
        imageView=new ImageView(context);

        // Uses the large inverse spinner style and is centered over the image area.
        progressbar=new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);

        LayoutParams spinningParam=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spinningParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressbar.setLayoutParams(spinningParam);

        // Fill-parent size combined with FIT_XY stretches the photo to the tile's full size,
        // ignoring its aspect ratio.
        LayoutParams imgParam=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        imgParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(imgParam);

        imageView.setAdjustViewBounds(true);

        this.addView(imageView);
        // Added after the image view, so the spinner is drawn on top of it until a load succeeds.
        this.addView(progressbar);
    }

    /**
     * Does nothing; images are loaded through setImageUrl.
     * param bm         : Bitmap image to display
     * param maxWidth   : Maximum Width for this item.
     * param fullscreen : True for fullscreen mode, false for normal mode.
     */
    public void setImageBitmap(Bitmap bm, int maxWidth, boolean fullscreen)
    {
    }

    /**
     * @return Value in dp converted to pixels according to screen density
     */
    private int getDPFromPixel(int pixel)
    {
        // Converts dp to pixels, for example the 50 dp trash button becomes 150 px at density 3.0.
        float d=getResources().getDisplayMetrics().density;
        int dp=(int) (pixel*d);

        return dp;
    }

    /**
     * Set Image Url for Spot. It will use Picasso library for cache mechanism.
     *
     * @param uri        : Image url to display ...
     * @param fullscreen : True to leave the image without a tap listener.
     */
    public void setImageUrl(final String uri, boolean fullscreen)
    {
        if (uri.startsWith("file"))
        {
            final String fileUrl=uri.replace("file://", "");
            Picasso.with(getContext()).load(new File(fileUrl)).into(imageView, new Callback()
            {
                @Override public void onError()
                {
                    // On a failed load only a log line is written; the spinner stays visible.
                    Log.e("TAG3", "error loading file "+fileUrl);
                }

                @Override public void onSuccess()
                {
                    // The spinner is removed from the tile and its field cleared only after the
                    // image is in place.
                    SpotImageDisplayItem.this.removeView(progressbar);
                    progressbar=null;
                }
            });
        }

        else
        {
            Picasso.with(getContext()).load(uri).into(imageView, new Callback()
            {

                @Override public void onError()
                {
                    Log.e("TAG3", "error loading url "+uri);
                }

                @Override public void onSuccess()
                {
                    SpotImageDisplayItem.this.removeView(progressbar);
                    progressbar=null;

                }
            });
        }

        // In fullscreen mode no click listener is attached, so taps on the image do nothing.
        if (!fullscreen)
        {
            imageView.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // The tap listener is looked up at click time, so it can be set after
                    // setImageUrl.
                    if (imageItemTapListener!=null)
                    {
                        imageItemTapListener.onItemTap(SpotImageDisplayItem.this);
                    }
                }
            });
        }

        if (isShowTrashIcon)
        {

            // The button is a 50 dp square converted to pixels at the current density.
            int trashcansize=getDPFromPixel(50);
            trashButton=new ImageButton(getContext());
            // A null background leaves only the icon visible. FIT_START puts the icon at the top
            // left of the square, and the rules place the square at the tile's bottom right
            // corner.
            trashButton.setBackgroundDrawable(null);
            trashButton.setImageResource(R.drawable.trashcan_icon_images);
            LayoutParams trashParam=new LayoutParams(trashcansize, trashcansize);
            trashButton.setScaleType(ImageView.ScaleType.FIT_START);
            trashParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            trashParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            trashButton.setLayoutParams(trashParam);

            trashButton.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View v)
                {

                    AlertDialog.Builder confirmation=new AlertDialog.Builder(getContext());
                    confirmation.setMessage("Are you sure to delete this image?");
                    // The back key cannot dismiss the dialog, so the user must choose Delete or
                    // Cancel.
                    confirmation.setCancelable(false);
                    confirmation.setPositiveButton("Delete", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // Without an activity no request is sent, and the failure toast is
                            // shown instead.
                            if (mActivity!=null)
                            {

                                SpotDiggerRequestListener requestListener=new SpotDiggerRequestListener()
                                {
                                    @Override public void onRequestFinish(SpotDiggerRequestResult result)
                                    {
                                        // Only status 200 counts as a successful deletion; any
                                        // other status shows a three-second error toast.
                                        if (result.GetStatus()==200)
                                        {
                                            if (listener!=null)
                                            {
                                                listener.onItemDeleted();
                                            }
                                        }
                                        else
                                        {
                                            SpotDiggerApplication.showErrorToast(getContext(), "Spot image deletion failed.", 3000);
                                        }
                                    }

                                    // No background work is needed for a delete.
                                    @Override public void doInBackground(SpotDiggerRequestResult result)
                                    {
                                    }

                                    @Override public void onAuthenticationNeeded(Activity activity)
                                    {
                                        // The handler captured at construction is passed to the
                                        // login dialog.
                                        SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
                                    }

                                    @Override public void onConnectionTimeout(Activity activity)
                                    {
                                        Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
                                    }

                                    // No message is shown when there is no connection or location.
                                    @Override public void onNoInternetOrLocation(Activity activity)
                                    {
                                    }

                                    @Override public void onClientUpdateNeeded(Activity activity)
                                    {
                                        SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
                                    }

                                    @Override public void onBackendErrorCode500(Activity activity)
                                    {
                                        Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
                                    }

                                    @Override public void onClientErrorCode422(Activity activity)
                                    {
                                        Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
                                    }
                                };

                                // The loading dialog is made non-cancelable and given the wait
                                // message. It is passed with the activity and the listener into
                                // the request's async parameters.
                                LoadingDialog mDialog=SpotDiggerApplication.getLoadingDialog(mActivity);
                                mDialog.setMessage(getResources().getString(R.string.progress_wait_string));
                                mDialog.setCancelable(false);

                                SpotDiggerAsyncParam asyncParam=new SpotDiggerAsyncParam(mActivity, requestListener, mDialog);
                                SpotDiggerRequest deleteRequest=new SpotDiggerRequest(getContext());
                                deleteRequest.setSpotDiggerAsyncParam(asyncParam);
                                deleteRequest.deletePhotoWithId(photoID, spotID);
                            }
                            else
                            {
                                SpotDiggerApplication.showErrorToast(getContext(), "Spot image deletion failed.", 3000);
                            }
                        }
                    });

                    confirmation.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel only closes the dialog; no request is made.
                            dialog.cancel();
                        }
                    });

                    AlertDialog confirmationDialog=confirmation.create();
                    confirmationDialog.show();
                }
            });

            // Added last, so the button is drawn above both the image and the spinner.
            this.addView(trashButton);
        }
    }
}
