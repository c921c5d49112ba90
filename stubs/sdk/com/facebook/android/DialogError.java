// Stand-in for the old Facebook SDK's DialogError (that SDK is not served): a failure of the
// sign-in dialog itself.
package com.facebook.android;

/**
 * Keeps only the message, without the SDK's error code and failing URL.
 */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
