/*
 * Runs the app's start as far as MainActivity and the one screen it starts for a result, if any,
 * then lists the shown window's texts and paints the window to a PNG. Both walks go over the decor
 * view tree depth first and skip any view that is not shown. Parents are painted before children,
 * so children end up on top.
 */
package iwa.mobile.android.spotdigger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches the app as a device would, with Robolectric as the host and the backend
 * replacement on this machine, prints the screen that shows with its visible texts and writes a
 * picture of it to target/start-screen.png. Robolectric's own drawing needs a native library that
 * not every machine has, so the picture is painted here from the laid-out views: their background
 * colours, frames and texts. Run: mvn -B -ntp test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("Backend: " + SpotDiggerApplication.Backend);
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only the first screen started for a result is followed, built with its own intent;
		// asSubclass throws if the named class is not an Activity.
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		if (next != null) {
			Intent intent = next.intent;
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		}
		idle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Showing: " + screen.getClass().getSimpleName());
		printTexts(root);
		// The picture takes the decor view's laid-out size; BufferedImage throws for a width or
		// height of 0.
		BufferedImage picture = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, root.getWidth(), root.getHeight());
		paint(root, g);
		File file = new File("target/start-screen.png");
		ImageIO.write(picture, "png", file);
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void paint(View view, Graphics2D g) {
		if (!view.isShown()) {
			return;
		}
		Rect r = new Rect();
		// The rectangle is in window coordinates, so every view is painted at its absolute place
		// without translating the Graphics.
		view.getGlobalVisibleRect(r);
		if (view.getBackground() instanceof ColorDrawable) {
			// The colour keeps the background's alpha, so a translucent background blends over
			// what its parents painted.
			g.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
			g.fillRect(r.left, r.top, r.width(), r.height());
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(r.left, r.top, r.width() - 1, r.height() - 1);
			// A child Graphics clipped to the view keeps long text inside it. The baseline is
			// min(height, 20) - 4, which gives 16 for a 48-pixel view and 8 for a 12-pixel one.
			Graphics2D inside = (Graphics2D) g.create(r.left, r.top, r.width(), r.height());
			inside.setColor(new Color(text.getCurrentTextColor(), true));
			inside.drawString(text.getText().toString(), 4, Math.min(r.height(), 20) - 4);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				paint(((ViewGroup) view).getChildAt(i), g);
			}
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out of the listing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
