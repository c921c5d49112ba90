/*
 * Single-method callback through which SpotDiggerAsyncGeoCoder delivers its results to the screen
 * that started the search.
 */
package iwa.mobile.android.spotdigger.apis;

import iwa.mobile.android.spotdigger.models.Georesult;

import java.util.List;

/**
 * Called on the UI thread with the places found, an empty list when there are none.
 */
public interface SpotDiggerAsyncGeoCoderListener {
    void onLocationSearchFinished(List<Georesult> searchResult);
}
