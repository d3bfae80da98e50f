/*
 * Runs audio playback as a started background service: a live stream through the AAC MultiPlayer,
 * or an on-demand file through MediaPlayer, chosen by the streamType extra of each start intent.
 * onCreate requests audio focus once, builds both players, registers the icy URL handler and
 * creates a WiFi lock. onStartCommand takes the lock, then starts playback on a worker thread for
 * live streams or after a one-second Handler-posted delay for on-demand files. For live streams a
 * Timer polls a status XML page and restarts the stream when a different mountpoint becomes
 * active. Static fields such as isPlaying and the players are shared with other classes, and
 * errors go out as broadcasts with the PLAYERSERVICE_RESULT action.
 */
package com.valnelio.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlayerService extends Service implements PlayerCallback, 
													MediaPlayer.OnPreparedListener,
													MediaPlayer.OnBufferingUpdateListener, 
													MediaPlayer.OnErrorListener, 
													MediaPlayer.OnCompletionListener {

	/**
	 * Live-stream player, created in onCreate and set to null in onDestroy; the null checks below
	 * depend on that.
	 */
	public static MultiPlayer multiPlayer;
	private static MediaPlayer odPlayer = null;
	/**
	 * True from onPrepared until the next reset or onDestroy; getFileDuration reads the duration
	 * only while it is true.
	 */
	private static boolean isPrepared;
	public static boolean isPlaying = false;
	public static AudioManager audioManager;
	/**
	 * Result of the single focus request in onCreate; both start paths play only when it equals
	 * AUDIOFOCUS_REQUEST_GRANTED, and it is never requested again.
	 */
	public static int audioFocusRequest;
	/**
	 * Action of every broadcast that sendResult sends; receivers filter on it.
	 */
	public static final String PLAYERSERVICE_RESULT = "com.valnelio.player.PlayerService.PLAYERSERVICE_RESULT";
	/**
	 * Last source from a start intent, reused by the focus listener and the status poller to
	 * restart the live stream.
	 */
	private static String streamSrc;
	private String streamType;
	/**
	 * Offset handed to MediaPlayer.seekTo in onPrepared, so it is in milliseconds; 0 starts from
	 * the beginning.
	 */
	private int streamPos;
	private Timer statusChangeCheckTimer;
	private String config_statusPollingUrl;
	/**
	 * Whole seconds as text, e.g. "30" gives a polling period of 1000 * 30 = 30000 ms.
	 */
	private String config_statusPollingInterval;
	/**
	 * Acquired by a start intent that carries streamSrc and released in onDestroy.
	 */
	private WifiManager.WifiLock mWifiLock;
	/**
	 * Playback begins only while this is true. It is set in onCreate, cleared once a player has
	 * started, and set again when audio focus is lost or a start command stops the playing stream.
	 */
	private boolean canStart = false;
	/**
	 * Name of the mountpoint last seen active; it is empty until the first poll, so that poll only
	 * records a name and does not restart.
	 */
	private String activeMountpoint = "";

	@Override 
	public void onCreate() { 
		//start bugsense
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");		
		// Attaches the call sign to crash reports sent by the session started above.
		BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
		
		//Request playback audio focus
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested for STREAM_MUSIC; changes are reported to afChangeListener below.
		audioFocusRequest = audioManager.requestAudioFocus(afChangeListener,
                                     					   AudioManager.STREAM_MUSIC,
	    							  					   AudioManager.AUDIOFOCUS_GAIN);
    	
		//MultiPlayer
    	int cap = 1500;
    	int preBufCap = 700;
		// Buffer sizes for the decoder player are passed here as plain numbers, 1500 and 700.
		multiPlayer = new MultiPlayer(this, cap, preBufCap);
		
		//ICY Connection Workaround
		try {
    		// URL.setURLStreamHandlerFactory may be set only once per JVM; a second call throws an
    		// Error, which the catch below swallows when the service is created again in the same
    		// process.
    		URL.setURLStreamHandlerFactory(
				new URLStreamHandlerFactory() {
					@Override
					public URLStreamHandler createURLStreamHandler(String protocol) {
						// Returning null for other protocols lets URL use its default handlers for
						// http and the rest.
						if ("icy".equals(protocol)) return new IcyURLStreamHandler();
						return null;
					}
				}
    		);
					   	 
		}
		catch (Throwable t) {
		  // ignore it...
		}

  		//Regular MediaPlayer
    	odPlayer = new MediaPlayer();
    	canStart = true;
    	//wifilock
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Created here but acquired only in onStartCommand.
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "g6_lock");
	}

   	/**
   	 * Returns START_NOT_STICKY, so the system does not restart the service after killing it; an
   	 * intent without streamSrc only broadcasts an error.
   	 */
   	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
   		//intent or its values may be null, so test here.
		if((intent != null) && (intent.getStringExtra("streamSrc") != null)) {
			// WifiLocks are reference-counted by default, so each extra acquire would need its own
			// release; onDestroy releases once.
			if(!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
			// Set before any player has actually started.
			isPlaying = true;
	   		streamSrc = intent.getStringExtra("streamSrc");
	   		streamType = intent.getStringExtra("streamType");
	   		streamPos = intent.getIntExtra("streamPos", 0);
	   		config_statusPollingUrl = intent.getStringExtra("config_statusPollingUrl");
	   		config_statusPollingInterval = intent.getStringExtra("config_statusPollingInterval");

			Log.d(ActivityPlayer.TAG, "config_statusPollingUrl = " + config_statusPollingUrl);
			Log.d(ActivityPlayer.TAG, "config_statusPollingInterval = " + config_statusPollingInterval);

	   		
	   		// A live stream needs a non-empty source; an empty one leaves nothing started.
	   		if(streamType.equals("live") && (streamSrc.length() > 0)) {
	    		
	    		if(multiPlayer != null) {
	    			
	    			// Stops any live stream that is already running, and its status polling, before a
	    			// new one starts.
	    			multiPlayer.stop();
	    			canStart = true;
	    			if(statusChangeCheckTimer != null) {
	    				statusChangeCheckTimer.cancel();
	    			}
	    			
	    			//start playing live audio
	    			if(canStart) {
	    				
	    				// The live start runs on its own thread; a failure there broadcasts the
	    				// error from that thread.
	    				Thread t = new Thread(new Runnable() {
	    					public void run() {
	    						if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	    							
	    							try {
	    								multiPlayer.setResponseCodeCheckEnabled(true);		    								
	    								multiPlayer.playAsync(streamSrc);
	    								// Cleared only when playAsync returns without an
	    								// exception.
	    								canStart = false;
	    							}
	    							catch (Exception e) {
	    		                    	e.printStackTrace();
	    		                    	
		    		            		//send error to activity
		    		            		sendResult(getResources().getString(R.string.text_cant_connect_2));
	    							}
	    						}
	    					}
	    				});
	    				t.start();
	    				
	    				// Polling is scheduled only when both polling extras were supplied.
	    				if(config_statusPollingUrl != null && config_statusPollingInterval != null) {
		    				statusChangeCheckTimer = new Timer();
		    				// First poll runs at once (delay 0), then repeats every interval.
		    				statusChangeCheckTimer.scheduleAtFixedRate(new TimerTask() {
								
								@Override
								public void run() {
									//check to see if the stream status has changed so we can restart the stream
									try {
										// The timestamp query makes every request URL distinct.
										Document myDoc = Jsoup.connect(config_statusPollingUrl + "?t=" + System.currentTimeMillis()).get();
										
										if(myDoc != null) {
											// Expects mountpoint elements with a name attribute,
											// each holding stream elements with an active child
											// whose text is "true" or not.
											Elements mountpointElements = myDoc.select("mountpoint");
											for(int i=0; i<mountpointElements.size(); i++) {
												Element thisMountpoint = mountpointElements.get(i);
												String thisMountpointName = thisMountpoint.attr("name");
												// The mountpoint's own markup is parsed again to
												// reach its stream elements.
												Elements streamElement = Jsoup.parse(thisMountpoint.toString()).getElementsByTag("stream");
												for(int j=0; j<streamElement.size(); j++) {
													String thisMountpointIsActive = streamElement.get(j).getElementsByTag("active").text();
													
													// Trace: with activeMountpoint "" and "/a" active,
													// "/a" is only recorded; a later poll with "/b"
													// active restarts the stream and records "/b".
													if(!thisMountpointName.equals(activeMountpoint) && thisMountpointIsActive.equals("true")) {
														
														if(!activeMountpoint.equals("")) {
															//restart stream
															Log.d(ActivityPlayer.TAG, "Mountpoint change detected... Restarting stream.");
															multiPlayer.stop();
															// Runs on the timer thread, so the 500 ms pause
															// holds up only the poller.
															Thread.sleep(500);
															multiPlayer.playAsync(streamSrc);
														}
														activeMountpoint = thisMountpointName;
													}
												}
											}	
										}
									}
									catch (Exception e) {
			                            // Errors are caught here because an uncaught exception in
			                            // a TimerTask ends the Timer thread and all later polls.
			                            e.printStackTrace();
									}
								}
							}, 0, (1000 * Integer.parseInt(config_statusPollingInterval)));
		    			}	
	    			}	
	    		}
	    	}
	    	else if(streamType.equals("ondemand") && (odPlayer != null)) {
		    	//check if the MediaPlayer is already playing
		    	if(odPlayer.isPlaying()) {
		    		// Stopping a playing file allows a new one to start; a player that is not
		    		// playing leaves canStart unchanged.
		    		odPlayer.stop();
		    		isPlaying = false;	
		    		canStart = true;
		    	}
		    	
		    	
		    	
		    	//start playing ondemand audio
		    	if(canStart) {
		    		
			    	// The Handler binds to the thread running onStartCommand, so the posted player
			    	// setup runs there after the 1000 ms delay.
			    	final Handler handler = new Handler();
			    	final Timer t = new Timer();
			    	t.schedule(new TimerTask() {
					    public void run() {
					    	// the timer runs this task once, so its thread ends with it
					    	t.cancel();
					        handler.post(new Runnable() {
					            public void run() {			            
				    	    		//play the streams
				                	if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
										try {
											// a player that has played or is paused takes a new source only after reset
											odPlayer.reset();
											// getFileDuration returns 0 from here until
											// onPrepared.
											isPrepared = false;
						                	odPlayer.setDataSource(streamSrc);
						                	
						                	//send looping param
						                	if(streamType.equals("sleeptimer")) {
						                		odPlayer.setLooping(true);
						                	}
						                	
					    					odPlayer.setOnPreparedListener(PlayerService.this);
					    					odPlayer.setOnBufferingUpdateListener(PlayerService.this);
					    					odPlayer.setOnErrorListener(PlayerService.this);
					    					odPlayer.setOnCompletionListener(PlayerService.this);
					    					// Returns at once; onPrepared seeks and starts
					    					// playback.
					    					odPlayer.prepareAsync();
					    		        	canStart = false;	
										}
										catch (Exception e) {
			    		                    e.printStackTrace();
			    		                    
			    		                    //send error to activity
			    		                    sendResult(getResources().getString(R.string.text_cant_connect_2));
			    		                    // Undoes the isPlaying flag set before the start
			    		                    // attempt.
			    		                    isPlaying = false;
										}
				                	}			    	    		
					            }
					        });
					    }
					}, 1000);
		    	}
	    	}
		}
		else {
	    		//send error to activity
	    		sendResult(getResources().getString(R.string.text_cant_connect_2));
		}
		//not sticky
		return Service.START_NOT_STICKY;
	}
	
	  	
	/**
	 * Handles transient loss, full loss and gain; all other focus changes are ignored.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			//pause MediaPlayback
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
				// The live stream is stopped and its polling cancelled; the on-demand file is only
				// paused, so its position is kept.
				if(multiPlayer != null) {
					multiPlayer.stop();
					canStart = true;
					try {
						statusChangeCheckTimer.cancel();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(odPlayer != null) {
					if(odPlayer.isPlaying()) {
						odPlayer.pause();
					}
				}
			}
			//resume MediaPlayback
			else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// The live stream restarts only when canStart is set and isPlaying is false; the
				// cancelled polling timer is not rescheduled here.
				if(multiPlayer != null) {
					if(canStart) {
						if(!isPlaying) {
							//play the live stream
							multiPlayer.playAsync(streamSrc);
							isPlaying = true;
						}
					}
				}
				if(odPlayer != null) {
					odPlayer.start();
				}
	    	}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS){
				// Unlike a transient loss, a full loss also clears isPlaying, which lets a later
				// gain restart the live stream.
				if(multiPlayer != null) {
					multiPlayer.stop();
					isPlaying = false;
					canStart = true;
					try {
						statusChangeCheckTimer.cancel();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(odPlayer != null) {
					if(odPlayer.isPlaying()) {
						odPlayer.pause();
					}
				}
	    	}
		}
	};
	
	/**
	 * Returning null means clients cannot bind; the service is driven only by start intents.
	 */
	@Override 
	public IBinder onBind(Intent intent) { 
		return null; 
	} 
	
	/**
	 * Stops both players, abandons focus and releases the WiFi lock if it is held.
	 */
	@Override 
	public void onDestroy() { 
		Log.e(ActivityPlayer.TAG, "playerService onDestroy()");

		if(multiPlayer != null) {
			multiPlayer.stop();
			multiPlayer = null;
			try {
				statusChangeCheckTimer.cancel();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(odPlayer != null) {
			odPlayer.stop();
	    	odPlayer.reset();		
	    	odPlayer.release();
	    	// Keeps getFileDuration from reading a released player.
	    	isPrepared = false;
			isPlaying = false;
		}
		audioManager.abandonAudioFocus(afChangeListener);
		
		if(mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}
	  
	/**
	 * MultiPlayer callback when live audio begins.
	 */
	public void playerStarted() {
		canStart = false;
		isPlaying = true;
	}
	  
	/**
	 * The parameter isPlaying hides the static field; the toast depends only on the parameter and
	 * shows on each call where it is false.
	 */
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		if(isPlaying == false) {
			Toast.makeText(this, "Buffering, please wait...", Toast.LENGTH_LONG).show();
		}
	}

    /**
     * MultiPlayer callback on a live-stream failure: reports it and stops the polling.
     */
    @Override
	public void playerException(Throwable t) {
    	//send error to activity
    	sendResult(getResources().getString(R.string.text_cant_connect_2));
    	isPlaying = false;
    	try {
    		statusChangeCheckTimer.cancel();
    	}
    	catch (Exception e) {
            e.printStackTrace();
    	}
	}
    
	public void playerMetadata(String key, String value) {}
	public void playerAudioTrackCreated(AudioTrack atrack) {}
	
	/**
	 * MultiPlayer callback once the live stream has stopped; perf is not used.
	 */
	public void playerStopped(int perf) {
		isPlaying = false;
		
    	try {
    		statusChangeCheckTimer.cancel();
    	}
    	catch (Exception e) {
            e.printStackTrace();
    	}
	}
    
    /**
     * A null message sends the broadcast without the PLAYERSERVICE_MESSAGE extra.
     */
    public void sendResult(String message) {
    	Log.w(ActivityPlayer.TAG, "PlayerService sending result");
        Intent intent = new Intent(PLAYERSERVICE_RESULT);
        if(message != null)
            intent.putExtra("PLAYERSERVICE_MESSAGE", message);
        sendBroadcast(intent);
    } 
	/**
	 * Seeks before starting; isPlaying becomes true whether or not start ran.
	 */
	@Override
	public void onPrepared(MediaPlayer _mediaPlayer) {
		isPrepared = true;
		//check for last saved position
		if(streamPos > 0) {
			_mediaPlayer.seekTo(streamPos);
		}
		
		if(audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_mediaPlayer.start();
		}
		
		isPlaying = true;
	}
	
	/**
	 * A paused or prepared player is left as it is.
	 */
	public void stop() {
		if(odPlayer.isPlaying()) {
			odPlayer.stop();
			isPlaying = false;
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	/**
	 * After completion the player no longer reports playing, so stop() does nothing and isPlaying
	 * is cleared here.
	 */
	@Override
	public void onCompletion(MediaPlayer _mediaPlayer) {
		//stop the Media Player, if it's playing
		stop();
		isPlaying = false;		
	}

	/**
	 * Returning true marks the error handled, so MediaPlayer does not also call onCompletion; e.g.
	 * what=1, extra=-1004 gives "Media Player Error:  Non standard (1) (1) -1004".
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("Media Player Error: ");
		sb.append(" Non standard (");
		sb.append(what);
		sb.append(")");
		sb.append(" (" + what + ") ");
		sb.append(extra);
		
		//send error to activity
		sendResult(sb.toString());
		isPlaying = false;
		
		return true;
	}

	/**
	 * Returns the MediaPlayer duration once a file is prepared, otherwise 0.
	 */
	public static long getFileDuration() {
		long fileDuration = 0;
		
		if((odPlayer != null) && (isPrepared)) {
			fileDuration = odPlayer.getDuration();
		}
		return fileDuration;
	}

}
