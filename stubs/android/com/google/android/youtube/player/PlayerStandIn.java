package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

/**
 * Stand-in for the YouTube player itself (part of the YouTube Android Player API stand-in). It
 * renders nothing, but keeps a playing clock and reports to the listeners what a player reports:
 * loadVideo gives onLoading, onLoaded(videoId), then plays (onPlaying, onVideoStarted); every video
 * lasts DURATION_MILLIS, then onStopped and onVideoEnded; pause, seek and fullscreen changes are
 * reported too. An empty video id gives onError. After release() it does nothing.
 */
final class PlayerStandIn implements YouTubePlayer {

	static final int DURATION_MILLIS = 30000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Unlike the real player, nothing here ever calls onAdStarted or the playback listener's
	 * onBuffering.
	 */
	private PlayerStateChangeListener stateListener;
	private PlaybackEventListener playbackListener;
	private OnFullscreenListener fullscreenListener;
	private String videoId;
	private int loads;
	private boolean playing, started, fullscreen, released;
	private int positionMillis;
	private long playingSince;

	private final Runnable end = new Runnable() {
		@Override
		public void run() {
			positionMillis = DURATION_MILLIS;
			playing = false;
			if (playbackListener != null) {
				playbackListener.onStopped();
			}
			if (stateListener != null) {
				stateListener.onVideoEnded();
			}
		}
	};

	@Override
	public void loadVideo(final String id) {
		// The real player throws IllegalStateException when used after release; here this and the
		// other commands return quietly instead.
		if (released) {
			return;
		}
		handler.removeCallbacks(end);
		playing = false;
		started = false;
		positionMillis = 0;
		videoId = id;
		final int load = ++loads;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released || load != loads || stateListener == null) {
					return;
				}
				if (id == null || id.isEmpty()) {
					stateListener.onError(ErrorReason.NOT_PLAYABLE);
					return;
				}
				stateListener.onLoading();
				stateListener.onLoaded(id);
				play();
			}
		});
	}

	/** Plays the first video of the list. */
	@Override
	public void loadVideos(List<String> videoIds) {
		if (videoIds.isEmpty()) {
			if (!released && stateListener != null) {
				stateListener.onError(ErrorReason.EMPTY_PLAYLIST);
			}
			return;
		}
		// The real player loads the whole list as a playlist and moves to the next video when one
		// ends; here the rest of the list is ignored.
		loadVideo(videoIds.get(0));
	}

	@Override
	public void play() {
		if (released || playing || videoId == null || videoId.isEmpty()) {
			return;
		}
		if (positionMillis >= DURATION_MILLIS) {
			positionMillis = 0;
		}
		playing = true;
		playingSince = SystemClock.uptimeMillis();
		handler.postDelayed(end, DURATION_MILLIS - positionMillis);
		if (playbackListener != null) {
			playbackListener.onPlaying();
		}
		if (!started) {
			started = true;
			if (stateListener != null) {
				stateListener.onVideoStarted();
			}
		}
	}

	@Override
	public void pause() {
		if (released || !playing) {
			return;
		}
		positionMillis = getCurrentTimeMillis();
		playing = false;
		handler.removeCallbacks(end);
		if (playbackListener != null) {
			playbackListener.onPaused();
		}
	}

	@Override
	public void release() {
		released = true;
		playing = false;
		handler.removeCallbacks(end);
		stateListener = null;
		playbackListener = null;
		fullscreenListener = null;
	}

	@Override
	public void seekToMillis(int milliSeconds) {
		if (released) {
			return;
		}
		positionMillis = Math.max(0, Math.min(milliSeconds, DURATION_MILLIS));
		if (playing) {
			playingSince = SystemClock.uptimeMillis();
			handler.removeCallbacks(end);
			handler.postDelayed(end, DURATION_MILLIS - positionMillis);
		}
		if (playbackListener != null) {
			playbackListener.onSeekTo(positionMillis);
		}
	}

	@Override
	public int getCurrentTimeMillis() {
		if (!playing) {
			return positionMillis;
		}
		return (int) Math.min(DURATION_MILLIS, positionMillis + SystemClock.uptimeMillis() - playingSince);
	}

	@Override
	public int getDurationMillis() {
		return videoId == null ? 0 : DURATION_MILLIS;
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		if (released || fullscreen == this.fullscreen) {
			return;
		}
		this.fullscreen = fullscreen;
		if (fullscreenListener != null) {
			fullscreenListener.onFullscreen(fullscreen);
		}
	}

	/** The stand-in draws no controls and leaves the system UI alone. */
	@Override
	public void setFullscreenControlFlags(int controlFlags) {
	}

	@Override
	public void setShowFullscreenButton(boolean show) {
	}

	@Override
	public void setPlayerStyle(PlayerStyle style) {
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		fullscreenListener = listener;
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		playbackListener = listener;
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		stateListener = listener;
	}
}
