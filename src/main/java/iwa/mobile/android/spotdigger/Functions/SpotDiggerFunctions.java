/*
 * Static helpers with no shared state that turn backend data into Java values. The key checks tell
 * whether a given key is the wanted one and carries a value. The flag, list and timestamp helpers
 * fall back to fixed values instead of throwing. Images are read fully into memory by download and
 * then decoded, either whole or, through the two sampled decoders, at a reduced size that
 * getSampleSize picks after a bounds-only pass.
 */
package iwa.mobile.android.spotdigger.Functions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Static helpers the models use to read backend data: key checks, flags, lists, timestamps and
 * images.
 */
public class SpotDiggerFunctions {

    /**
     * True when key is the wanted one and the object carries a value for it, not JSON null.
     */
    public static boolean CheckForKeyAndValueInDictionary(JSONObject dictionary, String key, String wantedKey) {
        // isNull is true both for a missing key and for JSON null, so either one gives false.
        return key.equals(wantedKey) && !dictionary.isNull(key);
    }

    /**
     * True when key is the wanted one and the map carries a non-null value for it. An empty
     * value still counts.
     */
    public static boolean CheckForKeyAndValueInDictionary(HashMap<String, String> dictionary, String key, String wantedKey) {
        // A key absent from the map and a key mapped to null both give false.
        return key.equals(wantedKey) && dictionary.get(key) != null;
    }

    /**
     * A Boolean as it is; a String is true when it reads yes, true or required in any case (the
     * models write their flags as yes/no, and protection as required/no). Anything else is false.
     */
    public static boolean GetBoolValueFromResponse(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = (String) value;
            // Matching ignores case, so "YES" and "True" count, while "1" or "on" do not.
            return text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("required");
        }
        return false;
    }

    /**
     * Joins the items with "," and no space, the form the option rows split again on ",". An
     * empty list gives "".
     */
    public static String arrayToCommaSeparateString(List<String> items) {
        StringBuilder joined = new StringBuilder();
        for (String item : items) {
            // The comma goes before every item but the first, so there is no trailing separator
            // and a list of one item comes back as that item.
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(item);
        }
        return joined.toString();
    }

    public static boolean checkIfStringNotEmpty(String text) {
        // Null and "" count as empty; a string of spaces does not.
        return text != null && text.length() > 0;
    }

    /**
     * Parses the backend's UTC timestamps, such as "2024-05-01T12:30:00Z". Callers use the
     * result straight away, so text in any other form gives the current time.
     */
    public static Date getDateFromString(String text) {
        // A new format is made on each call, so the helper keeps no shared state, because
        // SimpleDateFormat instances are not thread-safe; Locale.US keeps the parsing the same
        // whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing Z is matched as a literal and not read as a zone, so the zone must be set
        // here; without this line the text would be read as device local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Downloads and decodes the image at url. Returns null when the download or decoding fails.
     */
    public static Bitmap getBitmapFromURL(String url) {
        byte[] data = download(url);
        // decodeByteArray itself returns null for bytes it cannot decode.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Like getBitmapFromURL, but decoded at the largest power-of-two reduction whose longer side
     * is still at least size pixels.
     */
    public static Bitmap decodeSampledBitmapFromURL(String url, int size) {
        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels; the second
        // pass decodes with the sample size chosen from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = getSampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The image file at path, reduced as in decodeSampledBitmapFromURL. Null when the file cannot
     * be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two passes as the URL version, so the file is read twice.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getSampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the sample size while the longer side stays at least size: a 3264x2448 photo asked
     * at 800 gets 4, i.e. 816x612.
     */
    private static int getSampleSize(BitmapFactory.Options bounds, int size) {
        int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // Trace for 3264 at 800: 3264/2=1632 ≥ 800 gives 2, 3264/4=816 ≥ 800 gives 4, 3264/8=408
        // stops. An image already below size keeps 1 and is never enlarged.
        while (longerSide / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Holds the whole body in memory before decoding, so the sampled decoders save bitmap memory
     * but not download size. Any IOException gives null, including an HTTP error status, for which
     * getInputStream throws.
     */
    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            input.close();
            return output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike.
                connection.disconnect();
            }
        }
    }
}
