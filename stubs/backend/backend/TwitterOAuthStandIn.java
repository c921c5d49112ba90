// Stand-in for Twitter's OAuth 1.0a sign-in (not the real service, which cannot be reached here),
// served under /oauth/ by the backend replacement's server: request token, authenticate
// and access token, in OAuth's form encoding, as twitter4j 4.0.7 calls them once its
// twitter4j.oauth.*URL system properties point here (BackendServer.start sets them). It signs in one
// Twitter account and checks no signatures.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers all three OAuth steps at once: unlike Twitter, which asks the user to sign in and
 * approve, authenticate shows no page and redirects straight to the stored callback with a fresh
 * verifier, and access_token then requires that verifier.
 */
final class TwitterOAuthStandIn {
	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** The one account: like Twitter, it gets the same access token at every sign-in of the app. */
	private final String userId = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
	private final String screenName = "twitter_user";
	private final String accessToken = userId + "-" + newToken();
	private final String accessTokenSecret = newToken();

	/** Request token: {secret, oauth_callback, oauth_verifier once authenticated}. */
	private final Map<String, String[]> requestTokens = new HashMap<>();

	void reset() {
		requestTokens.clear();
	}

	/** The account's screen name for its access token (the backend names its user after it), else null. */
	String screenNameOf(String token) {
		return accessToken.equals(token) ? screenName : null;
	}

	Reply handle(Request r) throws Exception {
		if (r.match("POST", "oauth/request_token") != null) {
			// twitter4j sends oauth_callback in the form body; other clients put it in the header.
			String callback = oauthParameter(r, "oauth_callback");
			if (callback == null || callback.isEmpty())
				throw new Fail(401, "oauth_callback missing");
			String token = newToken();
			String secret = newToken();
			requestTokens.put(token, new String[] {secret, callback, null});
			return Reply.text("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
		if (r.match("GET", "oauth/authenticate") != null) {
			String token = r.param("oauth_token");
			String[] request = token == null ? null : requestTokens.get(token);
			if (request == null)
				throw new Fail(401, "unknown request token");
			request[2] = newToken();
			Reply redirect = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
			redirect.location = request[1] + (request[1].contains("?") ? "&" : "?")
					+ "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(request[2]);
			return redirect;
		}
		if (r.match("POST", "oauth/access_token") != null) {
			String token = oauthParameter(r, "oauth_token");
			String[] request = token == null ? null : requestTokens.get(token);
			if (request == null || request[2] == null || !request[2].equals(oauthParameter(r, "oauth_verifier")))
				throw new Fail(401, "unknown request token or verifier");
			requestTokens.remove(token);
			return Reply.text("oauth_token=" + accessToken + "&oauth_token_secret=" + accessTokenSecret
					+ "&user_id=" + userId + "&screen_name=" + screenName);
		}
		throw new Fail(404, "no such OAuth endpoint");
	}

	/** From the Authorization: OAuth header, else the query or form body. */
	private static String oauthParameter(Request r, String name) {
		if (r.authorization != null) {
			Matcher matcher = OAUTH_PARAMETER.matcher(r.authorization);
			while (matcher.find())
				if (matcher.group(1).equals(name))
					return BackendServer.form("v=" + matcher.group(2), StandardCharsets.UTF_8).get("v");
		}
		return r.param(name);
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
