/*
 * Each method forwards one user action upward, with no arguments and no result.
 */
package iwa.mobile.android.spotdigger.apis;

/**
 * Actions the spot information screen hands back to its activity.
 */
public interface OnActionListener {
    void onLike();
    void OnReport();
    void onMap();
    void refresh();
}
