/*
 * Shows one bitmap in a dialog that fills the window. The bitmap is either a mutable copy of one
 * passed in, or one downloaded in the background from a URL. onCreate inflates the layout and
 * calls initializeComponent, which sizes the image view from the display and places the close
 * button. If the image is not ready yet, the progress bar is shown; onPostExecute hides it and
 * runs initializeComponent again. The currentImage field is shared between setCurrentImage, the
 * background download and the layout code. A bitmap passed in after onCreate is never drawn,
 * because nothing else refreshes the views.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.R;

public class FullScreenImageViewDialog extends AlertDialog {
    
    public FullScreenImageViewDialog(Context context) {
        super(context);
    }
    
    public FullScreenImageViewDialog(Context context, int theme)
    {
        super(context, theme);
    }
    
    public FullScreenImageViewDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }
    
    /**
     * Written by setCurrentImage or by the download thread. initializeComponent replaces it with a
     * rotated copy when the image is wider than it is tall.
     */
    private Bitmap currentImage = null;
    private ProgressBar loadingProgress = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.androidfullscreenimagedialog);
        this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        
        // Both branches call initializeComponent, which hides the image and close button while
        // currentImage is null. Only the branch without an image shows the progress bar.
        if (currentImage != null)
        {
            initializeComponent();
        }
        else
        {
            loadingProgress = (ProgressBar)this.findViewById(R.id.loadingProgressBar);
            loadingProgress.setVisibility(View.VISIBLE);
            initializeComponent();
        }
    }
    
    /**
     * A null URL means the bitmap is copied, so it must be non-null then. With a URL the bitmap
     * argument is ignored and the image comes only from the download.
     */
    public void setCurrentImage(Bitmap bitmap, String fullscreenUrl)
    {
        if (fullscreenUrl == null)
            this.currentImage = bitmap.copy(bitmap.getConfig(), true);
        else
            doDownloadPhoto(fullscreenUrl);
    }
    
    private void doDownloadPhoto(final String fullscreenUrl)
    {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    currentImage = SpotDiggerFunctions.getBitmapFromURL(fullscreenUrl);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // On any exception the dialog is dismissed and currentImage keeps its previous
                    // value.
                    dismiss();
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) 
            {
                // loadingProgress is set only in onCreate, so it is still null if the download
                // finishes before the dialog is created; onCreate then shows the image itself.
                if (loadingProgress != null)
                {
                    loadingProgress.setVisibility(View.INVISIBLE);
                    
                    initializeComponent();
                }
            }
            
        }.execute();
    }
    
    private void initializeComponent()
    {
        final ImageView displayView = (ImageView)findViewById(R.id.imageDisplay);
        RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams)displayView.getLayoutParams();
        
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        // A 20 dp margin converted to pixels, e.g. 40 px at density 2.0.
        int margin = (int) (metric.density * 20);
        
        final ImageButton closeBtn = (ImageButton)findViewById(R.id.btnClose);
        RelativeLayout.LayoutParams closeBtnParam = (RelativeLayout.LayoutParams)closeBtn.getLayoutParams();
        if (currentImage == null)
        {
            displayView.setVisibility(View.INVISIBLE);
            closeBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            displayView.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            
            displayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // Landscape images are rotated to portrait
            if (currentImage.getWidth() > currentImage.getHeight())
            {
                Matrix mtx = new Matrix();
                mtx.postRotate(90);
                currentImage = Bitmap.createBitmap(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), mtx, true);
            }
            // The height keeps the image's aspect ratio at full display width, minus the margin,
            // and the width is derived back from that height. Example: display 480x800, image
            // 600x800, margin 40: height = 480*800/600 - 40 = 600, width = 600*600/800 = 450.
            imageParam.height = (int) (display.getWidth() * ((double)currentImage.getHeight() / currentImage.getWidth())) - margin;
            imageParam.width = (int)(imageParam.height * ((double)currentImage.getWidth() / currentImage.getHeight()));
            
            // Half of each gap left around the image, less 20 dp (top) or 5 dp (right). With the
            // numbers above at density 2.0: top = (800-600)/2 - 40 = 60, right = (480-450)/2 - 10
            // = 5.
            int closeBtnTop = (display.getHeight() - imageParam.height ) / 2 - (int) (metric.density * 20);
            int closeBtnRight = (display.getWidth() - imageParam.width ) / 2 - (int) (metric.density * 5);
            
            closeBtnParam.topMargin = closeBtnTop;
            closeBtnParam.rightMargin = closeBtnRight;
            closeBtn.setLayoutParams(closeBtnParam);
            closeBtn.requestLayout();
            
            displayView.setLayoutParams(imageParam);
            displayView.setImageBitmap(currentImage);
            
            closeBtn.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // Closing the button dismisses the whole dialog.
                    dismiss();
                }
            });
        }
    }
}
