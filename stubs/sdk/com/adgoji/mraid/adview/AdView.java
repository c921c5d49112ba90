// Stand-in for the ad SDK's AdView (that SDK is not served): the view type the download
// listener is told about.
package com.adgoji.mraid.adview;

import android.content.Context;

/**
 * Only passes a Context on to AdViewCore.
 */
public class AdView extends AdViewCore {

	public AdView(Context context) {
		super(context);
	}
}
