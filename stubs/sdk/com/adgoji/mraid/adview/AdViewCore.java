// Stand-in for the ad SDK's AdViewCore (that SDK is not served): a plain View whose listener
// hears how an ad download went; no ad is ever served.
package com.adgoji.mraid.adview;

import android.content.Context;
import android.view.View;

/**
 * Draws nothing and only stores the listener; begin, end and error are never called here.
 */
public class AdViewCore extends View {

	public interface OnAdDownload {
		void begin(AdView sender);

		void end(AdView sender);

		void error(AdView sender, String error);

		void noad(AdView sender);
	}

	protected OnAdDownload onAdDownload;

	public AdViewCore(Context context) {
		super(context);
	}

	public void setOnAdDownload(OnAdDownload listener) {
		onAdDownload = listener;
	}
}
