/*
 * Playlist header, meaning IDs, owner, name, dates, avatar and stored track count, plus a
 * transient list of its songs grouped by artist. addTrack files a song under the artist with the
 * same ID, creating the group when none exists. countSongs totals the grouped songs independently
 * of the stored trackCount, and validatePlaylistAvatar fills an empty avatar from the first
 * artist. compareTo merges a newer copy with the same ID: it keeps the later dates, copies
 * non-empty text and positive or non-negative numbers, and then merges artists by ID through
 * PlaylistArtist.compareTo.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * يمثل قائمة تشغيل
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = -8002541317090700702L;
	/**
	 * معرّف قاعدة البيانات
	 */
	private int DB_id;
	/**
	 * المعرّف
	 */
	private int ID;
	/**
	 * يمثل رقم المستخدم الخاص به
	 */
	private String userId;
	/**
	 * اسم القائمة
	 */
	private String playlistName;
	/**
	 * تاريخ الإضافة
	 */
	private long dateAdded;
	/**
	 * تاريخ آخر تحديث
	 */
	private long lastUpdated;
	/**
	 * صورة الفنان للقائمة
	 */
	private String artistAvatar;
	/**
	 * عدد الأغاني
	 */
	private int trackCount;
	/**
	 * أغاني هذه القائمة مجمّعة بحسب فنانيها
	 */
	private transient ArrayList<PlaylistArtist> artists;
	
	public Playlist() {}
	
	/**
	 * Leaves artists null and DB_id at 0; addTrack and comparePlaylistArtists create the list when
	 * needed.
	 */
	public Playlist(int id, String userId, String playlistName, long dateAdded, long lastUpdated, String artistAvatar, int tracks) {
		ID = id;
		this.userId = userId;
		this.playlistName = playlistName;
		this.dateAdded = dateAdded;
		this.lastUpdated = lastUpdated;
		this.artistAvatar = artistAvatar;
		this.trackCount = tracks;
	}
	
	public Playlist(int id, String userId, String playlistName, long dateAdded, long lastUpdated, String artistAvatar, int tracks, ArrayList<PlaylistArtist> artists) {
		ID = id;
		this.userId = userId;
		this.playlistName = playlistName;
		this.dateAdded = dateAdded;
		this.lastUpdated = lastUpdated;
		this.artistAvatar = artistAvatar;
		trackCount = tracks;
		this.artists = artists;
	}
	
	public int getID() {
		return ID;
	}
	
	public void setID(int id) {
		this.ID = id;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getPlaylistName() {
		return playlistName;
	}
	
	public void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}
	
	public long getDateAdded() {
		return dateAdded;
	}
	
	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	public String getArtistAvatar() {
		return artistAvatar;
	}
	
	public void setArtistAvatar(String artistAvatar) {
		this.artistAvatar = artistAvatar;
	}
	
	public int getNumberOfTracks() {
		return trackCount;
	}
	
	public void setNumberOfTracks(int tracks) {
		this.trackCount = tracks;
	}
	
	public ArrayList<PlaylistArtist> getArtists() {
		return artists;
	}
	
	public void setArtists(ArrayList<PlaylistArtist> artists) {
		this.artists = artists;
	}
	
	public int getDB_id() {
		return DB_id;
	}

	public void setDB_id(int dB_id) {
		DB_id = dB_id;
	}

	/**
	 * Does not change trackCount; use countSongs for the number actually held. artist must be
	 * non-null, because its ID is read to find the group.
	 */
	public void addTrack(PlaylistArSong song, Artist artist){
		//add to the matching artist if there is one
		boolean found = false;
		if(this.artists!=null){
			for(PlaylistArtist playlistArtist:this.artists){
				if(playlistArtist.getID() == artist.getID()){
					found = true;
					//just add song to this artist
					ArrayList<PlaylistArSong> songs = playlistArtist.getSongs();
					if(songs == null){
						// A matched artist may have no song list yet, so one is created and
						// attached before the song is added.
						songs = new ArrayList<PlaylistArSong>();
						playlistArtist.setSongs(songs);
					}
					songs.add(song);
					break;
				}
			}
		}
		if(!found){
			if(this.artists == null){
				this.artists = new ArrayList<PlaylistArtist>();	
			}
			ArrayList<PlaylistArSong> newSongs = new ArrayList<PlaylistArSong>();
			newSongs.add(song);
			// The new group is built from the given artist, a list holding just this song, and the
			// song's own playlist ID.
			PlaylistArtist newArtist = PlaylistArtist.getPlaylistArtist(artist, newSongs, song.getPlaylistId());
			this.artists.add(newArtist);
		}
	}

	/**
	 * For example, two artist groups with 3 and 2 songs give 5. Groups without a song list count
	 * as 0.
	 */
	public int countSongs() {
		int songCount = 0;
		if(artists!=null)
			for(PlaylistArtist artist:artists){
				ArrayList<PlaylistArSong> songs = artist.getSongs();
				if(songs!=null)
					songCount+=songs.size();
			}
		return songCount;
	}

	/**
	 * Only fills a null or empty avatar, and never replaces one that is already set.
	 */
	public void validatePlaylistAvatar() {
		if((this.artistAvatar == null || this.artistAvatar.isEmpty()) && artists!=null && artists.size()>0){
			this.artistAvatar = artists.get(0).getAvatar();
		}
	}

	public void compareTo(Playlist newPlaylist) {
		if(newPlaylist != null && this.ID == newPlaylist.getID()) {
			if(newPlaylist.getDB_id() > 0) {
				this.DB_id = newPlaylist.getDB_id();
			}
			if(newPlaylist.getUserId() != null && !newPlaylist.getUserId().isEmpty()) {
				this.userId = newPlaylist.getUserId();
			}
			if(newPlaylist.getPlaylistName() != null && !newPlaylist.getPlaylistName().isEmpty()) {
				this.playlistName = newPlaylist.getPlaylistName();
			}
			// The date only moves forward: an older incoming date is ignored. lastUpdated below
			// works the same way.
			if(newPlaylist.getDateAdded() > this.dateAdded) {
				this.dateAdded = newPlaylist.getDateAdded();
			}
			if(newPlaylist.getLastUpdated() > this.lastUpdated) {
				this.lastUpdated = newPlaylist.getLastUpdated();
			}
			if(newPlaylist.getArtistAvatar() != null && !newPlaylist.getArtistAvatar().isEmpty()) {
				this.artistAvatar = newPlaylist.getArtistAvatar();
			}
			// Accepts 0, so an incoming count of 0 replaces an existing 12. Only negative counts
			// are skipped.
			if(newPlaylist.getNumberOfTracks() > -1) {
				this.trackCount = newPlaylist.getNumberOfTracks();
			}
			comparePlaylistArtists(newPlaylist.getArtists());
		}
	}
	/**
	 * Same pattern as Artist.compareSongs. If this playlist has no artists yet, it takes a shallow
	 * clone and returns. Otherwise groups are matched by ID and merged through
	 * PlaylistArtist.compareTo, and unmatched groups are appended.
	 */
	public void comparePlaylistArtists(ArrayList<PlaylistArtist> newPlaylistArtists) {
		if(newPlaylistArtists != null && newPlaylistArtists.size() >= 1) {
			if(artists == null) {
				try {
					this.artists = (ArrayList<PlaylistArtist>) newPlaylistArtists.clone();
					return;
				} catch(Exception ex) {
					this.artists = new ArrayList<PlaylistArtist>();
				}
			}
			for(int i = 0; i < newPlaylistArtists.size(); i++) {
				PlaylistArtist newPlaylistArtist = newPlaylistArtists.get(i);
				boolean bArtistFound = false;
				for(int j = 0; j < artists.size(); j++) {
					if(artists.get(j).getID() == newPlaylistArtist.getID()) {
						artists.get(j).compareTo(newPlaylistArtist);
						bArtistFound = true;
						break;
					}
				}
				if(!bArtistFound) {
					artists.add(newPlaylistArtist);
				}
			}
		}
	}
}
