/*
 * Plays one audio source at a time through a single shared MediaPlayer and reports progress once a
 * second to ProgressCache listeners keyed by the source string. play() works on a new thread under
 * the class lock. For the current source it pauses, or seeks and resumes. For any other source it
 * releases the old player and prepares a new one asynchronously. A Timer tick adds 1000 ms to the
 * cached position, or resets it and stops once playback has ended, then posts the listener call
 * through mainHandler.
 */
package app.dialcode;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import app.chat.ChatSdk;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {

	/**
	 * Null when no progress ticks are scheduled; cancelTimer cancels it and clears it.
	 */
	private static Timer timer;
	private static TimerTask progressTask;
	/**
	 * Set only in onPrepared, so a source that is still preparing is not yet current.
	 */
	private static String currentSource;
	private static MediaPlayer player;

	private static Handler mainHandler = new Handler();

	/**
	 * Cancels the ticks before releasing the player; currentSource is left unchanged here.
	 */
	public static synchronized void stop() {
		if (player != null) {
			cancelTimer();
			player.release();
			player = null;
		}
	}

	public static String getCurrentSource() {
		return currentSource;
	}

	public static void play(final String source, final Uri uri, final int position) {
		new Thread() {
			@Override
			public void run() {
				// One lock with the timer's tick, so neither uses a player the other releases.
				synchronized (AudioPlayer.class) {
					if (source.equals(currentSource)) {
						if (player != null) {
							// On the current source, -1 means pause; the timer is cancelled so no
							// tick sees the paused player and resets its position to 0.
							if (position == -1) {
								player.pause();
								cancelTimer();
							} else {
								player.seekTo(position);
								player.start();
								// startTimer does not cancel an older timer, so it is cancelled
								// here first to keep a single timer ticking.
								cancelTimer();
								startTimer();
							}

							return;
						}
					}

					// Inside this Thread a bare stop() would be Thread.stop().
					AudioPlayer.stop();

					try {
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);

						player.setDataSource(ChatSdk.getInstance().getContext(), uri);

						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer player) {
								// For a new source, -1 means start from the beginning: play(s,
								// uri, -1) seeks to 0 and then starts.
								player.seekTo(position == -1 ? 0 : position);
								player.start();

								currentSource = source;
								startTimer();
							}
						});

						// Returns at once; the listener above runs when preparation completes.
						player.prepareAsync();
					} catch (Exception e) {
						ChatUtils.logException(e);
					}
				}
			}
		}.start();
	}
	
	private static void initProgressTask() {

		progressTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (AudioPlayer.class) {
					// A tick that finds playback over resets the stored position to 0 and releases
					// the player, which also cancels this timer.
					if (player == null || !player.isPlaying()) {
						ProgressCache.putPosition(currentSource, 0);

						stop();
					} else {
						// The position is counted by ticks rather than read from the player: a
						// cached 4000 becomes 5000 after one more tick.
						ProgressCache.putPosition(currentSource, ProgressCache.getPosition(currentSource) + 1000);
					}
				}

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ProgressCache.ProgressListener callback = ProgressCache.getCallback(currentSource);

						if (callback != null) {
							// isStop is true when the tick above has released the player.
							callback.onProgress(ProgressCache.getPosition(currentSource), player == null);
						}

						if (player == null) {
							currentSource = null;
						}
					}
				});

			}
		};
	}

	public static synchronized boolean isPlaying(String source) {
		// The source is checked first, so a different source reads as not playing even while the
		// player runs.
		return source.equals(currentSource) && player != null && player.isPlaying();
	}

	private static synchronized void startTimer() {

		timer = new Timer();

		initProgressTask();

		// The first tick comes after 1000 ms, then one every 1000 ms, matching the +1000 step above.
		timer.schedule(progressTask, 1000, 1000);
	}

	/**
	 * Called only while the class lock is held: from stop, from play's thread and from the tick.
	 */
	private static void cancelTimer() {
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
	}

}
