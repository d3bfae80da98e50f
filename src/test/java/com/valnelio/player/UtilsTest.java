/*
 * Robolectric tests for the Utils helpers. castVote is run against a local server whose reply
 * echoes the query, and must return the server's message and set ActivityPlayer.voteWasCast from
 * the reply's error flag. A stopped server must give a fixed error text. changeDateFormat must
 * turn the server's timestamp into a display date or return null when it cannot be parsed.
 * storeImage must write a bitmap that decodes back at the same size. showAlert must show a dialog
 * that cannot be cancelled, coloured with the app's base colour, that closes or finishes the
 * activity on OK.
 */
package com.valnelio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void castVoteReturnsTheServersMessageAndRecordsTheVote() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The reply's message is "Vote for" plus the query, and its error element is true only for
		// the query "late".
		server.createContext("/vote", exchange -> PlayerServiceTest.respond(exchange,
			"<vote><message>Vote for " + exchange.getRequestURI().getQuery() + "</message><error>" + exchange.getRequestURI().getQuery().equals("late") + "</error></vote>"));
		server.start();
		String voteUrl = "http://localhost:" + server.getAddress().getPort() + "/vote?";
		assertEquals("Vote for song", Utils.castVote(context, voteUrl + "song"));
		assertTrue(ActivityPlayer.voteWasCast);
		assertEquals("Vote for late", Utils.castVote(context, voteUrl + "late"));
		// An error reply returns the server's message but clears the vote flag.
		assertFalse(ActivityPlayer.voteWasCast);

		// Set to true first so the next assertion shows that a failed request clears it.
		ActivityPlayer.voteWasCast = true;
		server.stop(0);
		// With the server stopped the request fails, and castVote returns the fixed rating error
		// text instead of a message.
		assertEquals(context.getString(R.string.text_rating_error), Utils.castVote(context, voteUrl + "song"));
		assertFalse(ActivityPlayer.voteWasCast);
	}

	@Test
	public void changeDateFormatRewritesTheServersDates() {
		// A US default locale makes the month name and AM/PM marker English.
		Locale.setDefault(Locale.US);
		// The value "2020-01-05 14:30:00" is expected to become month abbreviation, zero-padded
		// day, year, two spaces, then a 12-hour time: "Jan 05, 2020  02:30 PM".
		assertEquals("Jan 05, 2020  02:30 PM", Utils.changeDateFormat("2020-01-05 14:30:00"));
		// A date in another layout cannot be parsed and gives null.
		assertNull(Utils.changeDateFormat("05/01/2020"));
	}

	@Test
	public void storeImageWritesAPng() {
		File file = new File(context.getCacheDir(), "cover.png");
		Utils.storeImage(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), file);
		Bitmap stored = BitmapFactory.decodeFile(file.getPath());
		assertEquals(20, stored.getWidth());
		assertEquals(10, stored.getHeight());
		// The test only expects this call with a null file to return without throwing.
		Utils.storeImage(stored, null);
	}

	@Test
	public void showAlertIsColouredAndClosesOrFinishesOnOk() {
		// The resource holds the colour without the leading #, so it is added before parsing.
		int baseColor = Color.parseColor("#" + context.getString(R.string.app_base_color));
		// Runs once with each shouldFinish value against a fresh activity.
		for(boolean shouldFinish : new boolean[] {false, true}) {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			Utils.showAlert(activity, "Stream offline", shouldFinish);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertFalse(shadowOf(dialog).isCancelable());
			TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
			assertEquals(context.getString(R.string.text_sorry), title.getText().toString());
			assertEquals(baseColor, title.getCurrentTextColor());
			assertEquals("Stream offline", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
			assertEquals(baseColor, ((ColorDrawable) dialog.findViewById(R.id.dialog_view).getBackground()).getColor());
			assertEquals(baseColor, ((ColorDrawable) dialog.findViewById(R.id.dialog_button).getBackground()).getColor());

			dialog.findViewById(R.id.dialog_button).performClick();
			assertFalse(dialog.isShowing());
			// Only the true pass finishes the activity; the false pass just closes the dialog.
			assertEquals(shouldFinish, activity.isFinishing());
		}
	}
}
