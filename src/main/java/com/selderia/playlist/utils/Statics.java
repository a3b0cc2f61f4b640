/*
 * Holds the state that the screens share through static fields: the known users by Facebook id,
 * the current user's id into that map, friend and follow flags, and the shared artists. It also
 * turns server JSON into User, Artist, Playlist and Song objects. getDataFromJSON merges parsed
 * users into the map, so each Facebook id keeps a single User object. url sends every server
 * address to one server when the property is set. The remaining helpers are stateless.
 */
package com.selderia.playlist.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.FacebookFriend;
import com.selderia.playlist.Objects.Genre;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's shared state (the known users keyed by Facebook id, the signed-in user, the liked
 * artists, the Facebook friends) and small helpers.
 */
public final class Statics {

	/** The setting: a Java system property that points every address the app calls at one server. */
	public static final String SERVER_PROPERTY = "playlist.server";

	/** The preference files: FB_ID, USER_ID and the other account data; the first-run flag; the settings. */
	private static final String MUSIC_MAP_PREFS = "MusicMapPrefs";
	private static final String MY_APP_PREFS = "MyAppPrefs";
	private static final String SETTINGS_PREFS = "SettingsPrefs";

	/**
	 * Facebook id of the signed-in user; the current user is the one the users map holds under it.
	 */
	public static String curUserFbId;
	/**
	 * The Facebook friends shown for invitation, and how many of them already use the app.
	 */
	public static ArrayList<FacebookFriend> lstFriends;
	/**
	 * Starts at -1, a value no count can take, until a count is stored.
	 */
	public static int countUseApps = -1;
	/**
	 * Set once the followings, the followers and the users to follow came from the server.
	 */
	public static boolean isFollowingLoaded = false;
	public static boolean isFollowersLoaded = false;
	public static boolean isWhoToFollowLoaded = false;
	/**
	 * When set, song titles and artists are cleaned on the phone and the sync sends no new songs.
	 */
	public static boolean doLocalCleaning = false;

	/**
	 * Keyed by Facebook id. getDataFromJSON keeps one User object per id here, so every list it
	 * builds shares these objects.
	 */
	private static HashMap<String, User> hashUsers = new HashMap<String, User>();
	/**
	 * The current user's artists whose songs other users liked.
	 */
	private static ArrayList<Artist> sharedArtists = new ArrayList<Artist>();

	private Statics() {
	}

	/**
	 * The address to call for {@code address}: as it is when the setting {@code playlist.server} is unset, else
	 * {@code <server>/<host>/<rest>}, so that the server tells the services apart by their host.
	 */
	public static String url(String address) {
		// The property is read on every call, so a change takes effect from the next request.
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return address;
		}
		int hostStart = address.indexOf("://") + 3;
		return server + "/" + address.substring(hostStart);
	}

	public static User getCurrentUser() {
		// Null until curUserFbId is set and that user has been put in the map.
		return hashUsers.get(curUserFbId);
	}

	public static HashMap<String, User> getHashUsers() {
		// Returns the live map itself, so changes made by callers change the shared state.
		return hashUsers;
	}

	public static void clearHashUsers() {
		hashUsers.clear();
	}

	public static User getUserFromHashUsers(String fbid) {
		return hashUsers.get(fbid);
	}

	public static void putUserInHashUsers(String fbid, User user) {
		hashUsers.put(fbid, user);
	}

	public static boolean containsKeyInHashUsers(String fbid) {
		return hashUsers.containsKey(fbid);
	}

	public static SharedPreferences getMusicMapPrefs(Context context) {
		return context.getSharedPreferences(MUSIC_MAP_PREFS, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getMyAppPrefs(Context context) {
		return context.getSharedPreferences(MY_APP_PREFS, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSettingsPrefs(Context context) {
		return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
	}

	public static ArrayList<Artist> getSharedArtists() {
		return sharedArtists;
	}

	/**
	 * The shared artist at this position of the list, or null past its end.
	 */
	public static Artist getSharedArtist(int position) {
		// The bounds check makes a stale list position give null instead of an
		// IndexOutOfBoundsException.
		if (position < 0 || position >= sharedArtists.size()) {
			return null;
		}
		return sharedArtists.get(position);
	}

	public static void addArtistToSharedArtists(Artist artist) {
		sharedArtists.add(artist);
	}

	/**
	 * The artist of a playlist as a plain Artist; its songs are the playlist's songs of that
	 * artist.
	 */
	public static Artist getArtistFromPlaylistArtist(PlaylistArtist playlistArtist) {
		// Builds a new Artist and leaves the PlaylistArtist unchanged.
		Artist artist = new Artist();
		artist.setID(playlistArtist.getID());
		artist.setName(playlistArtist.getName());
		artist.setAvatar(playlistArtist.getAvatar());
		artist.setGlobalPlaylist(playlistArtist.getGlobalPlaylist());
		artist.setLiked(playlistArtist.isLiked());
		artist.setStartLike(playlistArtist.getStartLike());
		artist.setEndLike(playlistArtist.getEndLike());
		artist.setUserArtistId(playlistArtist.getUserArtistId());
		artist.setHasArtist(playlistArtist.isHasArtist());
		artist.setLatUpdate(playlistArtist.getLatUpdate());
		artist.setLikeTime(playlistArtist.getLikeTime());
		// The new list holds the same song objects, so a song edited through either artist changes
		// in both. When the songs are null, the Artist's songs are not set.
		if (playlistArtist.getSongs() != null) {
			ArrayList<Song> songs = new ArrayList<Song>();
			for (PlaylistArSong song : playlistArtist.getSongs()) {
				songs.add(song);
			}
			artist.setSongs(songs);
		}
		return artist;
	}

	/**
	 * The first artist of the list with this ID, or null.
	 */
	public static PlaylistArtist getArtistById(ArrayList<PlaylistArtist> artists, int id) {
		// A linear scan where the first match wins, so duplicate IDs resolve to the earliest
		// artist.
		for (PlaylistArtist artist : artists) {
			if (artist.getID() == id) {
				return artist;
			}
		}
		return null;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so it is checked before
		// isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * How alike two strings are, in percent (0 to 100), ignoring letter case: twice the number of
	 * characters they share, counted as in PHP's similar_text, over their total length.
	 */
	public static int similarText(String first, String second) {
		// Both strings are lowercased in the default locale, so the result can change with the
		// device language, as with the Turkish I.
		String a = first.toLowerCase(Locale.getDefault());
		String b = second.toLowerCase(Locale.getDefault());
		// Two empty strings would divide by zero, so they score 0 percent.
		if (a.length() + b.length() == 0) {
			return 0;
		}
		// Integer division truncates. For example, world and word share "wor" plus "d", 4
		// characters, so the result is 4 × 200 / 9 = 88.
		return commonChars(a, b) * 200 / (a.length() + b.length());
	}

	/**
	 * The longest common substring, plus what the parts left and right of it share in turn.
	 */
	private static int commonChars(String a, String b) {
		// Tries every pair of start positions to find the longest common run; on a tie the
		// earliest start in a, then in b, is kept. It then recurses on the text left of the run
		// and the text right of it. Each level takes time of about the product of the lengths
		// times the shorter length.
		int max = 0, posA = 0, posB = 0;
		for (int i = 0; i < a.length(); i++) {
			for (int j = 0; j < b.length(); j++) {
				int k = 0;
				while (i + k < a.length() && j + k < b.length() && a.charAt(i + k) == b.charAt(j + k)) {
					k++;
				}
				if (k > max) {
					max = k;
					posA = i;
					posB = j;
				}
			}
		}
		// The recursion ends when no character is shared, which includes the case where either
		// string is empty.
		if (max == 0) {
			return 0;
		}
		return max + commonChars(a.substring(0, posA), b.substring(0, posB))
				+ commonChars(a.substring(posA + max), b.substring(posB + max));
	}

	public static int PixelFromDp(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 +
		// 0.5, which is 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// The parsers of the server's users, artists and playlists; the JSON formats are written down at the
	// top of the replacement server (stubs/server/ReplacementServer.java).

	private static final String TAG = "Statics";

	/**
	 * The users of a JSON array of users, as they came; an empty list when the text is no such array.
	 */
	public static ArrayList<User> getUsersFromJSON(String json) {
		// A parse error at any entry stops the loop. The users read before it are returned, or
		// none when the text is not an array.
		ArrayList<User> users = new ArrayList<User>();
		try {
			JSONArray jUsers = new JSONArray(json);
			for (int i = 0; i < jUsers.length(); i++) {
				users.add(getUserFromJSON(jUsers.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "getUsersFromJSON: " + e.getMessage());
		}
		return users;
	}

	/**
	 * Every key is required. A missing one throws JSONException, which getUsersFromJSON turns into
	 * a shorter list.
	 */
	public static User getUserFromJSON(JSONObject json) throws JSONException {
		User user = new User();
		user.setID(json.getInt("id"));
		user.setFbid(json.getString("fbid"));
		user.setUserName(json.getString("username"));
		user.setFirstName(json.getString("first_name"));
		user.setLastName(json.getString("last_name"));
		user.setFullName(json.getString("full_name"));
		user.setEmail(json.getString("email"));
		user.setBirthday(json.getString("birthday"));
		user.setCity(json.getString("city"));
		user.setCountry(json.getString("country"));
		user.setAddress(json.getString("address"));
		user.setLat(json.getDouble("lat"));
		user.setLon(json.getDouble("lon"));
		user.setAboutMe(json.getString("about_me"));
		user.setGender(json.getString("gender"));
		user.setReligion(json.getString("religion"));
		user.setDeviceId(json.getString("device_id"));
		user.setJoinDate(json.getLong("join_date"));
		user.setGcmRegId(json.getString("gcm_regid"));
		user.setNoSong(json.getInt("songs_count"));
		user.setArtistcount(json.getInt("artists_count"));
		user.setPercentage(json.getInt("percentage"));
		user.setLastUpdate(json.getString("last_added"));
		user.setNoLastAdd(json.getInt("no_last_add"));
		user.setLastUpdateTime(json.getLong("last_added_time"));
		user.setFollowed(json.getBoolean("is_followed"));
		user.setFollowMe(json.getBoolean("is_follow_me"));
		return user;
	}

	/**
	 * Fills users from a JSON array of users, each merged into the known users (and the list holds the
	 * known one), until the task is cancelled. The user with fbid is the one who asked: he is known but
	 * left out of the list. The context is not used: the local database gets the users from
	 * GetUsersPercentageTask, which GetUsersDataTask starts once getAllUsers is read.
	 */
	public static void getDataFromJSON(AsyncTask<?, ?, ?> task, String json, String fbid, ArrayList<User> users, Context context) {
		// Cancellation is checked before each user, so a cancelled task leaves users and the map
		// only partly filled.
		ArrayList<User> read = getUsersFromJSON(json);
		for (int i = 0; i < read.size() && (task == null || !task.isCancelled()); i++) {
			User user = read.get(i);
			User known = getUserFromHashUsers(user.getFbid());
			if (known != null) {
				// The known object is kept and listed; the fresh copy is passed to its compareTo
				// and then dropped.
				known.compareTo(user);
				user = known;
			} else {
				putUserInHashUsers(user.getFbid(), user);
			}
			// The asker is still merged into the map above and is only left out of users.
			if (!user.getFbid().equals(fbid)) {
				users.add(user);
			}
		}
	}

	/**
	 * Reads the users of getAllUsers: the one with fbid becomes the current user, and every user is
	 * known. GetUsersPercentageTask, which follows, saves them in the local database.
	 */
	public static void getCurrentUserAndSaveRestInDB(String json, String fbid, Context context) {
		// Set before parsing, so getCurrentUser finds this user once the map holds him. The list
		// of the other users is discarded.
		curUserFbId = fbid;
		getDataFromJSON(null, json, fbid, new ArrayList<User>(), context);
	}

	/**
	 * The artists of a page of getArtists/getOthersArtists ({"artists":[...]}) with their songs and the
	 * user's genres of them.
	 */
	public static ArrayList<Artist> getArtistFromJSON(JSONObject json, User user) throws JSONException {
		// Every key of an artist, of its genres and of its songs is required, and one missing key
		// fails the whole page. user must not be null, because each genre takes its ID.
		ArrayList<Artist> artists = new ArrayList<Artist>();
		JSONArray jArtists = json.getJSONArray("artists");
		for (int i = 0; i < jArtists.length(); i++) {
			JSONObject jArtist = jArtists.getJSONObject(i);
			Artist artist = new Artist();
			artist.setID(jArtist.getInt("id"));
			artist.setName(jArtist.getString("name"));
			artist.setAvatar(jArtist.getString("avatar"));
			artist.setUserArtistId(jArtist.getInt("user_artist_id"));
			artist.setLiked(jArtist.getBoolean("is_liked"));
			artist.setStartLike(jArtist.getLong("start_like"));
			artist.setEndLike(jArtist.getLong("end_like"));
			artist.setGlobalPlaylist(jArtist.getInt("global_playlist"));
			artist.setHasArtist(jArtist.getBoolean("has_artist"));
			artist.setLatUpdate(jArtist.getLong("last_update"));
			ArrayList<Genre> genres = new ArrayList<Genre>();
			JSONArray jGenres = jArtist.getJSONArray("genres");
			for (int j = 0; j < jGenres.length(); j++) {
				Genre genre = new Genre();
				genre.setGenreName(jGenres.getString(j));
				genre.setArtistId(artist.getID());
				genre.setUserID(user.getID());
				genres.add(genre);
			}
			artist.setGenres(genres);
			ArrayList<Song> songs = new ArrayList<Song>();
			JSONArray jSongs = jArtist.getJSONArray("songs");
			for (int j = 0; j < jSongs.length(); j++) {
				Song song = new Song();
				// Songs take the artist's avatar, because setSongFromJSON reads no avatar of its
				// own.
				setSongFromJSON(song, jSongs.getJSONObject(j), artist.getAvatar());
				songs.add(song);
			}
			artist.setSongs(songs);
			artists.add(artist);
		}
		return artists;
	}

	public static ArrayList<Playlist> getPlaylistFromJSON(String json) throws JSONException {
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		// The text must be a JSON array. Any bad entry throws, and no playlists are returned.
		JSONArray jPlaylists = new JSONArray(json);
		for (int i = 0; i < jPlaylists.length(); i++) {
			JSONObject jPlaylist = jPlaylists.getJSONObject(i);
			playlists.add(new Playlist(jPlaylist.getInt("id"), jPlaylist.getString("user_id"), jPlaylist.getString("playlist_name"),
					jPlaylist.getLong("date_added"), jPlaylist.getLong("last_update"), jPlaylist.getString("artist_avatar"),
					jPlaylist.getInt("track_count")));
		}
		return playlists;
	}

	/**
	 * The artists of a playlist ({"artists":[...]}) with the playlist's songs of each, which the
	 * server already has (synced).
	 */
	public static ArrayList<PlaylistArtist> getPlaylistArtistFromJSON(JSONObject json, int userId, int playlistId) throws JSONException {
		// Works like getArtistFromJSON but reads no genres, and tags each artist and each song
		// with playlistId.
		ArrayList<PlaylistArtist> artists = new ArrayList<PlaylistArtist>();
		JSONArray jArtists = json.getJSONArray("artists");
		for (int i = 0; i < jArtists.length(); i++) {
			JSONObject jArtist = jArtists.getJSONObject(i);
			PlaylistArtist artist = new PlaylistArtist();
			artist.setID(jArtist.getInt("id"));
			artist.setName(jArtist.getString("name"));
			artist.setAvatar(jArtist.getString("avatar"));
			artist.setUserArtistId(jArtist.getInt("user_artist_id"));
			artist.setLiked(jArtist.getBoolean("is_liked"));
			artist.setStartLike(jArtist.getLong("start_like"));
			artist.setEndLike(jArtist.getLong("end_like"));
			artist.setGlobalPlaylist(jArtist.getInt("global_playlist"));
			artist.setHasArtist(jArtist.getBoolean("has_artist"));
			artist.setLatUpdate(jArtist.getLong("last_update"));
			artist.setPlaylistId(playlistId);
			ArrayList<PlaylistArSong> songs = new ArrayList<PlaylistArSong>();
			JSONArray jSongs = jArtist.getJSONArray("songs");
			for (int j = 0; j < jSongs.length(); j++) {
				PlaylistArSong song = new PlaylistArSong();
				setSongFromJSON(song, jSongs.getJSONObject(j), artist.getAvatar());
				// This runs after setSongFromJSON, so userId overrides the user_id from the song
				// JSON. The value 1 marks the song as already on the server.
				song.setUserId(userId);
				song.setPlaylistId(playlistId);
				song.setIsSynch(1);
				songs.add(song);
			}
			artist.setSongs(songs);
			artists.add(artist);
		}
		return artists;
	}

	private static void setSongFromJSON(Song song, JSONObject json, String artistAvatar) throws JSONException {
		song.setID(json.getInt("id"));
		song.setTitle(json.getString("title"));
		song.setTitle_cleaned(json.getString("title_cleaned"));
		song.setAlbum(json.getString("album"));
		song.setArtistId(json.getInt("artist_id"));
		song.setArtistName(json.getString("artist_name"));
		song.setArtistAvatar(artistAvatar);
		song.setUserId(json.getInt("user_id"));
		song.setDeviceId(json.getString("device_id"));
		song.setLiked(json.getBoolean("is_liked"));
		song.setHasSong(json.getBoolean("has_song"));
		song.setStartLike(json.getLong("start_like"));
		song.setEndLike(json.getLong("end_like"));
		// The regions us and gb each get a track id and a buy link, and all four keys are
		// required.
		song.set7DigigtalTrackId(json.getString("7digital_track_id_us"), "us");
		song.set7DigigtalTrackId(json.getString("7digital_track_id_gb"), "gb");
		song.setBuyLink(json.getString("buy_link_us"), "us");
		song.setBuyLink(json.getString("buy_link_gb"), "gb");
	}
}
