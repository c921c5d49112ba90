// Stand-in for the old Facebook SDK's AsyncFacebookRunner (that SDK is not served): the app only
// builds one around its Facebook client.
package com.facebook.android;

/**
 * Only holds the client: none of the SDK's asynchronous request methods exist here.
 */
public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}
}
