/*
 * Callbacks for spot actions: edit, delete, report, comment, like and map, none taking arguments.
 */
package iwa.mobile.android.spotdigger.custom_controls;

public interface SpotInformationEditSectionListener {
    void onEditSpotPressed();
    void onDeleteSpotPressed();
    void onReportSpotPressed();
    void onCommentPressed();
    void onLikePressed();
    void onMapPressed();
}
