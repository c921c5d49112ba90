package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;

import java.io.File;

/**
 * Custom View to display image in FullScreen Mode.
 * 
 */
public class SpotImageFullscreenItem extends RelativeLayout {

    private ImageView imageView;
    private ProgressBar progressBar;
    private RelativeLayout parentView;
    private TextView uploader;

    private Bitmap currentImage=null;

    private AsyncTask<Void, Void, Void> downloadTask=null;

    private boolean isUploaderAlignToImage=false;
    private String fullscreenUrl=null;
    private String uploaderName=null;
    private File cacheFilePath=null;

    public SpotImageFullscreenItem(Context context) {
        super(context);
        init(context);
    }

    public SpotImageFullscreenItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpotImageFullscreenItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Set whether the uploader title is aligned to the image.
     * 
     * @param isAlign : Align this uploader title to image, or not.
     */
    public void setIsUploaderAlignToImage(boolean isAlign) {
        isUploaderAlignToImage=isAlign;
    }

    /**
     * Set image uri, including fullscreen url, uploader name, and fullscreen cache Path for this item.
     * 
     * @param fullscreenUrl
     *            : Fullscreen url to be displayed.
     * @param uploaderName
     *            : Name for uploader, who upload this fullscreen image.
     * @param cacheFilePath
     *            : Cache file path to access immediately.
     */
    public void setImageData(String fullscreenUrl, String uploaderName, String cacheFilePath) {

        // The progress bar is left untouched here.
        Picasso.with(getContext()).load(fullscreenUrl).into(imageView);

        this.fullscreenUrl=fullscreenUrl;
        this.uploaderName=uploaderName;

        // A null path keeps any earlier cache file.
        if (cacheFilePath!=null) {
            this.cacheFilePath=new File(cacheFilePath);
        }
    }

    /**
     * Inflates the layout and looks up its child views.
     * 
     * @param context : Context of parent View.
     */
    private void init(Context context) {
        LayoutInflater mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this returns this view, a RelativeLayout, so the cast holds.
        parentView=(RelativeLayout)mInflater.inflate(R.layout.spotimagefullscreenitem, this, true);

        // The layout must contain these ids. A missing uploadTitle fails on setTypeface below.
        imageView=(ImageView)parentView.findViewById(R.id.imageDisplay);
        progressBar=(ProgressBar)parentView.findViewById(R.id.loadingProgressBar);
        uploader=(TextView)parentView.findViewById(R.id.uploadTitle);
        uploader.setTypeface(SpotDiggerApplication.GeorgiaItalicTypeFace);
    }

    /**
     * Currently does nothing.
     */
    public void getImageContent() {
    }

    /**
     * Currently does nothing.
     */
    private void downloadImage() {
    }

    /**
     * Makes the image view visible. // This function has to be called in main thread.
     */
    private void showCurrentImage() {
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Recalculate bitmap image for matching screen resolution and available in UI.
     * 
     * @param oriWidth
     *            : Original Width of image.
     * @param oriHeight
     *            : Original Height of image.
     * @param destWidth
     *            : Destination Width of image.
     * @param destHeight
     *            : Destination Height of image.
     * @return : New image dimension (Width, Height) to be displayed.
     */
    private int[] getScaledDimension(int oriWidth, int oriHeight, int destWidth, int destHeight) {
        // Scales to fit inside the destination while keeping the aspect ratio. For example,
        // 2000x1000 into 1080x1920 gives scaleX 0.54 and scaleY 1.92, so the min of 0.54 yields
        // 1080x540. A zero source side divides by zero in doubles.
        int[] sourceDim={oriWidth, oriHeight};
        int[] destinationDim={destWidth, destHeight};

        int[] newDim=new int[2];
        double scaleX=1.0;
        double scaleY=1.0;

        scaleX=((double)destinationDim[0])/((double)sourceDim[0]);
        scaleY=((double)destinationDim[1])/((double)sourceDim[1]);

        double scale=Math.min(scaleX, scaleY);
        newDim[0]=(int)(sourceDim[0]*scale);
        newDim[1]=(int)(sourceDim[1]*scale);

        return newDim;
    }

    /**
     * Cancel image download task .
     */
    public void cancelTask() {
        if (downloadTask!=null) {
            // true also interrupts the task's thread if it is running.
            downloadTask.cancel(true);
        }
    }

    /**
     * Clear current bitmap image from memory. // It's called to prevent OutOfMemory Exception ...
     */
    public void clearBitmap() {
        // The bitmap is detached from the view before being recycled, so the view never draws a
        // recycled bitmap.
        imageView.setImageBitmap(null);

        if (currentImage!=null) {
            currentImage.recycle();
            currentImage=null;
        }
    }
}
