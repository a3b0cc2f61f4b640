/*
 * Holds a search result's id and title, plus a class-wide id that YouTube.getVideos sets.
 */
package com.selderia.playlist.youtube;

/**
 * One video of a YouTube search result.
 */
public class Video {

	/** The id of the first video of the latest search. */
	static String lastVideoId;

	private String id;
	public String title;

	public Video(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	/**
	 * Null until a search finds a video, and shared by all callers.
	 */
	public static String getLastVideoId() {
		return lastVideoId;
	}
}
