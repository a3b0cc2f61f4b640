/*
 * Serializable record of a song from the device: original and edited title and artist, album,
 * genre, last listen time, deletion flag, device ID and an int type. The type is meant to be
 * compared against the class-wide TYPE_DEL and TYPE_ADD values, which are static and can be
 * reassigned through setters.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;

public class LocalSong implements Serializable {
	
	private static final long serialVersionUID = -4327407136146768092L;
	/**
	 * Public, static and not final, so any code can change the delete and add codes for every
	 * instance at runtime. Defaults: delete 0, add 1.
	 */
	public static int TYPE_DEL = 0;
	public static int TYPE_ADD = 1;
	
	private int ID;
	private String title;
	/**
	 * The edited title and artist are kept beside the originals, so both versions stay available.
	 */
	private String titleEdited;
	private String artist;
	private String artistEdited;
	private String album;
	private int type;
	private long lastListen;
	private boolean deleted;
	private String genre;
	private String deviceId;
	
	public LocalSong() {
	}
	/**
	 * Leaves deleted false and deviceId null. Set those through their setters when they are
	 * needed.
	 */
	public LocalSong(int iD, String title, String titleEdited, String artist, String artistEdited, String album, int type,
			long lastListen, String genre) {
		ID = iD;
		this.title = title;
		this.titleEdited = titleEdited;
		this.artist = artist;
		this.artistEdited = artistEdited;
		this.album = album;
		this.type = type;
		this.lastListen = lastListen;
		this.genre = genre;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public static int getTYPE_DEL() {
		return TYPE_DEL;
	}
	/**
	 * Reassigns the shared code for the whole class, not just for this instance.
	 */
	public static void setTYPE_DEL(int tYPE_DEL) {
		TYPE_DEL = tYPE_DEL;
	}
	public static int getTYPE_ADD() {
		return TYPE_ADD;
	}
	public static void setTYPE_ADD(int tYPE_ADD) {
		TYPE_ADD = tYPE_ADD;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitleEdited() {
		return titleEdited;
	}
	public void setTitleEdited(String titleEdited) {
		this.titleEdited = titleEdited;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getArtistEdited() {
		return artistEdited;
	}
	public void setArtistEdited(String artistEdited) {
		this.artistEdited = artistEdited;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getLastListen() {
		return lastListen;
	}
	public void setLastListen(long lastListen) {
		this.lastListen = lastListen;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	public String getGenre() {
		return genre;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
}
