/*
 * Serializable data holder for one genre row: a genre name plus the ids of the artist and user it
 * belongs to, with only getters and setters.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;

/**
 * A genre of one artist in one user's library, as the n_genre table keeps it.
 */
public class Genre implements Serializable {
	/**
	 * Fixed version id, so serialized Genre objects still read back after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 4418839217311470961L;
	private String genreName;
	private int artistId;
	private int userID;

	public Genre() {
	}
	public String getGenreName() {
		return genreName;
	}
	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}
	public int getArtistId() {
		return artistId;
	}
	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}
	public int getUserID() {
		return userID;
	}
	public void setUserID(int userID) {
		this.userID = userID;
	}
}
