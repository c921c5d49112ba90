/*
 * A RelativeLayout that hosts an ad view from the MadsAdView library and shows it once an ad
 * arrives. setUpAdView stores the settings, builds the ad view, attaches the download callbacks
 * and starts a request. A successful end adds the ad view to this layout and makes the layout
 * visible. An error posts reSetAdView, which builds a fresh ad view with the same stored settings
 * and requests again. The counter field, shared across attempts, caps the total number of tries.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;
import com.adgoji.mraid.adview.AdView;
import com.adgoji.mraid.adview.AdViewCore;

public class MadsDisplayView extends RelativeLayout{

    private Activity activity;
    private MadsAdView adView;
    private int id;
    private String secret;
    private String zone;
    private String adType;
    
    /**
     * counter starts at 1 and rises by one per retry, and error retries only while counter < 5.
     * That allows at most five requests: the first plus four retries.
     */
    private final int reloadTimes = 5;
    private int counter;
    private Handler mHandler;
    
    public MadsDisplayView(Context context) {
        super(context);
    }

    public MadsDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MadsDisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setUpAdView(Activity activity, int id, String secret, String zone, String adType)
    {
    	counter = 1;
    	mHandler = new Handler();
        this.activity = activity;
        this.id = id;
        this.secret = secret;
        this.zone = zone;
        this.adType = adType;
        
        adView = new MadsAdView(activity, secret, zone);
        adView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        adView.setId(id);
        adView.setInternalBrowser(true);
        adView.setContentAlignment(false);
        adView.setLocationDetection(true);
        adView.setMadsAdType(adType);
        
        // The callbacks are attached before update() starts the request.
        download();
        
        adView.update();
    }
    
    private void download()
    {
        adView.setOnAdDownload(new AdViewCore.OnAdDownload() {
			
			@Override
			public void noad(AdView sender) {

			}
			
			@Override
			public void end(AdView sender) {
				addViewToParent();
			}
			
			@Override
			public void error(AdView sender, String error) {
		    	if(counter < reloadTimes)
		    	{
		    		// The rebuild is posted to the handler instead of running inside the callback,
		    		// so it runs later on the looper of the thread that created mHandler.
		    		mHandler.post(reSetAdView);
		    	}
			}
			
			@Override
			public void begin(AdView sender) {
			}
		});
    }
    
    private void addViewToParent()
    {
        // Full width of this layout, height of the ad content.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(param);
        this.addView(adView, param);
        // The layout becomes visible only after an ad has downloaded.
        setVisibility(View.VISIBLE);
    }
    
    // Recreates the ad view after a download error
    Runnable reSetAdView = new Runnable() {
        
        @Override
        public void run() {
        	// Incremented before the new request, so the limit check in error sees the number of
        	// the attempt that failed.
        	counter++;
        	mHandler = new Handler();
            adView = new MadsAdView(activity, secret, zone);
            adView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            adView.setId(id);
            adView.setInternalBrowser(true);
            adView.setContentAlignment(false);
            adView.setLocationDetection(true);
            adView.setMadsAdType(adType);
            
            download();
            
            adView.update();
        }
    };
}
