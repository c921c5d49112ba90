/*
 * Tests the first start, where MainActivity starts WelcomeActivity for a result. Accepting stores
 * the EULA, the consent and the distance unit in the default shared preferences and keeps the main
 * screen open. Back refuses, stores nothing and closes the main screen.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTheWelcomeScreenAndAcceptingStoresTheChoices() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcomeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.btnNext).performClick();
		// Without the consent ticked, Next stays on the first page, so the unit choice is not yet
		// in the view tree.
		assertNull("Next needs the consent ticked", welcome.findViewById(R.id.kilometers));
		((CheckBox) welcome.findViewById(R.id.grant_permission)).setChecked(true);
		welcome.findViewById(R.id.btnNext).performClick();
		((RadioButton) welcome.findViewById(R.id.kilometers)).setChecked(true);
		welcome.findViewById(R.id.btnNext).performClick();

		assertTrue(welcome.isFinishing());
		assertEquals(WelcomeActivity.RESULT_ACCEPTED, shadowOf(welcome).getResultCode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		assertTrue(prefs.getBoolean("eula_1", false));
		assertTrue(prefs.getBoolean("userconsent_1", false));
		assertEquals("km", prefs.getString("distanceOptions", null));
		// The result is handed to the main screen by hand because the two activities were built
		// separately; with RESULT_ACCEPTED the main screen must not finish.
		shadowOf(main).receiveResult(welcomeIntent, WelcomeActivity.RESULT_ACCEPTED, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void backOnTheWelcomeScreenRefusesAndTheAppCloses() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcomeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.btnBack).performClick();

		assertEquals(WelcomeActivity.RESULT_REFUSED, shadowOf(welcome).getResultCode());
		shadowOf(main).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), null);
		// The refusal closes the main screen, and eula_1 stays unset, reading as the default
		// false.
		assertTrue(main.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("eula_1", false));
	}
}
