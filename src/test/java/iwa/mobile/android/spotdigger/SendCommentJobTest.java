/*
 * Drives SendCommentActivity against the backend for a spot and for its first photo, sending two
 * comments to each. It checks that every screen lists only the comments already on its own target,
 * and that both lists are stored in sending order. The helper send sets the application fields the
 * screen reads, builds the screen through its whole start-up, records the listed rows, then types,
 * sends and waits for the screen to close before the next call.
 */
package iwa.mobile.android.spotdigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.models.SkateStreet;
import iwa.mobile.android.spotdigger.models.Spot;

public class SendCommentJobTest extends AppTest {

	@Test
	public void commentsOnASpotAndOnItsPhotoEachScreenListingItsOwnEarlierComments() throws Exception {
		signIn();
		// The spot gets one photo so that send can take photo 0 from the spot's photo JSON. The
		// expected rows carry the creator's name because the same sign-in writes every comment.
		String id = createSpot(new SkateStreet(), "Harbour Ledge", 60.1702, 24.9390).getSpotID();
		Spot spot = new SpotDiggerRequest(app()).getSpotByID(id);
		assertTrue(new SpotDiggerRequest(app()).uploadSpotPhotosByObject(spot,
				new ArrayList<Bitmap>(Arrays.asList(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)))));
		String user = spot.getCreatedBy();

		// Each call returns the rows listed before it sent, so the first call on each target sees
		// nothing and the second sees the first comment as name, space, text. After "Smooth ledge"
		// on the spot, the spot's screen lists "<creator> Smooth ledge", while the photo's screen
		// lists only "Sharp shot".
		assertEquals(Arrays.asList(), send(id, false, "Smooth ledge"));
		assertEquals("the photo lists its own comments, not the spot's", Arrays.asList(), send(id, true, "Sharp shot"));
		assertEquals(Arrays.asList(user + " Smooth ledge"), send(id, false, "Mind the crack"));
		assertEquals(Arrays.asList(user + " Sharp shot"), send(id, true, "Nice light ☀"));

		spot = new SpotDiggerRequest(app()).getSpotByID(id);
		// Read back fresh, the spot's comments and photo 0's comments each hold exactly their own
		// two texts, oldest first; the sun sign checks that non-ASCII text survives the round
		// trip.
		assertEquals("[Smooth ledge, Mind the crack]", texts(new JSONArray(spot.getComments())));
		assertEquals("[Sharp shot, Nice light ☀]", texts(spot.getPhotosJSON().getJSONObject(0).getJSONArray("comments")));
	}

	/**
	 * Starts the screen as the app does, for the spot or for its first photo, sends the text and
	 * waits until the screen closes; returns the earlier comments it listed.
	 */
	private static List<String> send(String spotId, boolean photo, String text) throws JSONException {
		// The spot is read again on every call, so the list on screen includes what the previous
		// call sent. The statics are set before the activity is built because it takes its spot
		// and photo from them.
		SpotDiggerApplication.showSpot = new SpotDiggerRequest(app()).getSpotByID(spotId);
		Intent intent = new Intent(app(), SendCommentActivity.class);
		if (photo) {
			SpotDiggerApplication.showImage = SpotDiggerApplication.showSpot.getPhotosJSON().getJSONObject(0);
			intent.putExtra("FOR_IMAGE_FROM_IMAGE", true).putExtra("IMAGE_ID", SpotDiggerApplication.showImage.getString("id"));
		} else {
			intent.putExtra("FOR_SPOT_FROM_APP", true);
		}
		// setup() runs the start-up through resume, so the comment rows are already in
		// commentsHolder when they are read below.
		final SendCommentActivity screen = Robolectric.buildActivity(SendCommentActivity.class, intent).setup().get();
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.commentsHolder);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			listed.add(((TextView) rows.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
		}
		// The view with this id at screen level is expected to be hidden before sending and shown
		// once Send is pressed, while the request runs.
		View loading = screen.findViewById(R.id.textView1);
		assertEquals(View.GONE, loading.getVisibility());
		((EditText) screen.findViewById(R.id.editText1)).setText(text);
		screen.findViewById(R.id.sendButton).performClick();
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The screen finishes once the send is done; without this wait the next call could read
		// the spot back before the comment is stored.
		waitFor(() -> screen.isFinishing());
		return listed;
	}

	/**
	 * Joins each comment's text in order through List.toString, giving e.g. "[Smooth ledge, Mind
	 * the crack]", so the comparison also checks order.
	 */
	private static String texts(JSONArray comments) throws JSONException {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < comments.length(); i++) {
			texts.add(comments.getJSONObject(i).getString("text"));
		}
		return texts.toString();
	}
}
