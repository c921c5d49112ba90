package iwa.mobile.android.spotdigger.facebook;

/**
 * Outcomes of a Graph request, including refusal of the confirmation dialog.
 */
public enum FBGraphResult {
	Succeed,
	Failed,
	PublishPermissionRequired,
	AuthenticationNeeded,
	UserCancel
}
