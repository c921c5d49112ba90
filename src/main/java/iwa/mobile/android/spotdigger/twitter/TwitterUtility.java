/*
 * Keeps one lazily built, process-wide Twitter client together with its token, plus readers for
 * the backend's Twitter auth token and user id in their own preferences file.
 */
package iwa.mobile.android.spotdigger.twitter;

import android.content.Context;

import iwa.mobile.android.spotdigger.R;

import twitter4j.TwitterFactory;

public class TwitterUtility {
	public static final String TWITTER_AUTH_SESSION = "twitter_authtoken_session";
	public static final String TWITTER_AUTH_TOKEN = "twitter_auth_token";
	public static final String TWITTER_USER_ID = "twitter_user_id";
	
	private static TwitterData twitterData;

	/**
	 * Synchronized so concurrent first calls build a single instance; the first call sets the
	 * consumer key and reuses any saved access token, while later calls ignore the context.
	 */
	public static synchronized TwitterData initTwitterIfNecessary(Context context) {
		if (twitterData == null) {
			twitterData = new TwitterData();
			twitterData.twitter = new TwitterFactory().getInstance();
			twitterData.twitter.setOAuthConsumer(context.getResources().getString(R.string.twitter_consumer_key), 
					context.getResources().getString(R.string.twitter_consumer_secret));
			twitterData.applicationContext = context.getApplicationContext();
			twitterData.twitterAccessToken = TwitterSessionStore.restore(context);
			if(twitterData.twitterAccessToken != null)
				twitterData.twitter.setOAuthAccessToken(twitterData.twitterAccessToken);
		}

		return twitterData;
	}
	
	/**
	 * Returns an empty string when no backend token is stored, for example before login or after
	 * logout.
	 */
	public static String getTwitterAuthToken(Context context){
		 return context
			.getSharedPreferences(TWITTER_AUTH_SESSION, Context.MODE_PRIVATE)
			.getString(TWITTER_AUTH_TOKEN, "");
	}

	public static String getTwitterUserID(Context context){
		 return context
			.getSharedPreferences(TWITTER_AUTH_SESSION, Context.MODE_PRIVATE)
			.getString(TWITTER_USER_ID, "");
	}
	
	/**
	 * Drops the shared instance so the next initTwitterIfNecessary builds a new client from
	 * whatever token is saved at that time.
	 */
	public static void clearAllData(){
		twitterData = null;
	}
}
