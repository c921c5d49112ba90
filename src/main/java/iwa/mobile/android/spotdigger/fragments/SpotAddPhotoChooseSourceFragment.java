/*
 * Gets a photo for a spot from either the camera or a gallery picker, turns it into a JPEG whose
 * longer side is SPOT_IMAGE_MAX_SIZE, and passes on the file URI. The buttons start an activity
 * for a result, and onActivityResult branches on the request code. The camera path has the camera
 * write to a timestamped file in tempspotphotos, copies that original into the SpotDigger folder,
 * registers the copy with MediaStore, then overwrites the temp file with the scaled version. The
 * gallery path looks up the file path through MediaStore, reads the EXIF orientation for rotation
 * and writes a scaled copy into a new temp file. imageDidSelect gives the URI to the listener if
 * one is set, otherwise it adds it to the list. currentSpot, imageUri and the list go into the
 * instance state so they survive the fragment being recreated during the round trip to the other
 * activity.
 */
package iwa.mobile.android.spotdigger.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import iwa.mobile.android.spotdigger.Functions.SpotDiggerFunctions;
import iwa.mobile.android.spotdigger.MainActivity;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.SpotImageSourceListener;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment for choosing source for spot image
 *
 */
public class SpotAddPhotoChooseSourceFragment extends Fragment {
    /**
     * The request codes let onActivityResult tell which of the two launches is returning.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int CHOOSE_PICTURE = 2;
    private View parentView;
    private Button takePhotoBtn, loadLibraryBtn;
    /**
     * The file the camera is told to write to; it must survive fragment recreation because the
     * TAKE_PICTURE branch reads it.
     */
    private Uri imageUri;
    /**
     * The URI of the last scaled image, set just before imageDidSelect reads it.
     */
    private Uri spotImageUri = null;

    private Spot currentSpot;

    // spot image's URI lists
    private ArrayList<Uri> spotImageUriList = null;
    /**
     * When set, it takes priority over spotImageUriList in imageDidSelect.
     */
    private SpotImageSourceListener listener = null;

    /**
     * Set current spot
     * @param spot : the spot to be added a new photo
     */
    public void setCurrentSpot(Spot spot){
        this.currentSpot = spot;
    }


    /**
     * Set spot image source listener
     * @param listener
     */
    public void setSpotImageSourceListener(SpotImageSourceListener listener){
        this.listener = listener;
    }


    /**
     * Set spot image source uri list
     * @param uriList
     */
    public void setSpotImageUriList(ArrayList<Uri> uriList){
        this.spotImageUriList = uriList;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onSaveInstanceState always writes all three keys, even for null values, so after a
        // restore these values replace anything passed to the setters, including a null.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("currentSpot"))) {
            currentSpot = savedInstanceState.getParcelable("currentSpot");
        }

        if ((savedInstanceState != null) && (savedInstanceState.containsKey("imageUri"))) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        if ((savedInstanceState != null) && (savedInstanceState.containsKey("imageUriList"))) {
            spotImageUriList = savedInstanceState.getParcelableArrayList("imageUriList");
        }

        parentView = inflater.inflate(R.layout.spotaddphotochoosesource, container, false);

        initializeButtons();
        return parentView;
    }






    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save current spot object
        outState.putParcelable("currentSpot", currentSpot);
        outState.putParcelable("imageUri", imageUri);
        outState.putParcelableArrayList("imageUriList", spotImageUriList);
        super.onSaveInstanceState(outState);
    }



    /**
     * Initialize buttons in this controller like take photo button, load from library button
     */
    private void initializeButtons(){
        TextView headerTitle = (TextView)parentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
        takePhotoBtn = (Button)parentView.findViewById(R.id.btnTakePhoto);
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices without a camera get an error toast instead of an intent that no
                // activity could handle.
                if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    openCamera();
                }else{
                    SpotDiggerApplication.showErrorToast(getActivity(), "This feature requires camera", 3000);
                }
            }
        });

        loadLibraryBtn = (Button)parentView.findViewById(R.id.btnFromLibrary);
        loadLibraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoLibrary();
            }
        });

        // set font family to buttons
        loadLibraryBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
        takePhotoBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);

        int buttonBackgroundColor, separatorBackgroundColor;
        // update buttons depending on the spot sport category's type
        if (this.currentSpot.getSportCategory() == SportCategory.SPOT_SNOW) {
            buttonBackgroundColor = getResources().getColor(R.color.bright_turqoise);
            separatorBackgroundColor = getResources().getColor(R.color.comment_turqoise);

        }else {
            buttonBackgroundColor = getResources().getColor(R.color.selected_orange);
            separatorBackgroundColor = getResources().getColor(R.color.washed_out_orange);
        }

        // update background colors of buttons, separator
        loadLibraryBtn.setBackgroundColor(buttonBackgroundColor);
        takePhotoBtn.setBackgroundColor(buttonBackgroundColor);
        // These two image views serve as the separators whose color follows the category.
        parentView.findViewById(R.id.imageView1).setBackgroundColor(separatorBackgroundColor);
        parentView.findViewById(R.id.imageView2).setBackgroundColor(separatorBackgroundColor);
    }





    /**
     * Open a camera view
     */
    private void openCamera(){
        Intent imageCaptureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in milliseconds with no extension, and the folder is
        // created if it does not exist.
        String fileName = Long.toString(Calendar.getInstance().getTime().getTime());
        File photoDirectory = new File(Environment.getExternalStorageDirectory() + "/tempspotphotos");
        photoDirectory.mkdirs();
        File photo = new File(photoDirectory, fileName);
        this.imageUri = Uri.fromFile(photo);

        // With EXTRA_OUTPUT the camera app writes the full image to this file and may return no
        // data in the intent, which is why the result branch reads imageUri instead.
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(imageCaptureIntent, TAKE_PICTURE);
    }


    /**
     * open photo library controller
     */
    private void openPhotoLibrary(){
        Intent photoLibraryIntent = new Intent();
        photoLibraryIntent.setType("image/*");
        photoLibraryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(photoLibraryIntent, CHOOSE_PICTURE);
    }


    /**
     * Listener when take photo or choose photo back from another controllers
     * @param requestCode
     * @param resultCode
     * @param imageReturnedIntent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Turns the stored file URI back into a File through java.net.URI.
                        File imageFile = new File(new URI(imageUri.toString()));
                        // The copy must happen before scaling, because scaleImageAndReturnURI
                        // overwrites this same file.
                        copy(imageFile.getAbsolutePath());

                        Bitmap originalImage = SpotDiggerFunctions.decodeSampledBitmapFromPath(imageFile.getAbsolutePath(), SpotDiggerApplication.SPOT_IMAGE_MAX_SIZE);
                        // This path never reads EXIF orientation, so camera images are never
                        // rotated.
                        int rotate = 0;
                        Uri scaledImageUri = scaleImageAndReturnURI(originalImage, imageFile, rotate);
                        originalImage.recycle();
                        // A null result means scaling or writing failed; nothing is delivered, and
                        // the error was only printed inside scaleImageAndReturnURI.
                        if (scaledImageUri != null) {
                            this.spotImageUri = scaledImageUri;
                            this.imageDidSelect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SpotDiggerApplication.showErrorToast(getActivity(), "Failed to load image", 3000);
                    }
                }
                break;
            case CHOOSE_PICTURE:
                if (resultCode == Activity.RESULT_OK){
                    try {
                        Uri selectedImage = imageReturnedIntent.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // Reads the DATA column to get a filesystem path, because the bitmap
                        // decoder and ExifInterface below take a path, not a content URI.
                        Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        String filePath;
                        try {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        } finally {
                            // Closed in finally so the cursor is released even if reading the
                            // column throws.
                            cursor.close();
                        }

                        Bitmap selectedBitmap = SpotDiggerFunctions.decodeSampledBitmapFromPath(filePath, SpotDiggerApplication.SPOT_IMAGE_MAX_SIZE);

                        ExifInterface exif = new ExifInterface(filePath);
                        // For example, an EXIF tag of ORIENTATION_ROTATE_90 yields 90, and the
                        // scaled copy is turned 90 degrees.
                        int rotate = getImageRotate(exif);

                        String fileName = Long.toString(Calendar.getInstance().getTime().getTime());
                        File photoDirectory = new File(Environment.getExternalStorageDirectory() + "/tempspotphotos");
                        photoDirectory.mkdirs();
                        File photo = new File(photoDirectory, fileName);
                        // Writes to a new temp file, so the picked original is left unchanged.
                        Uri scaledImageUri =  scaleImageAndReturnURI(selectedBitmap, photo, rotate);
                        selectedBitmap.recycle();
                        if (scaledImageUri != null){
                            this.spotImageUri = scaledImageUri;
                            this.imageDidSelect();
                        }
                    }catch(Exception e) {
                        // Any failure on this path, including a null cursor or a missing path,
                        // shows this toast through the static main activity instead of
                        // getActivity.
                        SpotDiggerApplication.showErrorToast(MainActivity.mainActivity, "Failed to load image", 3000);
                    }
                }
        }
    }


    /**
     * Maps the EXIF orientation to a clockwise angle of 90, 180 or 270. Any other value, including
     * normal, a mirrored orientation or a missing tag (which defaults to normal), gives 0.
     */
    private int getImageRotate(ExifInterface exif){
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;
        switch(orientation){

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }

        return rotate;


    }


    private Uri scaleImageAndReturnURI(Bitmap originalImage, File imageFile, int rotate){
        try {
            int savedFileWidth = SpotDiggerApplication.SPOT_IMAGE_MAX_SIZE;
            // resize image so that its longer side is 800
            Bitmap resizedBitmap;
            // The longer side becomes SPOT_IMAGE_MAX_SIZE and the other side is scaled with
            // integer division. For example, a max of 800 and a 3000x2000 image give 800 x 533,
            // and square images go to the else branch as 800 x 800. Smaller images are enlarged
            // the same way.
            if (originalImage.getWidth() > originalImage.getHeight()){
                resizedBitmap = Bitmap.createScaledBitmap(originalImage, savedFileWidth, savedFileWidth * originalImage.getHeight()/originalImage.getWidth(), true);
            }else{
                resizedBitmap = Bitmap.createScaledBitmap(originalImage, savedFileWidth * originalImage.getWidth()/originalImage.getHeight(), savedFileWidth, true);
            }

            // Rotation is done after scaling, so only the smaller bitmap is transformed. A
            // rotation of 90 or 270 swaps its width and height.
            if (rotate != 0) {
                Matrix mtx = new Matrix();
                mtx.postRotate(rotate);
                resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), mtx, true);
            }

            // Overwrites the target file: the camera's own file on that path, a fresh temp file on
            // the gallery path.
            FileOutputStream fileOutput = new FileOutputStream(imageFile);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutput);
            try {
                // The JPEG quality comes from the application's shared setting.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, SpotDiggerApplication.JPEG_QUALITY, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the file even if compress or flush throws.
                bos.close();
            }

            Uri loadedImageUri = Uri.fromFile(imageFile);
            resizedBitmap.recycle();
            return loadedImageUri;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * This function called when user select an image
     */
    private void imageDidSelect(){
        // pass user selected image to listener function
        if (this.listener != null){
            // The listener gets each selected URI, and the list is touched only when no listener
            // is set. If neither is set, the image is dropped.
            this.listener.onImageSourceDidSelect(this.spotImageUri);
        }else if (this.spotImageUriList != null){
            // just add spot image uri to self list
            this.spotImageUriList.add(this.spotImageUri);
        }

    }



    // copies the taken photo into the SpotDigger folder and registers it in the gallery
    private void copy(String srcPath){
        FileInputStream in;
        try {
            in = new FileInputStream(srcPath);
            // Unlike the temp files, this copy gets a .jpg extension so it appears as a normal
            // photo.
            String fileName = String.format("%s.jpg", Long.toString(Calendar.getInstance().getTime().getTime()));
            File f;
            FileOutputStream out;

            f = new File(Environment.getExternalStorageDirectory() + "/SpotDigger");
            f.mkdirs();

            f = new File(f, fileName);
            out = new FileOutputStream(f);
            byte[] buf = new byte[1024];
            int len;
            // Copies 1024 bytes at a time until read returns -1 at the end of the file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Registers the copy with MediaStore; the length recorded there is read after all
            // bytes are written.
            saveMediaEntry(f.getAbsolutePath(), fileName);

            in.close();
            out.close();



        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds a MediaStore images row for the copied file, taking orientation and location from its
     * EXIF data.
     */
    private void saveMediaEntry(String imagePath,String title){
        try {
            ExifInterface exif = new ExifInterface(imagePath);

            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.TITLE, title);
            v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "SpotDigger Image");
            v.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Taken by SpotDigger");

            long currentDate = Calendar.getInstance().getTime().getTime();
            // Date taken is in milliseconds, date added and modified in seconds.
            v.put(MediaStore.Images.ImageColumns.DATE_ADDED, currentDate / 1000);
            v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentDate);
            v.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, currentDate / 1000);
            v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

            v.put(MediaStore.Images.ImageColumns.ORIENTATION, getImageRotate(exif));
            File f = new File(imagePath);
            File parent = f.getParentFile();
            String path = parent.toString().toLowerCase();
            String name = parent.getName().toLowerCase();
            // The bucket ID is the hash of the lowercased parent folder path, so every copy in the
            // SpotDigger folder shares one bucket.
            v.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
            v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
            v.put(MediaStore.Images.ImageColumns.SIZE, f.length());
            float[] latlon = new float[2];
            // Latitude and longitude are stored only when the EXIF data has a GPS position.
            boolean hasLatLon = exif.getLatLong(latlon);
            if (hasLatLon) {
                v.put(MediaStore.Images.ImageColumns.LATITUDE, latlon[0]);
                v.put(MediaStore.Images.ImageColumns.LONGITUDE, latlon[1]);
            }
            // DATA ties the new row to the copied file on external storage.
            v.put(MediaStore.Images.ImageColumns.DATA, imagePath);


            ContentResolver c = getActivity().getContentResolver();
            // Inserts into the external images collection; any failure is only printed.
            c.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
