/*
 * Callback a fragment implements to be told when back navigation leaves it.
 */
package iwa.mobile.android.spotdigger.custom_controls;

public interface INavigateFragment 
{
    void onNavigateBack();
}
