/*
 * A checked exception that carries the failed query in its message and the parse error as its
 * cause.
 */
package com.selderia.playlist.youtube;

/**
 * Thrown by YouTube.getVideos when a search fails: no answer, or an answer that is not a search result.
 */
public class YouTubeException extends Exception {

	private static final long serialVersionUID = 1L;

	public YouTubeException(String message, Throwable cause) {
		super(message, cause);
	}
}
