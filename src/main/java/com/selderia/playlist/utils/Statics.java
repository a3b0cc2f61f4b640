package com.selderia.playlist.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.FacebookFriend;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;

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
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return address;
		}
		int hostStart = address.indexOf("://") + 3;
		return server + "/" + address.substring(hostStart);
	}

	public static User getCurrentUser() {
		return hashUsers.get(curUserFbId);
	}

	public static HashMap<String, User> getHashUsers() {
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
		for (PlaylistArtist artist : artists) {
			if (artist.getID() == id) {
				return artist;
			}
		}
		return null;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
		String a = first.toLowerCase(Locale.getDefault());
		String b = second.toLowerCase(Locale.getDefault());
		if (a.length() + b.length() == 0) {
			return 0;
		}
		return commonChars(a, b) * 200 / (a.length() + b.length());
	}

	/**
	 * The longest common substring, plus what the parts left and right of it share in turn.
	 */
	private static int commonChars(String a, String b) {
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
		if (max == 0) {
			return 0;
		}
		return max + commonChars(a.substring(0, posA), b.substring(0, posB))
				+ commonChars(a.substring(posA + max), b.substring(posB + max));
	}

	public static int PixelFromDp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
