package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.models.Spot;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom view, which contains ViewPager. It holds all spot image screen views, and used for user view all images of this Spot ...
 * 
 */
public class SpotImageDisplayView extends ViewPager {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * inflate with attachToRoot true returns the root, so this field refers to this pager itself.
     */
    private ViewPager imageContainer;
    private ArrayList<SpotImageDisplayItem> spotItems;
    private ArrayList<String> fullscreenUrls;
    private ArrayList<String> uploader;
    private ArrayList<String[]> isShowTrash;
    private Spot currentSpot;
    /**
     * The screen width in pixels, read once in init and used as each image item's width.
     */
    private int displayWidth;
    private int totalImage;
    /**
     * Must be set before initializeData. When false, every fullscreenUrls entry stays null.
     */
    private boolean isDownloadFullscreen=false;
    /**
     * The activity and listener are copied into items as they are created, so set them before
     * initializeData.
     */
    private Activity mActivity=null;
    private SpotImageDisplayItemListener listener=null;

    private SpotImageDisplayItemTapListener tapListener=null;

    public SpotImageDisplayView(Context context) {
        super(context);
        init(context);
    }

    public SpotImageDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Set parameter of ImageDisplay View to download hq data (fullscreen), or not ...
     * 
     * @param isDownloadFullscreen  : Dowload fullscreen data, or not.
     */
    public void setDownloadFullscreen(boolean isDownloadFullscreen) {
        this.isDownloadFullscreen=isDownloadFullscreen;
    }

    /**
     * Set parent Activity for this View.
     * @param activity parent activity
     */
    public void setActivity(Activity activity) {
        mActivity=activity;
    }

    /**
     * Set image item listener for this View.
     * @param listener Item listener
     */
    public void setSpotImageDisplayItemListener(SpotImageDisplayItemListener listener) {
        this.listener=listener;
    }

    /**
     * Initialize all UI elements of this view. // Retrieve all photo data of this spot.
     * 
     * @param spot         : Current spot ...
     * @param isFullscreen : Unused.
     */
    public void initializeData(Spot spot, boolean isFullscreen) {
        currentSpot=spot;
        // totalImage drives the item loop, so the photos JSON must have at least this many
        // entries.
        totalImage=spot.totalPhotos();

        spotItems=new ArrayList<SpotImageDisplayItem>();
        initializeFullscreenItems();
        initializeImageItems();
    }

    /**
     * Initialize all UI elements of this view with array of image uri ...
     * 
     * @param imageUri : Array of image Uri ...
     * @param cr       : Unused.
     */
    public void initializeData(ArrayList<Uri> imageUri, ContentResolver cr) {
        spotItems=new ArrayList<SpotImageDisplayItem>();

        // The tag holds the item's position in the list.
        for (int n=0; n<imageUri.size(); n++) {
            SpotImageDisplayItem imageView=new SpotImageDisplayItem(mContext);
            imageView.setImageUrl(imageUri.get(n).toString(), false);
            imageView.setTag(n);

            // No tap listener is set here, so tapping these items does nothing.
            imageView.setActivity(mActivity);
            spotItems.add(imageView);
        }

        SpotImagePagerAdapter adapter=new SpotImagePagerAdapter(spotItems);
        imageContainer.setAdapter(adapter);
    }

    /**
     * Initialize Fullscreen urls. It will initialize 2 array, one for holding image url, and the other one for holding image uploaders ...
     */
    private void initializeFullscreenItems() {
        // An exception ends the loop early, and the lists keep only the entries added so far.
        try {
            fullscreenUrls=new ArrayList<String>();
            uploader=new ArrayList<String>();
            isShowTrash=new ArrayList<String[]>();

            if (currentSpot!=null) {
                for (int i=0; i<currentSpot.totalPhotos(); i++) {
                    JSONObject object=currentSpot.getPhotosJSON().getJSONObject(i);

                    String fullscreenUrl=null;
                    String userName=null;
                    // The hq URL is preferred over mobile_url. With neither present the entry
                    // stays null.
                    if (isDownloadFullscreen) {
                        if (object.has("mobile_hq_url")) {
                            fullscreenUrl=object.getString("mobile_hq_url");
                        }
                        else if (object.has("mobile_url")) {
                            fullscreenUrl=object.getString("mobile_url");
                        }

                    }

                    if (object.has("user_name")) {
                        userName=object.getString("user_name");
                    }

                    if (object.has("id")) {
                        String[] trashInfo={object.getString("id"), currentSpot.getSpotID()};
                    }

                    // One entry is added per photo even when null, so list index i matches the
                    // item tagged i.
                    fullscreenUrls.add(fullscreenUrl);
                    uploader.add(userName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Initialize all display items with standard image urls. // Set image callback, tapListener, imageInfo, adapter as well ...
     */
    private void initializeImageItems() {
        // Created once and shared by all items across calls.
        if (tapListener==null) {
            tapListener=new SpotImageDisplayItemTapListener() {

                @Override public void onItemTap(SpotImageDisplayItem sender) {
                    // The tag is the Integer set in the loop below and indexes fullscreenUrls and
                    // uploader.
                    int index=(Integer)sender.getTag();
                    SpotDiggerApplication.showFullScreenImageActivity(getContext(), currentSpot, fullscreenUrls, uploader, index);
                }
            };
        }

        for (int i=0; i<totalImage; i++) {
            SpotImageDisplayItem imageView=new SpotImageDisplayItem(mContext);
            imageView.setTag(i);

            imageView.setActivity(mActivity);
            if (listener!=null) {
                imageView.setSpotImageDisplayItemListener(listener);
            }
            imageView.setImageItemTapListener(tapListener);
            ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(displayWidth, ViewGroup.LayoutParams.FILL_PARENT);
            imageView.setLayoutParams(param);

            try {
                // "mobile_url", "id" and "deletable" are required. A missing key skips the image
                // load and the trash button, but the item is still added with its spinner.
                String photoUrl=((JSONObject)currentSpot.getPhotosJSON().get(i)).getString("mobile_url");
                String photoId=((JSONObject)currentSpot.getPhotosJSON().get(i)).getString("id");
                boolean isDeletable=((JSONObject)currentSpot.getPhotosJSON().get(i)).getBoolean("deletable");
                // showTrashIcon comes before setImageUrl because setImageUrl reads the flag to add
                // the button.
                if (isDeletable) {
                    imageView.showTrashIcon(photoId, currentSpot.getSpotID());
                }
                imageView.setImageUrl(photoUrl, false);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            spotItems.add(imageView);
        }

        SpotImagePagerAdapter adapter=new SpotImagePagerAdapter(spotItems);
        imageContainer.setAdapter(adapter);
    }

    /**
     * Inflates the pager layout and reads the display width.
     */
    private void init(Context context) {
        mContext=context;
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this and casting works because inflate returns this same pager.
        imageContainer=(ViewPager)mInflater.inflate(R.layout.spotimagedisplayview, this, true);

        WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display=wm.getDefaultDisplay();

        // The width is in pixels.
        displayWidth=display.getWidth();
    }
}
