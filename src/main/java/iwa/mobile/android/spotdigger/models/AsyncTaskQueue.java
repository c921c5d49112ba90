package iwa.mobile.android.spotdigger.models;

/**
 * Meant to queue SpotInformationArrayAdapter's logo downloads. The adapter creates one and calls
 * nothing on it, so it has no members yet.
 */
public class AsyncTaskQueue {
}
