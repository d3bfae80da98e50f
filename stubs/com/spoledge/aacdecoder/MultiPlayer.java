/*
 * Stand-in for the AAC decoder library's MultiPlayer, which is not served here. It connects to
 * the stream and reads it on its own thread, reporting to the PlayerCallback; decoding and sound
 * output are the device's part and are not rebuilt, so the bytes read are discarded.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MultiPlayer {

	private final PlayerCallback playerCallback;
	private boolean responseCodeCheckEnabled;
	// the thread of the playback that stop() ends, and the stream it reads once connected
	private Thread playerThread;
	private InputStream stream;

	/**
	 * The buffer sizes are in milliseconds of decoded audio, which this stand-in does not make.
	 */
	public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.playerCallback = playerCallback;
	}

	public void setResponseCodeCheckEnabled(boolean responseCodeCheckEnabled) {
		this.responseCodeCheckEnabled = responseCodeCheckEnabled;
	}

	/**
	 * Returns at once; connecting and reading happen on a new thread.
	 */
	public synchronized void playAsync(final String url) {
		playerThread = new Thread(new Runnable() {
			public void run() {
				play(url);
			}
		});
		playerThread.start();
	}

	/**
	 * Ends the playback, also one still connecting. Does nothing when nothing plays.
	 */
	public synchronized void stop() {
		playerThread = null;
		if(stream != null) {
			close(stream);
			stream = null;
		}
	}

	private void play(String url) {
		InputStream in;
		try {
			URLConnection connection = new URL(url).openConnection();
			if(responseCodeCheckEnabled && (connection instanceof HttpURLConnection)) {
				int responseCode = ((HttpURLConnection) connection).getResponseCode();
				if(responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("Server returned HTTP response code " + responseCode + " for " + url);
				}
			}
			in = connection.getInputStream();
		}
		catch (Throwable t) {
			playerCallback.playerException(t);
			return;
		}

		IOException failure = null;
		if(startReading(in)) {
			// unlike the library, which also reports buffer fill, stream metadata and the created
			// AudioTrack, this stub only ever calls playerStarted, playerStopped and
			// playerException
			playerCallback.playerStarted();
			byte[] buffer = new byte[4096];
			try {
				while(in.read(buffer) != -1) {
				}
			}
			catch (IOException e) {
				failure = e;
			}
			// a read that fails because stop() closed the stream is the end of playback, not a failure
			if(!release(in)) {
				failure = null;
			}
		}
		close(in);
		if(failure != null) {
			playerCallback.playerException(failure);
		}
		else {
			// nothing is decoded, so no decoding time is spent
			playerCallback.playerStopped(0);
		}
	}

	/**
	 * Returns false when stop() came while this thread was connecting.
	 */
	private synchronized boolean startReading(InputStream in) {
		if(playerThread != Thread.currentThread()) {
			return false;
		}
		stream = in;
		return true;
	}

	/**
	 * Returns whether in was still the stream being read, and leaves nothing playing if so.
	 */
	private synchronized boolean release(InputStream in) {
		if(stream != in) {
			return false;
		}
		stream = null;
		playerThread = null;
		return true;
	}

	private static void close(InputStream in) {
		try {
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
