/*
 * Plain holder for the Twitter client, its access token and the application context, kept as one
 * shared instance by TwitterUtility.
 */
package iwa.mobile.android.spotdigger.twitter;

import android.content.Context;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

public class TwitterData {
	public Twitter twitter;
	public AccessToken twitterAccessToken;
	
	public Context applicationContext;
}
