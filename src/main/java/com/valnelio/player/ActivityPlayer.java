/*
 * Shows the configured stations as a list and, when one is tapped, starts PlayerService on that
 * station's stream. A click records the call sign in a static field, stops any running service and
 * starts it again with the stream URL and status-polling settings in the intent. PlayerService
 * broadcasts results, which a receiver registered in onCreate shows as an alert that leaves the
 * activity open. onDestroy unregisters that receiver and stops the service, so playback ends with
 * the activity.
 */
package com.valnelio.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the stations and plays the tapped one through PlayerService. Connection failures that
 * the service broadcasts are shown in an alert.
 */
public class ActivityPlayer extends Activity {

	public static final String TAG = "ValnelioPlayer";
	/**
	 * Static, so it keeps the last tapped call sign beyond this activity instance; stays null
	 * until the first tap.
	 */
	public static String config_myCallSign;
	/**
	 * UtilsTest shows Utils.castVote setting this to true when a vote succeeds and to false when
	 * the server reports an error or cannot be reached.
	 */
	public static boolean voteWasCast = false;

	/**
	 * Runs on the main thread, so it can show the alert directly; passing false keeps the activity
	 * open after the alert's button is pressed.
	 */
	private BroadcastReceiver playerServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.showAlert(ActivityPlayer.this, intent.getStringExtra("PLAYERSERVICE_MESSAGE"), false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both arrays are read with the same list position, so the stream URL array needs at least
		// as many entries as the call sign array or a tap would throw.
		final String[] stationCallSigns = getResources().getStringArray(R.array.config_stationCallSigns);
		final String[] stationStreamUrls = getResources().getStringArray(R.array.config_stationStreamUrls);

		ListView stationList = new ListView(this);
		stationList.setAdapter(new TextAdapterStationList(this, new ArrayList<String>(Arrays.asList(stationCallSigns))));
		stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				config_myCallSign = stationCallSigns[position];

				// the service plays one stream in each life, so a running one is stopped first
				Intent playerIntent = new Intent(ActivityPlayer.this, PlayerService.class);
				stopService(playerIntent);
				playerIntent.putExtra("streamSrc", stationStreamUrls[position]);
				playerIntent.putExtra("streamType", "live");
				// Both polling settings go in as strings; the service decides how to parse and use
				// them.
				playerIntent.putExtra("config_statusPollingUrl", getString(R.string.config_statusPollingUrl));
				playerIntent.putExtra("config_statusPollingInterval", getString(R.string.config_statusPollingInterval));
				startService(playerIntent);
			}
		});
		setContentView(stationList);

		// Registered here and unregistered in onDestroy, so messages are shown only while this
		// activity exists.
		registerReceiver(playerServiceReceiver, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(playerServiceReceiver);
		// Stopping the service here keeps a stream from playing once the station list is gone.
		stopService(new Intent(this, PlayerService.class));
		super.onDestroy();
	}
}
