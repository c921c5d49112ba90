/*
 * Turns a LoadingDialog into an on-screen spinner toggle, so code that shows and dismisses a
 * loading dialog drives the screen's own progress bar instead.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Loading dialog that never opens a window: showing it shows the given progress bar (the
 * screen's header spinner) and dismissing it hides the bar again.
 */
public class CustomLoadingDialog extends LoadingDialog {

	private ProgressBar progressBar;

	public CustomLoadingDialog(Context context, ProgressBar progressBar) {
		super(context);
		this.progressBar = progressBar;
	}

	@Override
	public void show() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void dismiss() {
		// INVISIBLE keeps the bar's space in the layout, so the header does not shift when loading
		// ends.
		progressBar.setVisibility(View.INVISIBLE);
	}
}
