/*
 * Robolectric test that builds ActivityPlayer through setup and checks its whole flow. It checks
 * that one list row appears for each configured call sign. A tap on the second row must start
 * PlayerService with that station's stream URL and the polling settings. A result broadcast must
 * show an alert with the message, and its button must close it.
 */
package com.valnelio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayerTest {

	@Test
	public void listsStationsPlaysTappedOneAndAlertsServiceResult() {
		ActivityPlayer activity = Robolectric.buildActivity(ActivityPlayer.class).setup().get();
		// setContentView puts the ListView as the single child of the content frame.
		ListView stationList = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric does not lay out lists by itself; populateItems creates the row views so
		// getChildAt below returns them.
		shadowOf(stationList).populateItems();

		String[] callSigns = activity.getResources().getStringArray(R.array.config_stationCallSigns);
		assertEquals(callSigns.length, stationList.getChildCount());
		for(int i=0; i<callSigns.length; i++) {
			View row = stationList.getChildAt(i);
			// Each row is expected to be a TextView carrying the call sign, with this id.
			assertEquals(R.id.station_list_callsign, row.getId());
			assertEquals(callSigns[i], ((TextView) row).getText().toString());
		}

		// Position 1 needs at least two configured stations; the activity reads both arrays at
		// that index.
		stationList.performItemClick(stationList.getChildAt(1), 1, 0);
		assertEquals(callSigns[1], ActivityPlayer.config_myCallSign);
		// stopService in the click handler is not a started service, so the next started one is
		// the intent built afterwards.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		assertEquals(activity.getResources().getStringArray(R.array.config_stationStreamUrls)[1], started.getStringExtra("streamSrc"));
		assertEquals("live", started.getStringExtra("streamType"));
		assertEquals(activity.getString(R.string.config_statusPollingUrl), started.getStringExtra("config_statusPollingUrl"));
		assertEquals(activity.getString(R.string.config_statusPollingInterval), started.getStringExtra("config_statusPollingInterval"));

		activity.sendBroadcast(new Intent(PlayerService.PLAYERSERVICE_RESULT).putExtra("PLAYERSERVICE_MESSAGE", "No stream"));
		// The broadcast is delivered through the main looper, so it must be idled before the
		// receiver shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No stream", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_button).performClick();
		// The alert was opened with shouldFinish false, so only the dialog closes and the activity
		// stays.
		assertFalse(dialog.isShowing());
	}
}
