/*
 * Two helpers for playback: the cache path of a SoundCloud track, and a blocking download of a
 * 7digital preview into memory, signed with OAuth through signpost.
 */
package com.selderia.playlist.utils;

import android.content.Context;
import android.util.Log;

import com.selderia.playlist.providers.GetTrackOauthDetails;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Helpers for the player tasks.
 */
public class UtilTask {

	private static final String TAG = "UtilTask";

	/**
	 * The file in the app's cache where the SoundCloud track trackId is downloaded and played from.
	 */
	public static String getSoundCloudFilePath(Context context, String trackId) {
		// The same trackId always gives the same path; for trackId 42 it is <cache
		// dir>/soundcloud_42.mp3, so a second download writes over the first.
		return context.getCacheDir() + "/soundcloud_" + trackId + ".mp3";
	}

	/**
	 * The 7digital preview clip of the track trackId, requested with the 7digital key and secret signed as
	 * GetTrackOauthDetails signs its request. Null when the clip can't be fetched.
	 */
	public static byte[] get7digitalPreview(String trackId) {
		try {
			OAuthConsumer consumer = new DefaultOAuthConsumer(GetTrackOauthDetails._7DIGITAL_API_KEY, GetTrackOauthDetails._7DIGITAL_API_SECRET);
			URL url = new URL(GetTrackOauthDetails._7DIGITAL_API_LINK + trackId);
			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			// Signing adds the OAuth header, so it must happen before connect; request headers
			// cannot be set after connecting.
			consumer.sign(request);
			request.connect();
			Log.i("Tag7Digital", TAG + " :: get7digitalPreview :: " + url + " :: " + request.getResponseCode());
			// Any status other than 200 counts as no clip.
			if (request.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream input = request.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The whole clip is kept in memory, read in chunks of 8 KB.
			byte data[] = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			input.close();
			return output.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "get7digitalPreview :: " + e.getMessage());
			return null;
		}
	}
}
