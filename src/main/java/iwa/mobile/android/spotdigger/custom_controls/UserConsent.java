package iwa.mobile.android.spotdigger.custom_controls;

/**
 * Placeholder for the user consent step. Consent is asked and stored by WelcomeActivity
 * ("userconsent_" plus the version code); MainActivity only declares a field of this type.
 */
public class UserConsent {
}
