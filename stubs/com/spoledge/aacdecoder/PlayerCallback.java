/*
 * Stand-in for the AAC decoder library's player callback, which is not served here: the six
 * callbacks that PlayerService implements.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

	public void playerStarted();

	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	public void playerStopped(int perf);

	public void playerException(Throwable t);

	public void playerMetadata(String key, String value);

	public void playerAudioTrackCreated(AudioTrack audioTrack);
}
