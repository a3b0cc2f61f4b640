/*
 * Holds one user's profile, counters and latest activity, and merges a fresher copy of the same
 * user into itself. compareTo is the entry point: it checks the ID, copies each scalar field that
 * carries a value, and then hands off to compareArtists, comparePlaylists and compareGenres, which
 * grow the transient lists. Existing list items are updated in place rather than replaced, so
 * objects held elsewhere stay current. getLastUDString turns lastUpdateTime into relative text at
 * the moment it is called.
 */
package com.selderia.playlist.Objects;

import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user of the app, as the server and the n_users table know it. The text fields start empty
 * because their columns are "not null". Artists, playlists and genres are loaded apart from the
 * row and are transient.
 */
public class User implements Serializable {
	/**
	 * Fixed version id, so serialized User objects still read back after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -3425608093518720376L;
	/**
	 * Server id; compareTo merges only when both objects have the same ID.
	 */
	private int ID;
	private String userName = "";
	private String fbid = "";
	private String firstName = "";
	private String lastName = "";
	private String fullName = "";
	private String email = "";
	private String birthday = "";
	private String city = "";
	private String country = "";
	private String address = "";
	/**
	 * The pair (0, 0) counts as no position, and compareTo copies lat and lon only as a pair.
	 */
	private double lat;
	private double lon;
	/**
	 * Both follow flags are copied by compareTo even when false, because a boolean has no unset
	 * value.
	 */
	private boolean isFollowMe;
	private boolean isFollowed;
	private String aboutMe = "";
	private String gender = "";
	private String religion = "";
	private String deviceId = "";
	private long joinDate;
	private String gcmRegId = "";
	private int noSong;
	private int artistcount;
	private int percentage;
	/**
	 * What the user added last, shown as "Added: ..."
	 */
	private String lastUpdate;
	/**
	 * How many items the user added last, the one named in lastUpdate included
	 */
	private int noLastAdd;
	/**
	 * When the user added them, in ms
	 */
	private long lastUpdateTime;
	/**
	 * These three totals have setters but no getters; compareTo reads them straight from newUser's
	 * fields.
	 */
	private int totalFollowYou;
	private int totalYouFollow;
	private int totalLike;
	/**
	 * Being transient, the lists are skipped by serialization, so a deserialized User has null
	 * lists until they are set again.
	 */
	private transient ArrayList<Artist> artists;
	private transient ArrayList<Playlist> playlists;
	private transient ArrayList<String> genre;

	public User() {
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getFbid() {
		return fbid;
	}
	public void setFbid(String fbid) {
		this.fbid = fbid;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public boolean isFollowMe() {
		return isFollowMe;
	}
	public void setFollowMe(boolean isFollowMe) {
		this.isFollowMe = isFollowMe;
	}
	public boolean isFollowed() {
		return isFollowed;
	}
	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}
	public String getAboutMe() {
		return aboutMe;
	}
	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getReligion() {
		return religion;
	}
	public void setReligion(String religion) {
		this.religion = religion;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public long getJoinDate() {
		return joinDate;
	}
	public void setJoinDate(long joinDate) {
		this.joinDate = joinDate;
	}
	public String getGcmRegId() {
		return gcmRegId;
	}
	public void setGcmRegId(String gcmRegId) {
		this.gcmRegId = gcmRegId;
	}
	public int getNoSong() {
		return noSong;
	}
	public void setNoSong(int noSong) {
		this.noSong = noSong;
	}
	public int getArtistcount() {
		return artistcount;
	}
	public void setArtistcount(int artistcount) {
		this.artistcount = artistcount;
	}
	public int getPercentage() {
		return percentage;
	}
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public int getNoLastAdd() {
		return noLastAdd;
	}
	public void setNoLastAdd(int noLastAdd) {
		this.noLastAdd = noLastAdd;
	}
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	/**
	 * When the user added what lastUpdate names, as text like "3 hours ago"; empty when unknown.
	 */
	public String getLastUDString() {
		// Zero or negative means the time is unknown, the same rule compareTo uses before copying
		// it.
		if(lastUpdateTime <= 0) {
			return "";
		}
		// Measured against the clock at the moment of the call, so the same user reads "1 minute
		// ago" and later "2 hours ago"; minutes are the finest unit asked for.
		return DateUtils.getRelativeTimeSpanString(lastUpdateTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
	public void setTotalFollowYou(int totalFollowYou) {
		this.totalFollowYou = totalFollowYou;
	}
	public void setTotalYouFollow(int totalYouFollow) {
		this.totalYouFollow = totalYouFollow;
	}
	public void setTotalLike(int totalLike) {
		this.totalLike = totalLike;
	}
	public ArrayList<Artist> getArtists() {
		return artists;
	}
	public void setArtists(ArrayList<Artist> artists) {
		this.artists = artists;
	}
	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}
	public void setPlaylists(ArrayList<Playlist> playlists) {
		this.playlists = playlists;
	}
	public ArrayList<String> getGenre() {
		return genre;
	}
	public void setGenre(ArrayList<String> genre) {
		this.genre = genre;
	}

	@Override
	public String toString() {
		return ID + " - " + fbid + " - " + fullName;
	}

	/**
	 * Merges newUser into this user when the IDs match; despite the name, it does not order
	 * anything. Blank strings and zero numbers never overwrite existing values; the follow flags
	 * are always copied. Artists, playlists and genres are merged item by item.
	 */
	public void compareTo(User newUser) {
		// A null newUser or a different ID leaves this user untouched, so two different users are
		// never mixed.
		if(newUser != null && newUser.getID() == this.ID) {
			// A blank value such as "  " counts as unset, so a partial record cannot erase text
			// that is already known.
			if(isSet(newUser.getUserName())) {
				this.userName = newUser.getUserName();
			}
			if(isSet(newUser.getFbid())) {
				this.fbid = newUser.getFbid();
			}
			if(isSet(newUser.getFirstName())) {
				this.firstName = newUser.getFirstName();
			}
			if(isSet(newUser.getLastName())) {
				this.lastName = newUser.getLastName();
			}
			if(isSet(newUser.getFullName())) {
				this.fullName = newUser.getFullName();
			}
			if(isSet(newUser.getEmail())) {
				this.email = newUser.getEmail();
			}
			if(isSet(newUser.getBirthday())) {
				this.birthday = newUser.getBirthday();
			}
			if(isSet(newUser.getCity())) {
				this.city = newUser.getCity();
			}
			if(isSet(newUser.getCountry())) {
				this.country = newUser.getCountry();
			}
			if(isSet(newUser.getAddress())) {
				this.address = newUser.getAddress();
			}
			// Both coordinates move together: newUser at (0, 12.5) replaces both, but (0, 0) keeps
			// the old pair.
			if(newUser.getLat() != 0 || newUser.getLon() != 0) {
				this.lat = newUser.getLat();
				this.lon = newUser.getLon();
			}
			this.isFollowMe = newUser.isFollowMe();
			this.isFollowed = newUser.isFollowed();
			if(isSet(newUser.getAboutMe())) {
				this.aboutMe = newUser.getAboutMe();
			}
			if(isSet(newUser.getGender())) {
				this.gender = newUser.getGender();
			}
			if(isSet(newUser.getReligion())) {
				this.religion = newUser.getReligion();
			}
			if(isSet(newUser.getDeviceId())) {
				this.deviceId = newUser.getDeviceId();
			}
			if(newUser.getJoinDate() > 0) {
				this.joinDate = newUser.getJoinDate();
			}
			if(isSet(newUser.getGcmRegId())) {
				this.gcmRegId = newUser.getGcmRegId();
			}
			// Counters are overwritten only by positive values, for example a stored noSong of 40
			// survives a newUser with noSong 0, so a merge never sets a count back to zero.
			if(newUser.getNoSong() > 0) {
				this.noSong = newUser.getNoSong();
			}
			if(newUser.getArtistcount() > 0) {
				this.artistcount = newUser.getArtistcount();
			}
			if(newUser.getPercentage() > 0) {
				this.percentage = newUser.getPercentage();
			}
			if(isSet(newUser.getLastUpdate())) {
				this.lastUpdate = newUser.getLastUpdate();
			}
			if(newUser.getNoLastAdd() > 0) {
				this.noLastAdd = newUser.getNoLastAdd();
			}
			if(newUser.getLastUpdateTime() > 0) {
				this.lastUpdateTime = newUser.getLastUpdateTime();
			}
			if(newUser.totalFollowYou > 0) {
				this.totalFollowYou = newUser.totalFollowYou;
			}
			if(newUser.totalYouFollow > 0) {
				this.totalYouFollow = newUser.totalYouFollow;
			}
			if(newUser.totalLike > 0) {
				this.totalLike = newUser.totalLike;
			}
			// The lists are merged last, and each one is left alone when newUser's list is null or
			// empty.
			compareArtists(newUser);
			comparePlaylists(newUser.getPlaylists());
			compareGenres(newUser);
		}
	}
	/**
	 * Null, empty and whitespace-only strings all count as unset.
	 */
	private static boolean isSet(String value) {
		return value != null && !value.trim().isEmpty();
	}
	/**
	 * Reads newUser's list directly, so newUser must be non-null here, unlike in compareTo.
	 */
	public void compareArtists(User newUser) {
		compareArtists(newUser.getArtists());
	}
	/**
	 * A null or empty list leaves the artists unchanged. Artists whose ID already exists are merged
	 * through Artist.compareTo, and the rest are appended.
	 */
	public void compareArtists(ArrayList<Artist> newArtists) {
		if(newArtists != null && newArtists.size() >= 1) {
			// With no list yet, a shallow clone of the incoming list is taken and the method
			// returns; the Artist objects inside are then shared with newArtists.
			if(artists == null) {
				try {
					this.artists = (ArrayList<Artist>) newArtists.clone();
					return;
				} catch(Exception ex) {
					this.artists = new ArrayList<Artist>();
				}
			}
			// A linear search for each new item costs about n×m ID comparisons. If the incoming
			// list holds two entries with one ID, the first is appended and the second is then
			// merged into it.
			for(int i = 0; i < newArtists.size(); i++) {
				Artist newArtist = newArtists.get(i);
				boolean bArtistFound = false;
				for(int j = 0; j < artists.size(); j++) {
					if(artists.get(j).getID() == newArtist.getID()) {
						// The stored Artist is kept and updated in place, so other references to
						// it see the new values.
						artists.get(j).compareTo(newArtist);
						bArtistFound = true;
						break;
					}
				}
				if(!bArtistFound) {
					artists.add(newArtist);
				}
			}
		}
	}
	/**
	 * Same rule as for artists, through Playlist.compareTo.
	 */
	public void comparePlaylists(ArrayList<Playlist> newPlaylists) {
		if(newPlaylists != null && newPlaylists.size() >= 1) {
			if(playlists == null) {
				try {
					// Shallow clone, as for artists: the Playlist objects are shared with the
					// caller's list.
					this.playlists = (ArrayList<Playlist>) newPlaylists.clone();
					return;
				} catch(Exception ex) {
					this.playlists = new ArrayList<Playlist>();
				}
			}
			for(int i = 0; i < newPlaylists.size(); i++) {
				Playlist newPlaylist = newPlaylists.get(i);
				boolean bPlaylistFound = false;
				for(int j = 0; j < playlists.size(); j++) {
					if(playlists.get(j).getID() == newPlaylist.getID()) {
						playlists.get(j).compareTo(newPlaylist);
						bPlaylistFound = true;
						break;
					}
				}
				if(!bPlaylistFound) {
					playlists.add(newPlaylist);
				}
			}
		}
	}
	/**
	 * Genre names are the same when their trimmed text matches ignoring case; new names are
	 * appended.
	 */
	public void compareGenres(User newUser) {
		// Reads newUser's list directly, so newUser must be non-null.
		ArrayList<String> newGenres = newUser.getGenre();
		if(newGenres != null && newGenres.size() >= 1) {
			if(genre == null) {
				try {
					this.genre = (ArrayList<String>) newGenres.clone();
					return;
				} catch(Exception ex) {
					this.genre = new ArrayList<String>();
				}
			}
			for(int i = 0; i < newGenres.size(); i++) {
				String newGenre = newGenres.get(i);
				boolean bGenreFound = false;
				for(int j = 0; j < genre.size(); j++) {
					// Trim and case are ignored only for matching; a name that gets appended keeps
					// its original spacing and case. For example, " Rock" is skipped when "rock"
					// is stored, but "Jazz " is added as it is.
					if(genre.get(j).trim().equalsIgnoreCase(newGenre.trim())) {
						bGenreFound = true;
						break;
					}
				}
				if(!bGenreFound) {
					genre.add(newGenre);
				}
			}
		}
	}
}
