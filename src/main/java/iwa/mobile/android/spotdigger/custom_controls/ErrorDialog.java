/*
 * Shows a centred error toast built from the errordialog layout, with an optional coloured detail
 * line, and cancels it itself after a set time.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import iwa.mobile.android.spotdigger.R;

/**
 * Error panel (header and detail) shown as a toast, so it works with an application context and
 * needs no window of an activity. show() may be called from any thread: the panel is built and
 * shown on the main thread and closed there after the duration.
 */
public class ErrorDialog {

	private static final int DEFAULT_DURATION = 3000;

	private Context context;
	private String detailText = null;
	private int detailColor;
	private int duration = DEFAULT_DURATION;

	public ErrorDialog(Context context) {
		this.context = context;
	}

	/**
	 * A null value keeps the layout's own detail text and colour.
	 */
	public void setDetail(String value, int color) {
		detailText = value;
		detailColor = color;
	}

	/**
	 * Time in milliseconds until the panel closes. A toast stays at most about 3.5 seconds, so
	 * longer durations end there.
	 */
	public void setDuration(int milliseconds) {
		duration = milliseconds;
	}

	public void show() {
		// Inflating views and showing a toast need the main thread's looper, so all the work is
		// posted there; the same handler later runs the cancel.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			public void run() {
				View panel = LayoutInflater.from(context).inflate(R.layout.errordialog, null);
				if (detailText != null) {
					TextView detail = (TextView) panel.findViewById(R.id.errorDetail);
					detail.setText(detailText);
					detail.setTextColor(detailColor);
				}

				final Toast toast = new Toast(context);
				toast.setView(panel);
				toast.setGravity(Gravity.CENTER, 0, 0);
				// A toast knows only its short and long lengths, so the requested time picks one:
				// the default 3000 ms is over 2000 and gives LENGTH_LONG, while 1500 gives
				// LENGTH_SHORT.
				toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
				// The delayed cancel trims the toast to the requested time, so 1000 ms closes a
				// short toast after one second.
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						toast.cancel();
					}
				}, duration);
			}
		});
	}
}
