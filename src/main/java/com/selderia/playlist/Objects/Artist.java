/*
 * Holds an artist's profile, like state and timestamps, and merges a newer copy of the same artist
 * into this one. compareTo runs only when the IDs match. It copies text fields only when they are
 * non-blank and number fields only when they are positive, but copies isLiked and hasArtist as
 * they come. It then merges songs, genres and genre names, adding entries this artist lacks. Songs
 * and genres are transient, so they are lost on serialization, while the genre name list is kept.
 * getGenreNames rebuilds that list from genres whenever it holds fewer names than there are
 * genres.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Artist implements Serializable {
	private static final long serialVersionUID = -8002541317090700702L;
	/**
	 * المعرّف ID
	 */
	private int ID;
	/**
	 * اسم الفنان
	 */
	private String name;
	private String avatar;
	private boolean isLiked;
	private boolean isTopLastAddedPlaylist = false;
	private boolean isTopLastAddedSong = false;
	/**
	 * Zero means no like period is set; compareTo only overwrites startLike, endLike, likeTime,
	 * latUpdate and userArtistId with positive values, so a merge never clears them.
	 */
	private long startLike = 0;
	private long endLike = 0;
	private int userArtistId;
	/**
	 * أغاني الفنان، لا تُحفظ عند التسلسل
	 */
	private transient ArrayList<Song> songs;
	
	/**
	 * Zero is the default; only a positive incoming value replaces it during a merge.
	 */
	private int globalPlaylist = 0;
	private boolean hasArtist;
	/**
	 * Not transient, unlike genres, so the names survive serialization even though the Genre
	 * objects they came from do not.
	 */
	private ArrayList<String> allGenreNames;
	private transient ArrayList<Genre> genres;
	private long latUpdate;
	private long likeTime = 0; 
	public Artist(){
	}
	public long getLikeTime() {
		return likeTime;
	}
	public void setLikeTime(long likeTime) {
		this.likeTime = likeTime;
	}
	public long getLatUpdate() {
		return latUpdate;
	}
	public void setLatUpdate(long latUpdate) {
		this.latUpdate = latUpdate;
	}
	public boolean isHasArtist() {
		return hasArtist;
	}

	public void setHasArtist(boolean hasArtist) {
		this.hasArtist = hasArtist;
	}
	public int getGlobalPlaylist() {
		return globalPlaylist;
	}

	public void setGlobalPlaylist(int globalPlaylist) {
		this.globalPlaylist = globalPlaylist;
	}

	public int getUserArtistId() {
		return userArtistId;
	}
	public void setUserArtistId(int userArtistId) {
		this.userArtistId = userArtistId;
	}
	public long getStartLike() {
		return startLike;
	}
	public void setStartLike(long startLike) {
		this.startLike = startLike;
	}
	public long getEndLike() {
		return endLike;
	}
	public void setEndLike(long endLike) {
		this.endLike = endLike;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	/**
	 * Stores an empty string in place of null, so from here on the field and every caller see a
	 * non-null name.
	 */
	public String getName() {
		if(name == null) {
			name = "";
		}
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public boolean isLiked() {
		return isLiked;
	}
	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	public boolean isTopLastAddedPlaylist() {
		return isTopLastAddedPlaylist;
	}
	public void setTopLastAddedPlaylist(boolean isTopLastAddedPlaylist) {
		this.isTopLastAddedPlaylist = isTopLastAddedPlaylist;
	}
	public boolean isTopLastAddedSong() {
		return isTopLastAddedSong;
	}
	public void setTopLastAddedSong(boolean isTopLastAddedSong) {
		this.isTopLastAddedSong = isTopLastAddedSong;
	}
	public ArrayList<Song> getSongs() {
		return songs;
	}
	public void setSongs(ArrayList<Song> songs) {
		this.songs = songs;
	}
	public ArrayList<Genre> getGenres() {
		return genres;
	}
	public void setGenres(ArrayList<Genre> genres) {
		this.genres = genres;
	}
	/**
	 * The list is created on first use. A caller gets the live list, so later rebuilds or merges
	 * change what it holds.
	 */
	public ArrayList<String> getGenreNames() {
		if(allGenreNames == null) {
			allGenreNames = new ArrayList<String>();
		}
		// rebuild the name list from the genres when it has fewer entries, skipping duplicates
		if(genres != null && allGenreNames.size() < genres.size()) {
			// Clearing first drops names no longer backed by a genre. For example, genres "Rock",
			// "rock " and " Jazz" give the names ["Rock", " Jazz"]: the second genre is a trimmed,
			// case-insensitive duplicate, and names are stored untrimmed. Because 2 is still less
			// than 3, every later call rebuilds the list again.
			allGenreNames.clear();
			for(int i = 0; i < genres.size(); i++) {
				Genre genre = genres.get(i);
				if(genre != null && genre.getGenreName() != null && !genre.getGenreName().isEmpty()) {
					String genreName = genre.getGenreName();
					if(!hasGenreName(allGenreNames, genreName)) {
						allGenreNames.add(genre.getGenreName());
					}
				}
			}
		}
		return allGenreNames;
	}
	/**
	 * The old list is cleared before it is replaced, so any caller still holding it sees it
	 * emptied; the same list passed back is kept as it is.
	 */
	public void setGenreNames(ArrayList<String> genre) {
		if(allGenreNames != null && allGenreNames != genre) {
		allGenreNames.clear();
		}
		allGenreNames = genre;
		
	}
	
	/**
	 * Whether names holds name, both trimmed and ignoring case.
	 */
	public static boolean hasGenreName(ArrayList<String> names, String name) {
		// Throws NullPointerException if names, any element of it, or name is null.
		for(int i = 0; i < names.size(); i++) {
			if(names.get(i).trim().equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Merges rather than orders, and returns nothing. A null argument or a different ID leaves
	 * this artist untouched.
	 */
	public void compareTo(Artist newArtist) {
		if(newArtist != null && newArtist.getID() == this.ID) {
			if(newArtist.getName() != null && !newArtist.getName().trim().isEmpty()) {
				this.name = newArtist.getName();
			}
			if(newArtist.getAvatar() != null && !newArtist.getAvatar().trim().isEmpty()) {
				this.avatar = newArtist.getAvatar();
			}
			if(newArtist.getGlobalPlaylist() > 0) {
				this.globalPlaylist = newArtist.getGlobalPlaylist();
			}
			// Copied even when false, so an unlike reaches this copy; hasArtist below works the
			// same way.
			this.isLiked = newArtist.isLiked();
			if(newArtist.getStartLike() > 0) {
				this.startLike = newArtist.getStartLike();
			}
			if(newArtist.getEndLike() > 0) {
				this.endLike = newArtist.getEndLike();
			}
			if(newArtist.getUserArtistId() > 0) {
				this.userArtistId = newArtist.getUserArtistId();
			}
			this.hasArtist = newArtist.isHasArtist();
			
			compareSongs(newArtist);
			if(newArtist.getLatUpdate() > 0) {
				this.latUpdate = newArtist.getLatUpdate();
			}
			if(newArtist.getLikeTime() > 0) {
				this.likeTime = newArtist.getLikeTime();
			}
			compareGenres(newArtist);
			// Genres are merged first. Calling newArtist.getGenreNames() may then rebuild the
			// other artist's name list from its genres before those names are merged in here.
			compareGenreNames(newArtist);
		}
	}
	public void compareSongs(Artist newArtist) {
		compareSongs(newArtist.getSongs());
	}
	/**
	 * A null or empty list changes nothing. If this artist has no songs yet, it takes a shallow
	 * clone, sharing the Song objects, and stops. Otherwise each incoming song is matched by ID: a
	 * match is merged through Song.compareTo, and a song with no match is appended. For example,
	 * own IDs [1, 2] with incoming [2, 3] give [1, 2 (updated), 3].
	 */
	public void compareSongs(ArrayList<Song> newSongs) {
		if(newSongs != null && newSongs.size() >= 1) {
			if(songs == null) {
				try {
					this.songs = (ArrayList<Song>) newSongs.clone();
					return;
				} catch(Exception ex) {
					// Falls back to an empty list so the loop below can still copy every incoming
					// song into it.
					this.songs = new ArrayList<Song>();
				}
			}
			for(int i = 0; i < newSongs.size(); i++) {
				Song newSong = newSongs.get(i);
				boolean bSongFound = false;
				for(int j = 0; j < songs.size(); j++) {
					if(songs.get(j).getID() == newSong.getID()) {
						songs.get(j).compareTo(newSong);
						bSongFound = true;
						break;
					}
				}
				if(!bSongFound) {
					songs.add(newSong);
				}
			}
		}
	}
	public void compareGenres(Artist newArtist) {
		compareGenres(newArtist.getGenres());
	}
	/**
	 * Same shape as compareSongs, except that matched genres are left as they are and not updated.
	 * Only unmatched genres are appended, and they share the incoming objects.
	 */
	public void compareGenres(ArrayList<Genre> newGenres) {
		if(newGenres != null && newGenres.size() >= 1) {
			if(genres == null) {
				try {
					this.genres = (ArrayList<Genre>) newGenres.clone();
					return;
				} catch(Exception ex) {
					this.genres = new ArrayList<Genre>();
				}
			}
			for(int i = 0; i < newGenres.size(); i++) {
				Genre newGenre = newGenres.get(i);
				boolean bGenreFound = false;
				for(int j = 0; j < genres.size(); j++) {
					// Two genres count as the same when the trimmed names match ignoring case (or
					// neither has a name) and both the artist ID and the user ID are equal.
					String genreName = genres.get(j).getGenreName(), newGenreName = newGenre.getGenreName();
					if((genreName == null || newGenreName == null ? genreName == newGenreName : genreName.trim().equalsIgnoreCase(newGenreName.trim())) && genres.get(j).getArtistId() == newGenre.getArtistId() && genres.get(j).getUserID() == newGenre.getUserID()) {
						bGenreFound = true;
						break;
					}
				}
				if(!bGenreFound) {
					genres.add(newGenre);
				}
			}
		}
	}
	public void compareGenreNames(Artist newArtist) {
		compareGenreNames(newArtist.getGenreNames());
	}
	/**
	 * Names are compared trimmed and ignoring case, but added exactly as given. Null elements in
	 * either list throw NullPointerException.
	 */
	public void compareGenreNames(ArrayList<String> newGenreNames) {
		if(newGenreNames != null && newGenreNames.size() >= 1) {
			if(allGenreNames == null) {
				try {
					this.allGenreNames = (ArrayList<String>) newGenreNames.clone();
					return;
				} catch(Exception ex) {
					this.allGenreNames = new ArrayList<String>();
				}
			}
			for(int i = 0; i < newGenreNames.size(); i++) {
				String newGenreName = newGenreNames.get(i);
				boolean bGenreNameFound = false;
				for(int j = 0; j < allGenreNames.size(); j++) {
					if(allGenreNames.get(j).trim().equalsIgnoreCase(newGenreName.trim())) {
						bGenreNameFound = true;
						break;
					}
				}
				if(!bGenreNameFound) {
					allGenreNames.add(newGenreName);
				}
			}
		}
	}
}
