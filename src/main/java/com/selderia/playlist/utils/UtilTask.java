package com.selderia.playlist.utils;

import android.content.Context;

/**
 * Helpers for the player tasks.
 */
public class UtilTask {

	/**
	 * The file in the app's cache where the SoundCloud track trackId is downloaded and played from.
	 */
	public static String getSoundCloudFilePath(Context context, String trackId) {
		return context.getCacheDir() + "/soundcloud_" + trackId + ".mp3";
	}
}
