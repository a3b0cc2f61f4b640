package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the stand-in's
 * initialization always succeeds, so no failure result is ever handed out.
 */
public enum YouTubeInitializationResult {
	SUCCESS
}
