// Stand-in for Google Play services' ConnectionResult (the old SDK is not served): the result
// codes; the stand-in always reports SUCCESS.
package com.google.android.gms.common;

/**
 * Defines only SUCCESS, none of the other codes or methods of the real class.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
