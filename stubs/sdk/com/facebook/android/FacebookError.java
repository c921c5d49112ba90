// Stand-in for the old Facebook SDK's FacebookError (that SDK is not served): an error the
// Facebook service answered with.
package com.facebook.android;

/**
 * Carries only a message, without the SDK's error type and code.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
