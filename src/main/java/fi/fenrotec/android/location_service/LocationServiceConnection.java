/*
 * Declares an empty public class with no fields or methods.
 */
package fi.fenrotec.android.location_service;

public class LocationServiceConnection {


}
