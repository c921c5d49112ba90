// Stand-in for the ad SDK's MadsAdView (that SDK is not served): an ad view that sends nothing
// and serves no ad; update() tells the download listener noad.
package com.MadsAdView;

import android.content.Context;

import com.adgoji.mraid.adview.AdView;

/**
 * Ignores the secret, the zone and every setting, and the static calls do nothing.
 */
public class MadsAdView extends AdView {

	public MadsAdView(Context context, String secret, String zone) {
		super(context);
	}

	public static void init(Context context) {
	}

	public static void resume() {
	}

	public static void sleepSession() {
	}

	public void setInternalBrowser(boolean internalBrowser) {
	}

	public void setContentAlignment(boolean contentAlignment) {
	}

	public void setLocationDetection(boolean locationDetection) {
	}

	public void setMadsAdType(String adType) {
	}

	/** Asks for an ad: there is none to serve. */
	public void update() {
		if (onAdDownload != null)
			onAdDownload.noad(this);
	}
}
