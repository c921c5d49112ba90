/*
 * Wraps Geocoder.getFromLocationName in AsyncTask phases. The dialog goes up in onPreExecute, the
 * blocking lookup and the conversion to Georesult happen in doInBackground, and onPostExecute
 * takes the dialog down before calling the listener once. Each Address keeps only its coordinates
 * and its first address line.
 */
package iwa.mobile.android.spotdigger.apis;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.models.Georesult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up places by name with Android's Geocoder off the UI thread and hands up to maxResults of
 * them to the listener on the UI thread, an empty list when nothing is found or the lookup fails.
 * The dialog, if any, shows meanwhile.
 */
public class SpotDiggerAsyncGeoCoder extends AsyncTask<Void, Void, List<Georesult>> {

    private Activity activity;
    private String query;
    private int maxResults;
    private SpotDiggerAsyncGeoCoderListener listener;
    private LoadingDialog dialog;

    public SpotDiggerAsyncGeoCoder(Activity activity, String query, int maxResults, SpotDiggerAsyncGeoCoderListener listener, LoadingDialog dialog) {
        this.activity = activity;
        this.query = query;
        this.maxResults = maxResults;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected List<Georesult> doInBackground(Void... params) {
        List<Georesult> results = new ArrayList<Georesult>();
        try {
            // A blocking network lookup, hence the worker thread; the device's default locale sets
            // the language of the returned addresses.
            List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocationName(query, maxResults);
            if (addresses != null) {
                for (Address address : addresses) {
                    Georesult result = new Georesult();
                    result.lat = address.getLatitude();
                    result.lon = address.getLongitude();
                    // getAddressLine returns null for an address with no lines, so addressLine may
                    // be null.
                    result.addressLine = address.getAddressLine(0);
                    results.add(result);
                }
            }
        } catch (IOException e) {
            // The list stays empty, so the listener cannot tell a failed lookup from a search with
            // no matches.
            e.printStackTrace();
        }
        return results;
    }

    @Override
    protected void onPostExecute(List<Georesult> results) {
        if (dialog != null) {
            dialog.dismiss();
        }
        listener.onLocationSearchFinished(results);
    }
}
