/*
 * Robolectric tests that drive MainActivity, SettingsActivity, WelcomeActivity and FeedActivity
 * through sport choice, distance units and social sign-in. They mostly click views and read back
 * started intents and default preferences. Helpers from AppTest set up the state: an accepted
 * agreement, a signed-in main screen and stored spots. Logging in and out finish on other threads,
 * so the sign-in tests pass waitFor a condition rather than relying on a fixed order of callbacks.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialog;
import iwa.mobile.android.spotdigger.custom_controls.TwitterLoginDialog;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotInformationArrayAdapter;
import iwa.mobile.android.spotdigger.twitter.TwitterLoginButton;
import iwa.mobile.android.spotdigger.twitter.TwitterUtility;

/** Jobs 2-5: pick a sport, settings, Facebook and Twitter sign-in. */
public class AccountJobsTest extends AppTest {

	@Test
	public void pickingASportOpensItsFeedAndARememberedChoiceOpensItAtStart() {
		acceptAgreement();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.btnSnow).performClick();
		Intent feed = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
		// Snow is passed as sportcategory 1, and skate, below, as 0.
		assertEquals(1, feed.getIntExtra("sportcategory", -1));
		assertEquals(SportCategory.SPOT_SNOW, SpotDiggerApplication.currentCategory);
		assertEquals("", mode());
		assertNull("an unticked choice is not remembered", shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());

		((CheckBox) main.findViewById(R.id.checkBox1)).setChecked(true);
		// With checkBox1 ticked the pick is remembered, so chosen_mode becomes "skate".
		main.findViewById(R.id.btnSkate).performClick();
		feed = shadowOf(main).getNextStartedActivity();
		assertEquals(0, feed.getIntExtra("sportcategory", -1));
		assertEquals(SportCategory.SPOT_SKATE, SpotDiggerApplication.currentCategory);
		assertEquals("skate", mode());

		// The static category is set to snow on purpose: the remembered skate choice must override
		// it when MainActivity starts again, which also resets the static category to skate.
		SpotDiggerApplication.currentCategory = SportCategory.SPOT_SNOW;
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		feed = shadowOf(again).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals(0, feed.getIntExtra("sportcategory", -1));
		assertEquals(SportCategory.SPOT_SKATE, SpotDiggerApplication.currentCategory);
	}

	@Test
	public void theUnitChosenInSettingsIsTheUnitOfTheDistanceLabels() {
		MainActivity main = signIn();
		// The spot sits 16.0934 / 111.195 degrees of latitude north of 60.1699, 24.9384. At
		// 111.195 km to a degree that is about 16.09 km, or 10 miles, which the label shows as
		// 16.1 km.
		Spot spot = createSpot(new SkateStreet(), "Rail", 60.1699 + 16.0934 / 111.195, 24.9384);
		assertEquals("16.1 km", distanceLabel(main, spot));

		// The settings menu item must be handled and must start SettingsActivity, whose intent is
		// then replayed to build that activity.
		assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		@SuppressWarnings("deprecation")
		ListPreference unit = (ListPreference) settings.findPreference("distanceOptions");
		assertEquals("km", unit.getValue());
		// A click on item 0 of the preference screen taps its first preference, the unit list, and
		// opens its choice dialog.
		settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choices).clickOnItem(1);
		// ListPreference closes the list from a runnable posted on the dialog's view, which does not run here.
		choices.dismiss();
		idle();

		// Picking entry 1 writes "mile" under distanceOptions in the default preferences, and the
		// same spot is now labelled 10 miles.
		assertEquals("mile", PreferenceManager.getDefaultSharedPreferences(app()).getString("distanceOptions", null));
		assertEquals("10 miles", distanceLabel(main, spot));
	}

	@Test
	public void milesPickedOnTheWelcomeScreenShowOnTheDistanceLabels() {
		signIn();
		Spot spot = createSpot(new SkateStreet(), "Rail", 60.1699 + 16.0934 / 111.195, 24.9384);
		// Clearing all default preferences makes the next MainActivity send the user to
		// WelcomeActivity for a result, built here from that same intent.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcomeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		((CheckBox) welcome.findViewById(R.id.grant_permission)).setChecked(true);
		// On the first page consent is ticked before Next; on the second page miles is picked
		// before Next again, and the labels follow with no settings visit.
		welcome.findViewById(R.id.btnNext).performClick();
		((RadioButton) welcome.findViewById(R.id.miles)).setChecked(true);
		welcome.findViewById(R.id.btnNext).performClick();
		assertEquals("10 miles", distanceLabel(main, spot));
	}

	@Test
	public void facebookButtonSignsInAndOutAndTheLoginDialogCarriesTheActionOn() {
		MainActivity main = signIn();
		final TextView button = (TextView) main.findViewById(R.id.imgFBLogin);
		// signIn leaves Facebook signed in, so the button offers Logout and a user id is stored.
		assertEquals("Logout", button.getText().toString());
		assertTrue(FBUtility.getFacebookUserID(app()).length() > 0);
		button.performClick();
		// Logout finishes on another thread, so the test waits until the backend token is empty
		// and the button shows a "Log in" label; the Facebook session is invalid afterwards too.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FBUtility.getFacebookAuthToken(app()).isEmpty() && button.getText().toString().startsWith("Log in");
			}
		});
		assertFalse(FBUtility.initFacebookIfNecessary(app()).facebook.isSessionValid());

		Intent feedIntent = new Intent(app(), FeedActivity.class).putExtra("sportcategory", 0);
		final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, feedIntent).setup().get();
		// Adding a spot while signed out opens the FacebookLoginDialog instead of the create
		// screen, and declining it starts nothing.
		feed.findViewById(R.id.btnAddSpot).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FacebookLoginDialog && dialog.isShowing());
		dialog.findViewById(R.id.btnNoThank).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(feed).getNextStartedActivity());

		feed.findViewById(R.id.btnAddSpot).performClick();
		idle();
		dialog = ShadowDialog.getLatestDialog();
		// Logging in through the dialog's button completes off the main thread; the wait ends once
		// the feed has started an activity, which must be CreateSpotActivity.
		dialog.findViewById(R.id.btnFBLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(feed).peekNextStartedActivity() != null;
			}
		});
		assertEquals(CreateSpotActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
		assertFalse(dialog.isShowing());
		assertTrue(FBUtility.getFacebookAuthToken(app()).length() > 0);
	}

	@Test
	public void twitterButtonSignsInThroughOAuthKeepsTheSessionAcrossARestartAndSignsOut() throws Exception {
		TwitterUtility.clearAllData();
		acceptAgreement();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TwitterLoginButton button = new TwitterLoginButton(main);
		button.init(main, new Handler(Looper.getMainLooper()));
		button.performClick();
		idle();
		final TwitterLoginDialog dialog = (TwitterLoginDialog) ShadowDialog.getLatestDialog();
		final WebView web = (WebView) dialog.findViewById(R.id.twitterLoginWebview);
		// The dialog's WebView loads the login page asynchronously, so the test waits until it
		// reports a URL.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		// Redirects are not followed, so the 302's Location header can be handed to the
		// WebViewClient's onPageStarted as if the WebView had been sent there.
		HttpURLConnection authenticate = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		authenticate.setInstanceFollowRedirects(false);
		assertEquals(302, authenticate.getResponseCode());
		shadowOf(web).getWebViewClient().onPageStarted(web, authenticate.getHeaderField("Location"), null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TwitterUtility.getTwitterAuthToken(app()).length() > 0;
			}
		});
		assertFalse(dialog.isShowing());
		assertTrue(TwitterUtility.getTwitterUserID(app()).length() > 0);

		TwitterUtility.clearAllData();
		// After clearAllData the next initTwitterIfNecessary still finds an access token, because
		// the saved session is read back as after a restart.
		assertNotNull("the saved session is restored", TwitterUtility.initTwitterIfNecessary(app()).twitterAccessToken);
		TwitterLoginButton restarted = new TwitterLoginButton(main);
		restarted.init(main, new Handler(Looper.getMainLooper()));
		// A click on a button built over the restored session logs out: the backend token becomes
		// empty and the access token null.
		restarted.performClick();
		idle();
		assertEquals("", TwitterUtility.getTwitterAuthToken(app()));
		assertNull(TwitterUtility.initTwitterIfNecessary(app()).twitterAccessToken);
		TwitterUtility.clearAllData();
		// The logout also removed the saved session, so even a fresh restore finds no access
		// token.
		assertNull("the saved session is cleared", TwitterUtility.initTwitterIfNecessary(app()).twitterAccessToken);
	}

	private static String mode() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("chosen_mode", null);
	}

	/** The distance label of the spot's row in the spot list, the spot read back for the device fix. */
	private static String distanceLabel(Context context, Spot created) {
		ArrayList<Spot> spots = new ArrayList<Spot>();
		// The spot is fetched again by id, so the label is computed from the stored record rather
		// than from the object the test built.
		spots.add(new SpotDiggerRequest(app()).getSpotByID(created.getSpotID()));
		SpotInformationArrayAdapter adapter = new SpotInformationArrayAdapter(context, spots);
		// Row 1 is read as the spot's row, and a ListView is given as parent for building it; only
		// the distance text is returned.
		return ((TextView) adapter.getView(1, null, new ListView(context)).findViewById(R.id.spotDistanceLabel)).getText().toString();
	}
}
