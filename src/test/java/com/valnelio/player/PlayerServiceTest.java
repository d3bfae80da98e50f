/*
 * Robolectric tests that run PlayerService against a local HTTP server acting as a radio station.
 * The server offers an endless byte stream, a 404 path and a status document whose active
 * mountpoint the test can switch. Its handlers count stream requests, ended streams and status
 * polls in atomic counters, which the tests poll with waitFor. On-demand files are simulated with
 * ShadowMediaPlayer media info. The last MediaPlayer created is kept in odPlayer, and every result
 * broadcast is collected in results. Each test starts the service through start(), which destroys
 * any earlier instance, and teardown destroys the last one before stopping the server.
 */
package com.valnelio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A cached pool gives each long-running stream its own thread, so status polls and a second
	 * stream request are still served while a stream is open.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * The counters are written on server threads and read by the test thread inside waitFor, hence
	 * atomic.
	 */
	private final AtomicInteger streamRequests = new AtomicInteger();
	private final AtomicInteger streamsEnded = new AtomicInteger();
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Filled by a receiver on the main looper while the test thread reads it, so a thread-safe
	 * list is used.
	 */
	private final List<String> results = new CopyOnWriteArrayList<String>();
	/**
	 * Written by the test thread and read by the status handler on a server thread; volatile makes
	 * a change visible to the next poll.
	 */
	private volatile String status = "";
	/**
	 * Set by the create listener to the most recent MediaPlayer, so it points at the service's
	 * player after each start.
	 */
	private MediaPlayer odPlayer;
	private HttpServer server;
	private ServiceController<PlayerService> controller;

	@Before
	public void startStation() throws IOException {
		// Port 0 lets the system pick a free port; url() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(executor);
		server.createContext("/live", exchange -> {
			streamRequests.incrementAndGet();
			// A length of 0 sends a chunked body of unknown length, as a live stream has.
			exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = exchange.getResponseBody()) {
				// at most 30 s of stream, ended sooner when the player hangs up
				for(int i=0; i<600; i++) {
					out.write(new byte[1024]);
					out.flush();
					// 600 chunks of 1024 bytes at 50 ms each gives the 30 s limit; a closed
					// connection makes write fail and ends the loop early.
					Thread.sleep(50);
				}
			}
			catch (IOException | InterruptedException e) {
			}
			// Counted whether the loop ran to its end or the client hung up, so it tells that a
			// connection was closed.
			streamsEnded.incrementAndGet();
		});
		server.createContext("/missing", exchange -> {
			// -1 sends no body, so the player sees only the 404 status.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/status.xml", exchange -> {
			statusRequests.incrementAndGet();
			respond(exchange, status);
		});
		server.start();
		// the device's MediaPlayer reports a call in the wrong state to its error listener
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			odPlayer = player;
		});
		// Registered on the application context, so it receives results no matter which service
		// instance sends them.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
			}
		}, new IntentFilter(PlayerService.PLAYERSERVICE_RESULT));
	}

	@After
	public void stopStation() {
		// Destroying the service first lets it close its stream before the server goes away.
		destroy();
		server.stop(0);
		// shutdownNow interrupts stream handlers still sleeping, which ends their loops.
		executor.shutdownNow();
	}

	/**
	 * Sends xml as a complete UTF-8 response with its exact length.
	 */
	static void respond(HttpExchange exchange, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Polls every 20 ms for up to 10 s and idles the main looper each round, so broadcasts and
	 * callbacks posted to the main thread run while waiting.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while(!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private Intent intent(String streamType, String streamSrc) {
		return new Intent(context, PlayerService.class).putExtra("streamType", streamType).putExtra("streamSrc", streamSrc);
	}

	/**
	 * Destroys any running service so a test never holds two instances, then creates a new one and
	 * delivers one start command with startId 1.
	 */
	private PlayerService start(Intent intent) {
		destroy();
		controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	private void destroy() {
		if(controller != null) {
			controller.destroy();
			controller = null;
		}
	}

	/**
	 * Builds a status document listing /main and /backup, with only activeName active;
	 * mountpoints("/main") gives main active true and backup active false.
	 */
	private static String mountpoints(String activeName) {
		String xml = "<icestats>";
		for(String name : new String[] {"/main", "/backup"}) {
			xml += "<mountpoint name=\"" + name + "\"><stream><active>" + name.equals(activeName) + "</active></stream></mountpoint>";
		}
		return xml + "</icestats>";
	}

	@Test
	public void liveStreamConnectsAndPlays() throws Exception {
		start(intent("live", url("/live")));
		waitFor(() -> streamRequests.get() == 1 && PlayerService.isPlaying);

		// a second start command replaces the playing stream
		controller.withIntent(intent("live", url("/live"))).startCommand(0, 2);
		// One ended stream plus a second request shows the first connection was closed before the
		// replacement was opened.
		waitFor(() -> streamsEnded.get() == 1 && streamRequests.get() == 2);
	}

	@Test
	public void connectionFailuresAreSentToTheActivity() throws Exception {
		String cantConnect = context.getString(R.string.text_cant_connect_2);
		start(intent("live", url("/missing")));
		// The 404 path must produce a failure broadcast and leave nothing playing.
		waitFor(() -> results.size() == 1 && !PlayerService.isPlaying);

		int closedPort;
		// The socket is closed once the port is read, so connecting to that port is refused.
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		start(intent("live", "http://localhost:" + closedPort + "/live"));
		waitFor(() -> results.size() == 2 && !PlayerService.isPlaying);

		// An intent with no stream extras; the third result appears after a single idle, without
		// any network wait.
		start(new Intent(context, PlayerService.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, results.size());
		for(String result : results) {
			// Each of the three failure kinds is reported with the same message.
			assertEquals(cantConnect, result);
		}

		String unreadable = url("/unreadable.mp3");
		// Makes the shadow player's setDataSource throw for that URL, so the file cannot be
		// opened.
		ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable), new IOException("unreadable"));
		start(intent("ondemand", unreadable));
		waitFor(() -> results.size() == 4 && !PlayerService.isPlaying);
		assertEquals(cantConnect, results.get(3));

		String broken = url("/broken.mp3");
		// A 60000 ms file with no preparation delay, which raises an I/O error 1000 ms into
		// playback.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
		start(intent("ondemand", broken));
		waitFor(() -> odPlayer.isPlaying());
		// Advances the main looper clock by 1 s so the scheduled playback error fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> results.size() == 5 && !PlayerService.isPlaying);
	}

	@Test
	public void mountpointChangeRestartsTheStream() throws Exception {
		status = mountpoints("/main");
		start(intent("live", url("/live"))
			.putExtra("config_statusPollingUrl", url("/status.xml"))
			.putExtra("config_statusPollingInterval", "1"));
		// the first active mountpoint is only recorded
		waitFor(() -> streamRequests.get() == 1 && statusRequests.get() >= 2);
		assertEquals(1, streamRequests.get());

		status = mountpoints("/backup");
		// Switching the active mountpoint must close the running stream and open a new one.
		waitFor(() -> streamsEnded.get() == 1 && streamRequests.get() == 2);
	}

	@Test
	public void onDemandFilePlaysFromItsPositionAndPausesWithoutFocus() throws Exception {
		String file = url("/show.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// streamPos asks the service to start the file 5000 ms in.
		start(intent("ondemand", file).putExtra("streamPos", 5000));
		MediaPlayer player = odPlayer;
		// The duration stays 0 until the player is prepared.
		assertEquals(0, PlayerService.getFileDuration());

		waitFor(() -> player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
		// After preparation the duration is taken from the media info, 60000 ms.
		assertEquals(60000, PlayerService.getFileDuration());

		// a second start command replaces the playing file
		String nextFile = url("/next.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nextFile), new ShadowMediaPlayer.MediaInfo(30000, 0));
		controller.withIntent(intent("ondemand", nextFile)).startCommand(0, 2);
		// The same MediaPlayer object plays on, now with the new file's 30000 ms duration.
		waitFor(() -> PlayerService.getFileDuration() == 30000 && player.isPlaying());

		AudioManager.OnAudioFocusChangeListener focus = shadowOf(PlayerService.audioManager).getLastAudioFocusRequest().listener;
		// A transient loss pauses the file and a later gain resumes it in the same player.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player.isPlaying());

		destroy();
		// END means the service released its player on destroy.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void liveStreamStopsOnFocusLossAndConnectsAgainOnGain() throws Exception {
		start(intent("live", url("/live")));
		waitFor(() -> streamRequests.get() == 1);

		AudioManager.OnAudioFocusChangeListener focus = shadowOf(PlayerService.audioManager).getLastAudioFocusRequest().listener;
		// A permanent loss stops the live stream and closes its connection, which the server
		// counts as ended.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(PlayerService.isPlaying);
		waitFor(() -> streamsEnded.get() == 1);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Regaining focus opens a new connection rather than resuming the old one.
		waitFor(() -> streamRequests.get() == 2 && PlayerService.isPlaying);
	}

	@Test
	public void destroyStopsPlayingAndReleasesTheWifiLock() throws Exception {
		PlayerService service = start(intent("live", url("/live")));
		WifiManager wifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
		waitFor(() -> streamRequests.get() == 1);
		// Exactly one Wi-Fi lock is held while the stream is open.
		assertEquals(1, shadowOf(wifiManager).getActiveLockCount());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(PlayerService.audioManager).getLastAudioFocusRequest().listener;

		destroy();
		// The service gives up focus with the same listener it requested it with.
		assertEquals(focus, shadowOf(PlayerService.audioManager).getLastAbandonedAudioFocusListener());
		waitFor(() -> streamsEnded.get() == 1);
		assertFalse(PlayerService.isPlaying);
		assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
	}
}
