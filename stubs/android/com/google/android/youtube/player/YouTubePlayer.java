/*
 * Declares the player calls and listener callbacks that the app uses, as an interface stub.
 */
package com.google.android.youtube.player;

import java.util.List;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayer (a video renderer): called members
 * only. The player that YouTubePlayerSupportFragment hands out is PlayerStandIn.
 */
public interface YouTubePlayer {

	int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

	void loadVideo(String videoId);

	void loadVideos(List<String> videoIds);

	void play();

	void pause();

	void release();

	void seekToMillis(int milliSeconds);

	int getCurrentTimeMillis();

	int getDurationMillis();

	boolean isPlaying();

	void setFullscreen(boolean fullscreen);

	void setFullscreenControlFlags(int controlFlags);

	void setShowFullscreenButton(boolean show);

	void setPlayerStyle(PlayerStyle style);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	enum ErrorReason {
		/**
		 * Only two reasons here, unlike the YouTube Android Player API, which also has others such
		 * as NETWORK_ERROR.
		 */
		NOT_PLAYABLE, EMPTY_PLAYLIST
	}

	enum PlayerStyle {
		/**
		 * Only CHROMELESS here, unlike the library, which also has DEFAULT and MINIMAL.
		 */
		CHROMELESS
	}
}
