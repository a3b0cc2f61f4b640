/*
 * Replacement server: stands in for the app's backend (api/users.php, api/artists.php, api/songs.php on
 * 203.0.113.10 and 203.0.113.1) and for the outside services the app calls (SoundCloud, 7digital, the YouTube
 * search, Facebook's Graph), for runs and tests on this machine. It answers under /<original host>/<path>, the
 * form Statics.url gives every address when the setting playlist.server points here. It keeps its state in memory
 * (users, follows, songs, artists, genres, likes, playlists, GCM registrations, buy links, Facebook posts and
 * requests) and computes every answer from it. The Facebook accounts and their friends come from one data file,
 * stubs/server/facebook-accounts.json (or the file the second argument or the property playlist.accounts names).
 * The SoundCloud, 7digital and YouTube catalogues are the songs users have synced; audio is a tone it makes,
 * pictures are PNGs it makes.
 *
 * Start: java stubs/server/ReplacementServer.java 8080   (binds 127.0.0.1; tests call ReplacementServer.start(0))
 *
 * The JSON formats that the app's code leaves open (parsed by Statics; times are milliseconds; "viewer" is the user
 * who asks, given by the call's fbid/curFbId/device_user_id):
 *  user     {"id":3,"fbid":"..","username":"..","first_name":"..","last_name":"..","full_name":"..","email":"..",
 *            "birthday":"MM/DD/YYYY","city":"..","country":"..","address":"<Facebook location name>","lat":0.0,
 *            "lon":0.0,"about_me":"..","gender":"..","religion":"..","device_id":"..","join_date":ms,
 *            "gcm_regid":"..","songs_count":12,"artists_count":4,"percentage":25 (match with the viewer),
 *            "last_added":"<title> - <artist> of the last sync","no_last_add":3 (songs in it),
 *            "last_added_time":ms,"is_followed":true (the viewer follows him),"is_follow_me":false}
 *           getAllUsers, getUserByType, getNearByUsers, searchUser, getGlobalPlaylistUsers: an array of users;
 *           getUserDetails: one user object; updateLatestData: an array with the one user.
 *  artist   {"id":7,"name":"..","avatar":"<picture URL>","user_artist_id":31 (the owner's link to the artist, for
 *            likeArtist),"is_liked":false,"start_like":ms,"end_like":ms (the viewer's like of that link),
 *            "global_playlist":2 (other users who have the artist),"has_artist":true (the viewer has it too),
 *            "last_update":ms,"genres":["Rock"],"songs":[song,..]}
 *  song     {"id":12,"title":"..","title_cleaned":"..","album":"..","artist_id":7,"artist_name":"..","user_id":3,
 *            "device_id":"..","is_liked":false,"has_song":true,"start_like":ms,"end_like":ms,
 *            "7digital_track_id_us":"","7digital_track_id_gb":"","buy_link_us":"","buy_link_gb":""}
 *           getArtists/getOthersArtists: [{"artists":[artist,..]}] a page (page=1,2..; getOthersArtists gives all
 *           on page 1); [] past the last page. flag=1: only artists changed since the owner's changeArtistFlag.
 *  playlist {"id":5,"user_id":"3","playlist_name":"..","date_added":ms,"last_update":ms,"artist_avatar":"..",
 *            "track_count":4}   getUserPlaylists: an array of playlists.
 *  playlist tracks  getUserPlaylistTracks: {"artists":[artist with its songs in the playlist,..]}, seen by the
 *            owner; {"message":".."} when there is no such playlist.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ReplacementServer {
	private final HttpServer http;
	private final String url;

	public static void main(String[] args) throws IOException {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		System.out.println("Replacement server at " + server.url());
	}

	/** Starts a server on 127.0.0.1:port (0: a free port) with the default accounts file. */
	public static ReplacementServer start(int port) throws IOException {
		return start(port, null);
	}

	public static ReplacementServer start(int port, String accountsFile) throws IOException {
		String file = accountsFile != null ? accountsFile : System.getProperty("playlist.accounts", "stubs/server/facebook-accounts.json");
		return new ReplacementServer(port, new Backend(Json.list(Json.parse(Files.readString(Path.of(file))))));
	}

	private ReplacementServer(int port, Backend backend) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", x -> serve(x, backend));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The base address to give the setting playlist.server, e.g. http://127.0.0.1:8080 */
	public String url() {
		return url;
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange x, Backend backend) throws IOException {
		Reply reply;
		try {
			String path = x.getRequestURI().getRawPath().substring(1);
			int slash = path.indexOf('/');
			String host = slash < 0 ? path : path.substring(0, slash), rest = slash < 0 ? "" : path.substring(slash + 1);
			String hostHeader = x.getRequestHeaders().getFirst("Host");
			String base = hostHeader != null ? "http://" + hostHeader : url;
			Map<String, String> p = params(x);
			synchronized (backend) {
				reply = backend.answer(host, rest, x.getRequestMethod(), p, base);
			}
		} catch (Exception e) {
			reply = Reply.json(500, Json.obj("status", "error", "message", String.valueOf(e)));
		}
		x.getResponseHeaders().set("Content-Type", reply.type);
		x.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** The query string and a form body together, the body winning (PHP's $_REQUEST). */
	private static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = x.getRequestURI().getRawQuery(), type = x.getRequestHeaders().getFirst("Content-Type");
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
		for (String pair : ((query == null ? "" : query) + "&" + (form ? body : "")).split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}
}

final class Reply {
	final int status;
	final String type;
	final byte[] body;

	Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	static Reply json(Object value) {
		return json(200, value);
	}

	static Reply json(int status, Object value) {
		return text(status, "application/json; charset=utf-8", Json.write(value));
	}

	static Reply text(int status, String type, String text) {
		return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
	}
}

/** The backend's state and every answer, by host and path. */
final class Backend {
	static final int PAGE = 25;
	static final String UNKNOWN_AVATAR = "/203.0.113.10/images/unknow_avatar.png";

	static final class User {
		int id;
		String fbid, username = "", deviceId = "", lastAdded = "";
		Map<String, Object> fb = new HashMap<>();
		Double lat, lon;
		long joinDate, lastAddedTime;
		int noLastAdd;
		boolean loggedIn;
		final Set<String> regIds = new LinkedHashSet<>();
	}

	static final class Artist {
		int id;
		String name;
	}

	static final class Song {
		int id;
		Artist artist;
		String title, album;
		final Map<String, String> trackId = new HashMap<>(), buyLink = new HashMap<>();
	}

	/** A user's link to an artist (user_artist_id), with his genres for it. */
	static final class Owned {
		int id;
		User user;
		Artist artist;
		long lastUpdate;
		boolean acked;
		final Set<String> genres = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	}

	/** A song on a user's phone, with the title and artist as the phone has them. */
	static final class Copy {
		User user;
		Song song;
		String title, artist, deviceId;
		boolean deleted, acked;
	}

	/** A user's like of a song or of a user's link to an artist. */
	static final class Like {
		User user;
		Object target;
		boolean liked;
		long start, end;
	}

	static final class Playlist {
		int id;
		User owner;
		String name;
		long added, updated;
		final List<Song> tracks = new ArrayList<>();
	}

	private final List<Map<String, Object>> accounts = new ArrayList<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Artist> artists = new LinkedHashMap<>();
	private final Map<String, Song> songs = new LinkedHashMap<>();
	private final List<Owned> owned = new ArrayList<>();
	private final List<Copy> copies = new ArrayList<>();
	private final List<Like> likes = new ArrayList<>();
	private final Map<String, Long> follows = new HashMap<>();
	private final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
	private final List<Map<String, Object>> posts = new ArrayList<>(), requests = new ArrayList<>();
	private int userSeq, artistSeq, songSeq, ownedSeq, playlistSeq;

	Backend(List<Object> accountList) {
		for (Object account : accountList)
			accounts.add(Json.map(account));
	}

	Reply answer(String host, String rest, String method, Map<String, String> p, String base) {
		switch (host) {
		case "203.0.113.10":
		case "203.0.113.1":
			if (rest.startsWith("images/"))
				return picture(rest, new Color(0x8899aa));
			if (!rest.matches("api/(users|artists|songs)\\.php"))
				break;
			Object answer = backend(rest.substring(4, rest.length() - 4) + ":" + s(p, "function"), p, base);
			return answer instanceof String ? Reply.text(200, "text/plain; charset=utf-8", (String) answer)
					: Reply.json(answer != null ? 200 : 404, answer != null ? answer : Json.obj("status", "error", "message", "Unknown function"));
		case "api.soundcloud.com":
			// No client_id is needed here, though the SoundCloud API requires one, and only songs
			// that users have synced are found.
			if (rest.equals("tracks"))
				return Reply.json(soundCloud(search(s(p, "q")), n(p, "limit", 10), base));
			// The WAV is served directly; SoundCloud's download URL answers with a redirect to the
			// file instead.
			if (rest.matches("tracks/\\d+/download") && song(rest.split("/")[1]) != null)
				return new Reply(200, "audio/wav", Media.tone(Integer.parseInt(rest.split("/")[1])));
			break;
		case "api.7digital.com":
			// No oauth_consumer_key is checked, though the 7digital API requires one.
			if (rest.equals("1.2/track/search"))
				return xml(sevenDigitalSearch(search(s(p, "q")), n(p, "pageSize", 10), base));
			if (rest.equals("1.2/track/details"))
				return xml(sevenDigitalDetails(song(s(p, "trackid")), base));
			break;
		case "previews.7digital.com":
			// Gives a two-second WAV tone where 7digital's clip service gives an MP3 preview.
			if (rest.matches("clip/\\d+") && song(rest.substring(5)) != null)
				return new Reply(200, "audio/wav", Media.tone(Integer.parseInt(rest.substring(5))));
			break;
		case "www.7digital.com":
			Song bought = rest.startsWith("buy/") ? song(rest.substring(4)) : null;
			if (bought != null)
				return Reply.text(200, "text/html; charset=utf-8", "<html><head><title>Buy " + Xml.esc(bought.title)
						+ "</title></head><body><h1>" + Xml.esc(bought.title) + "</h1><p>" + Xml.esc(bought.artist.name) + " - "
						+ Xml.esc(bought.album) + "</p><p>Track " + bought.id + ": buy the download</p></body></html>");
			break;
		case "www.googleapis.com":
			// The key parameter that the YouTube Data API requires is not checked here.
			if (rest.equals("youtube/v3/search"))
				return Reply.json(youTube(search(s(p, "q")), n(p, "maxResults", 5)));
			break;
		case "graph.facebook.com":
			return graph(rest, method, p, base);
		}
		return Reply.json(404, Json.obj("status", "error", "message", "Not found: /" + host + "/" + rest));
	}

	// ------------------------------------------------------------------ the backend's functions

	private Object backend(String call, Map<String, String> p, String base) {
		long now = System.currentTimeMillis();
		User user = user(s(p, "user_id"));
		switch (call) {
		case "users:saveUserData": {
			String fbid = s(p, "fbid");
			if (fbid.isEmpty())
				return Json.obj("response", Json.obj("message", "fbid missing"));
			User u = users.get(fbid);
			if (u == null) {
				u = new User();
				u.id = ++userSeq;
				u.fbid = fbid;
				u.joinDate = now;
				users.put(fbid, u);
			}
			u.username = s(p, "fbusername");
			u.deviceId = s(p, "device_id");
			try {
				u.fb = Json.map(Json.parse(s(p, "fbjson")));
			} catch (RuntimeException e) {
				u.fb = new HashMap<>();
			}
			u.loggedIn = true;
			return Json.obj("response", Json.obj("userid", u.id));
		}
		case "users:getAllUsers": {
			User viewer = users.get(s(p, "fbid"));
			return viewer == null ? List.of() : usersJson(users.values(), viewer);
		}
		case "users:getUserDetails": {
			User u = users.get(s(p, "fbid"));
			return u == null ? Json.obj("message", "User not found") : userJson(u, users.get(s(p, "curFbId")));
		}
		case "users:getUserByType": {
			User viewer = users.get(s(p, "fbid"));
			List<User> found = new ArrayList<>();
			for (User u : users.values()) {
				if (viewer == null || u == viewer)
					continue;
				switch (s(p, "type")) {
				case "0": if (follows(viewer, u)) found.add(u); break;
				case "1": if (follows(u, viewer)) found.add(u); break;
				case "2": if (!follows(viewer, u) && match(viewer, u) > 0) found.add(u); break;
				}
			}
			if (s(p, "type").equals("2"))
				found.sort(Comparator.comparingInt(u -> -match(viewer, u)));
			return usersJson(found, viewer);
		}
		case "users:getNearByUsers": {
			User viewer = users.get(s(p, "fbid"));
			double lat = d(p, "lat"), lon = d(p, "long"), radius = d(p, "radius");
			List<User> near = new ArrayList<>();
			for (User u : users.values())
				if (u != viewer && u.lat != null && km(lat, lon, u.lat, u.lon) <= radius)
					near.add(u);
			near.sort(Comparator.comparingDouble(u -> km(lat, lon, u.lat, u.lon)));
			return usersJson(near, viewer);
		}
		case "users:searchUser": {
			User viewer = users.get(s(p, "fbid"));
			String q = s(p, "q").toLowerCase(Locale.ROOT);
			List<User> found = new ArrayList<>();
			for (User u : users.values())
				if (u != viewer && !q.isEmpty() && (fullName(u) + " " + u.username).toLowerCase(Locale.ROOT).contains(q))
					found.add(u);
			return usersJson(found, viewer);
		}
		case "users:getPercentage": {
			User viewer = users.get(s(p, "fbid"));
			return List.of(Json.obj("percentage", user == null || viewer == null ? 0 : match(viewer, user)));
		}
		case "users:getLikeData":
			return likeData(users.get(s(p, "fbid")), base);
		case "users:getUserLikeData": {
			User u = users.get(s(p, "fbid"));
			Map<String, Object> data = new LinkedHashMap<>();
			for (String category : new String[] { "games", "movies", "schools", "books", "others" }) {
				List<Object> titles = new ArrayList<>();
				for (String title : interests(u, category))
					titles.add(Json.obj("title", title));
				data.put(category, titles);
			}
			return data;
		}
		case "users:follow": {
			User follower = user(s(p, "follower_id")), followed = user(s(p, "followed_id"));
			if (follower == null || followed == null || follower == followed)
				return Json.obj("status", "error", "message", "No such users");
			if (s(p, "followed").equals("1"))
				follows.putIfAbsent(follower.id + ":" + followed.id, now);
			else
				follows.remove(follower.id + ":" + followed.id);
			return Json.obj("status", "success");
		}
		case "users:logout": {
			User u = users.get(s(p, "fbid"));
			if (u == null)
				return Json.obj("status", "error", "message", "User not found");
			u.loggedIn = false;
			u.regIds.clear();
			return Json.obj("status", "success");
		}
		case "users:registerGCM":
			if (user == null || s(p, "reg_id").isEmpty())
				return Json.obj("status", "error", "message", "No such user");
			for (User u : users.values())
				u.regIds.remove(s(p, "reg_id"));
			user.regIds.add(s(p, "reg_id"));
			return Json.obj("status", "success");
		case "users:unregisterGCM":
			for (User u : users.values())
				u.regIds.remove(s(p, "reg_id"));
			return Json.obj("status", "success");
		case "users:updateLocation":
			if (user == null)
				return Json.obj("status", "error", "message", "No such user");
			user.lat = d(p, "lat");
			user.lon = d(p, "long");
			return Json.obj("status", "success");
		case "users:updateLatestData":
			return user == null ? List.of() : List.of(userJson(user, user));

		case "artists:getArtists":
		case "artists:getOthersArtists": {
			boolean own = call.endsWith("getArtists");
			User owner = own ? users.get(s(p, "fbid")) : user, viewer = own ? owner : user(s(p, "device_user_id"));
			if (owner == null || viewer == null)
				return List.of();
			List<Object> page = new ArrayList<>();
			Map<Artist, Integer> holders = holders();
			for (Owned o : links(owner))
				if (!own || !s(p, "flag").equals("1") || !o.acked)
					page.add(artistJson(o.artist, o, songsOf(owner, o.artist), viewer, holders, base));
			int from = own ? (n(p, "page", 1) - 1) * PAGE : n(p, "page", 1) > 1 ? page.size() : 0;
			int to = own ? Math.min(page.size(), from + PAGE) : page.size();
			return from >= to ? List.of() : List.of(Json.obj("artists", page.subList(from, to)));
		}
		case "artists:changeArtistFlag": {
			Map<String, Object> data = Json.map(Json.parse(s(p, "data")));
			Set<String> ids = new HashSet<>();
			for (Object o : Json.list(data.get("artist_id")))
				ids.add(String.valueOf(Json.map(o).get("id")));
			for (Owned o : owned)
				if (String.valueOf(o.user.id).equals(String.valueOf(data.get("user_id"))) && ids.contains(String.valueOf(o.artist.id)))
					o.acked = true;
			return Json.obj("status", "success");
		}
		case "artists:getArtistAvatar": {
			for (Artist a : artists.values())
				if (String.valueOf(a.id).equals(s(p, "artist_id")) || a.name.equalsIgnoreCase(s(p, "artist_name")))
					return avatar(a, base);
			return base + UNKNOWN_AVATAR;
		}
		case "artists:likeArtist": {
			Owned link = null;
			for (Owned o : owned)
				if (String.valueOf(o.id).equals(s(p, "user_artist_id")))
					link = o;
			if (user == null || link == null)
				return Json.obj("status", "error", "message", "No such user or artist");
			like(user, link, s(p, "liked").equals("1"), now);
			return Json.obj("status", "success");
		}
		case "artists:getGlobalPlaylistUsers": {
			List<User> found = new ArrayList<>();
			for (User u : users.values())
				if (u != user && holds(u, s(p, "artist_id")))
					found.add(u);
			return usersJson(found, user);
		}
		case "artists:getBooksByArtist":
		case "artists:getMoviesByArtist":
		case "artists:getSchoolsByArtist":
		case "artists:getGamesByArtist":
		case "artists:getOthersByArtist": // books, movies, schools, games, others
			return fansLike(call.substring(11, call.length() - 8).toLowerCase(Locale.ROOT), s(p, "name"));

		case "songs:get_songs": {
			List<Object> list = new ArrayList<>();
			for (Copy c : copies)
				if (c.user == user && (!s(p, "flag").equals("1") || !c.acked))
					list.add(Json.obj("id", c.song.id, "artist_id", c.song.artist.id, "title", c.title, "title_cleaned", c.song.title,
							"artist", c.artist, "artist_cleaned", c.song.artist.name, "deleted", c.deleted, "device_id", c.deviceId));
			return Json.obj("response", Json.obj("songs", list));
		}
		case "songs:sync_song":
			return sync(Json.map(Json.map(Json.parse(s(p, "data"))).get("data")), now);
		case "songs:changeSongsFlag": {
			Map<String, Object> data = Json.map(Json.parse(s(p, "data")));
			Set<String> ids = new HashSet<>();
			for (Object o : Json.list(data.get("songs")))
				ids.add(String.valueOf(Json.map(o).get("id")));
			for (Copy c : copies)
				if (String.valueOf(c.user.id).equals(String.valueOf(data.get("user_id"))) && ids.contains(String.valueOf(c.song.id)))
					c.acked = true;
			return Json.obj("status", "success");
		}
		case "songs:getUserPlaylists": {
			if (user == null)
				return Json.obj("message", "No such user");
			List<Object> list = new ArrayList<>();
			for (Playlist pl : playlists.values())
				if (pl.owner == user)
					list.add(Json.obj("id", pl.id, "user_id", "" + pl.owner.id, "playlist_name", pl.name, "date_added", pl.added,
							"last_update", pl.updated, "artist_avatar", pl.tracks.isEmpty() ? "" : avatar(pl.tracks.get(pl.tracks.size() - 1).artist, base),
							"track_count", pl.tracks.size()));
			return list;
		}
		case "songs:getUserPlaylistTracks": {
			Playlist pl = playlists.get(n(p, "playlist_id", 0));
			if (pl == null)
				return Json.obj("message", "No such playlist");
			Map<Artist, List<Song>> byArtist = new LinkedHashMap<>();
			for (Song song : pl.tracks)
				byArtist.computeIfAbsent(song.artist, a -> new ArrayList<>()).add(song);
			List<Object> list = new ArrayList<>();
			Map<Artist, Integer> holders = holders();
			for (Map.Entry<Artist, List<Song>> e : byArtist.entrySet())
				list.add(artistJson(e.getKey(), link(pl.owner, e.getKey(), false), e.getValue(), pl.owner, holders, base));
			return Json.obj("artists", list);
		}
		case "songs:addPlayList": {
			if (user == null || s(p, "playlist_name").isEmpty())
				return Json.obj("message", "No such user or no name");
			Playlist pl = new Playlist();
			pl.id = ++playlistSeq;
			pl.owner = user;
			pl.name = s(p, "playlist_name");
			pl.added = pl.updated = now;
			playlists.put(pl.id, pl);
			return Json.obj("message", "Playlist successfully added", "Playlist",
					Json.obj("id", "" + pl.id, "user_id", "" + user.id, "playlist_name", pl.name, "date_added", "" + pl.added));
		}
		case "songs:addTrackToPlaylist": {
			Playlist pl = playlists.get(n(p, "playlist_id", 0));
			Song song = song(s(p, "song_id"));
			if (pl == null || song == null || pl.owner != user)
				return Json.obj("message", "No such playlist or song");
			if (pl.tracks.contains(song))
				return Json.obj("message", "Track already exists in playlist");
			pl.tracks.add(song);
			pl.updated = now;
			return Json.obj("message", "Track successfully added");
		}
		case "songs:deletePlayList":
			return Json.obj("message", playlists.remove(n(p, "playlist_id", 0)) != null ? "Playlist successfully deleted" : "No such playlist");
		case "songs:renamePlayList": {
			Playlist pl = playlists.get(n(p, "playlist_id", 0));
			if (pl == null || pl.owner != user || s(p, "playlist_name").isEmpty())
				return Json.obj("message", "No such playlist of this user");
			pl.name = s(p, "playlist_name");
			pl.updated = now;
			return Json.obj("message", "Playlist successfully renamed");
		}
		case "songs:likeSong": {
			Song song = song(s(p, "song_id"));
			if (user == null || song == null)
				return Json.obj("message", "No such user or song");
			like(user, song, s(p, "liked").equals("1"), now);
			return Json.obj("message", "Song successfully liked");
		}
		case "songs:submitBuyLink": {
			Song song = song(s(p, "song_id"));
			String country = s(p, "country").toLowerCase(Locale.ROOT).equals("us") ? "us" : "gb";
			if (song == null)
				return Json.obj("status", "error", "message", "No such song");
			song.trackId.put(country, s(p, "track_id"));
			song.buyLink.put(country, s(p, "buy_link"));
			return Json.obj("status", "success");
		}
		}
		return null;
	}

	/** sync_song: the songs a phone added (sAdd) and removed (sDel). */
	private Object sync(Map<String, Object> data, long now) {
		Map<String, Object> who = Json.map(data.get("user"));
		User u = user(String.valueOf(who.get("id")));
		if (u == null)
			return Json.obj("status", "error", "message", "No such user");
		String device = String.valueOf(who.getOrDefault("device_id", ""));
		int added = 0, deleted = 0;
		for (Object o : Json.list(data.get("sAdd"))) {
			Map<String, Object> s = Json.map(o);
			String title = String.valueOf(s.getOrDefault("title", "")).trim(), artist = String.valueOf(s.getOrDefault("artist", "")).trim();
			if (title.isEmpty())
				continue;
			Copy c = copy(u, title, artist);
			if (c != null && !c.deleted)
				continue;
			if (c == null) {
				c = new Copy();
				c.user = u;
				c.title = title;
				c.artist = artist;
				c.song = song(artist, title, String.valueOf(s.getOrDefault("album", "")));
				copies.add(c);
			}
			c.deleted = c.acked = false;
			c.deviceId = device;
			Owned link = link(u, c.song.artist, true);
			link.lastUpdate = now;
			link.acked = false;
			String genre = String.valueOf(s.getOrDefault("genre", "")).trim();
			if (!genre.isEmpty() && !genre.toLowerCase(Locale.ROOT).contains("unknown"))
				link.genres.add(genre);
			u.lastAdded = c.song.title + " - " + c.song.artist.name;
			added++;
		}
		for (Object o : Json.list(data.get("sDel"))) {
			Map<String, Object> s = Json.map(o);
			Copy c = copy(u, String.valueOf(s.getOrDefault("title", "")).trim(), String.valueOf(s.getOrDefault("artist", "")).trim());
			if (c != null && !c.deleted) {
				c.deleted = true;
				c.acked = false;
				link(u, c.song.artist, true).acked = false;
				deleted++;
			}
		}
		if (added > 0) {
			u.noLastAdd = added;
			u.lastAddedTime = now;
		}
		return Json.obj("status", "success", "added", added, "deleted", deleted);
	}

	private List<Object> likeData(User u, String base) {
		List<Object> list = new ArrayList<>();
		if (u == null)
			return list;
		for (Owned o : links(u)) {
			List<Object> songList = new ArrayList<>();
			long likeTime = 0;
			for (Song song : songsOf(u, o.artist)) {
				List<Object> likers = new ArrayList<>();
				for (Like l : likes)
					if (l.target == song && l.liked && l.user != u) {
						likers.add(Json.obj("fbid", l.user.fbid, "first_name", str(l.user.fb, "first_name"), "last_name", str(l.user.fb, "last_name"),
								"full_name", fullName(l.user), "songs_count", library(l.user).size(), "artists_count", links(l.user).size()));
						likeTime = Math.max(likeTime, l.start);
					}
				if (!likers.isEmpty())
					songList.add(Json.obj("title_cleaned", song.title, "users", likers));
			}
			if (!songList.isEmpty())
				list.add(Json.obj("id", o.artist.id, "name_cleaned", o.artist.name, "avatar", avatar(o.artist, base), "likeTime", likeTime, "songs", songList));
		}
		return list;
	}

	/** What the users who have the artist like on Facebook, most shared first. */
	private List<Object> fansLike(String category, String artistName) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (User u : users.values())
			for (Owned o : links(u))
				if (o.artist.name.equalsIgnoreCase(artistName.trim()))
					for (String item : interests(u, category))
						counts.merge(item, 1, Integer::sum);
		List<String> names = new ArrayList<>(counts.keySet());
		names.sort(Comparator.comparingInt(name -> -counts.get(name)));
		List<Object> list = new ArrayList<>();
		for (String name : names)
			list.add(Json.obj("name", name));
		return list;
	}

	/** A user's Facebook interests of a category, from the profile saveUserData stored. */
	private static List<String> interests(User u, String category) {
		List<String> names = new ArrayList<>();
		if (u == null)
			return names;
		if (category.equals("schools")) {
			for (Object e : Json.list(u.fb.get("education")))
				names.add(str(Json.map(Json.map(e).get("school")), "name"));
		} else {
			for (Object e : Json.list(Json.map(u.fb.get(category.equals("others") ? "likes" : category)).get("data")))
				names.add(str(Json.map(e), "name"));
		}
		names.removeIf(String::isEmpty);
		return names;
	}

	// ------------------------------------------------------------------ the outside services

	/** The synced songs whose title and artist hold every word of the query. */
	private List<Song> search(String q) {
		List<Song> found = new ArrayList<>();
		Set<Song> synced = new HashSet<>();
		for (Copy c : copies)
			if (!c.deleted)
				synced.add(c.song);
		for (Song song : songs.values()) {
			String text = (song.title + " " + song.artist.name).toLowerCase(Locale.ROOT);
			boolean all = synced.contains(song);
			for (String word : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
				all &= text.contains(word);
			if (all && !q.isBlank())
				found.add(song);
		}
		return found;
	}

	private static List<Object> soundCloud(List<Song> found, int limit, String base) {
		List<Object> list = new ArrayList<>();
		for (Song song : found.subList(0, Math.min(found.size(), limit)))
			list.add(Json.obj("id", song.id, "kind", "track", "title", song.title, "user", Json.obj("username", song.artist.name),
					"duration", Media.SECONDS * 1000, "downloadable", true, "download_url", base + "/api.soundcloud.com/tracks/" + song.id + "/download"));
		return list;
	}

	private static String sevenDigitalTrack(Song song, String base) {
		String buy = base + "/www.7digital.com/buy/" + song.id;
		return "<track id=\"" + song.id + "\"><title>" + Xml.esc(song.title) + "</title><artist id=\"" + song.artist.id + "\"><name>"
				+ Xml.esc(song.artist.name) + "</name></artist><release><title>" + Xml.esc(song.album) + "</title><url>" + buy
				+ "</url></release><url>" + buy + "</url></track>";
	}

	private static String sevenDigitalSearch(List<Song> found, int pageSize, String base) {
		StringBuilder b = new StringBuilder("<response status=\"ok\" version=\"1.2\"><searchResults><page>1</page><pageSize>" + pageSize
				+ "</pageSize><totalItems>" + found.size() + "</totalItems>");
		for (Song song : found.subList(0, Math.min(found.size(), pageSize)))
			b.append("<searchResult><type>track</type>").append(sevenDigitalTrack(song, base)).append("</searchResult>");
		return b.append("</searchResults></response>").toString();
	}

	private static String sevenDigitalDetails(Song song, String base) {
		return song == null ? "<response status=\"error\" version=\"1.2\"><error code=\"2001\"><errorMessage>Track not found</errorMessage></error></response>"
				: "<response status=\"ok\" version=\"1.2\">" + sevenDigitalTrack(song, base) + "</response>";
	}

	private static Reply xml(String body) {
		return Reply.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
	}

	private static Map<String, Object> youTube(List<Song> found, int max) {
		List<Object> items = new ArrayList<>();
		for (Song song : found.subList(0, Math.min(found.size(), max)))
			items.add(Json.obj("kind", "youtube#searchResult", "id", Json.obj("kind", "youtube#video", "videoId", String.format("sng%08d", song.id)),
					"snippet", Json.obj("title", song.title + " - " + song.artist.name, "channelTitle", song.artist.name, "description", song.album)));
		return Json.obj("kind", "youtube#searchListResponse", "pageInfo", Json.obj("totalResults", found.size(), "resultsPerPage", max), "items", items);
	}

	private static Reply picture(String seed, Color color) {
		return new Reply(200, "image/png", Media.png(seed, color));
	}

	/** Facebook's Graph: the account the access token names (an id or username; empty: the first account). */
	private Reply graph(String rest, String method, Map<String, String> p, String base) {
		// Answers with the PNG itself and status 200; the real picture endpoint redirects to the
		// image by default.
		if (rest.matches("[^/]+/picture"))
			return picture(rest, new Color(0x3b5998));
		if (!rest.matches("me(/(friends|invitable_friends|feed|apprequests))?"))
			return Reply.json(400, Json.obj("error", Json.obj("message", "Unsupported request: " + rest, "type", "GraphMethodException", "code", 100)));
		String token = s(p, "access_token");
		// A missing token selects the first account, where the real Graph API rejects the call
		// with an OAuthException; any other token is looked up as an account id or username.
		Map<String, Object> me = token.isEmpty() && !accounts.isEmpty() ? accounts.get(0) : account(token);
		if (me == null)
			return Reply.json(400, Json.obj("error", Json.obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
		List<Object> data = new ArrayList<>();
		switch (rest) {
		case "me": {
			Map<String, Object> profile = new LinkedHashMap<>(me);
			profile.remove("friends");
			profile.put("link", "https://www.facebook.com/" + str(me, "username"));
			return Reply.json(profile);
		}
		case "me/friends":
		case "me/invitable_friends":
			for (Object id : Json.list(me.get("friends"))) {
				Map<String, Object> friend = account(String.valueOf(id));
				// Each entry's id is the friend's account id; the real invitable_friends gives an
				// invite token there instead.
				if (friend != null && users.containsKey(str(friend, "id")) == rest.equals("me/friends"))
					data.add(rest.equals("me/friends") ? Json.obj("id", str(friend, "id"), "name", str(friend, "name"))
							: Json.obj("id", str(friend, "id"), "name", str(friend, "name"), "picture",
									Json.obj("data", Json.obj("url", base + "/graph.facebook.com/" + str(friend, "id") + "/picture"))));
			}
			return Reply.json(Json.obj("data", data));
		case "me/feed":
			if (method.equals("POST")) {
				Map<String, Object> post = new LinkedHashMap<>(p);
				post.remove("access_token");
				post.put("id", str(me, "id") + "_" + (posts.size() + 1));
				post.put("from", str(me, "id"));
				posts.add(post);
				return Reply.json(Json.obj("id", post.get("id")));
			}
			for (Map<String, Object> post : posts)
				if (post.get("from").equals(str(me, "id")))
					data.add(post);
			return Reply.json(Json.obj("data", data));
		default: // me/apprequests
			if (!method.equals("POST") || s(p, "to").isEmpty())
				return Reply.json(400, Json.obj("error", Json.obj("message", "POST a message to some ids", "type", "GraphMethodException", "code", 100)));
			List<Object> to = new ArrayList<>(Arrays.asList(s(p, "to").split("\\s*,\\s*")));
			requests.add(Json.obj("request", "" + (requests.size() + 1), "from", str(me, "id"), "to", to, "message", s(p, "message")));
			return Reply.json(Json.obj("request", "" + requests.size(), "to", to));
		}
	}

	private Map<String, Object> account(String idOrUsername) {
		for (Map<String, Object> a : accounts)
			if (str(a, "id").equals(idOrUsername) || str(a, "username").equals(idOrUsername))
				return a;
		return null;
	}

	// ------------------------------------------------------------------ JSON of users and artists

	private List<Object> usersJson(Collection<User> list, User viewer) {
		List<Object> out = new ArrayList<>();
		for (User u : list)
			out.add(userJson(u, viewer));
		return out;
	}

	private Map<String, Object> userJson(User u, User viewer) {
		Map<String, Object> fb = u.fb, location = Json.map(fb.get("location"));
		String place = str(location, "name");
		int comma = place.lastIndexOf(',');
		return Json.obj("id", u.id, "fbid", u.fbid, "username", u.username, "first_name", str(fb, "first_name"), "last_name", str(fb, "last_name"),
				"full_name", fullName(u), "email", str(fb, "email"), "birthday", str(fb, "birthday"),
				"city", comma < 0 ? place : place.substring(0, comma).trim(), "country", comma < 0 ? "" : place.substring(comma + 1).trim(),
				"address", place, "lat", u.lat == null ? 0.0 : u.lat, "lon", u.lon == null ? 0.0 : u.lon, "about_me", str(fb, "bio"),
				"gender", str(fb, "gender"), "religion", str(fb, "religion"), "device_id", u.deviceId, "join_date", u.joinDate,
				"gcm_regid", u.regIds.isEmpty() ? "" : u.regIds.iterator().next(), "songs_count", library(u).size(), "artists_count", links(u).size(),
				"percentage", viewer == null || viewer == u ? 0 : match(viewer, u), "last_added", u.lastAdded, "no_last_add", u.noLastAdd,
				"last_added_time", u.lastAddedTime, "is_followed", viewer != null && follows(viewer, u), "is_follow_me", viewer != null && follows(u, viewer));
	}

	private Map<String, Object> artistJson(Artist a, Owned link, List<Song> songList, User viewer, Map<Artist, Integer> holders, String base) {
		Like l = link == null ? null : like(viewer, link);
		boolean has = !songsOf(viewer, a).isEmpty();
		List<Object> list = new ArrayList<>();
		for (Song song : songList) {
			Like sl = like(viewer, song);
			Copy c = link == null ? null : copyOf(link.user, song);
			list.add(Json.obj("id", song.id, "title", song.title, "title_cleaned", song.title, "album", song.album, "artist_id", a.id, "artist_name", a.name,
					"user_id", link == null ? viewer.id : link.user.id, "device_id", c == null ? "" : c.deviceId, "is_liked", sl != null && sl.liked,
					"has_song", copyOf(viewer, song) != null, "start_like", sl == null ? 0 : sl.start, "end_like", sl == null ? 0 : sl.end,
					"7digital_track_id_us", song.trackId.getOrDefault("us", ""), "7digital_track_id_gb", song.trackId.getOrDefault("gb", ""),
					"buy_link_us", song.buyLink.getOrDefault("us", ""), "buy_link_gb", song.buyLink.getOrDefault("gb", "")));
		}
		return Json.obj("id", a.id, "name", a.name, "avatar", avatar(a, base), "user_artist_id", link == null ? 0 : link.id,
				"is_liked", l != null && l.liked, "start_like", l == null ? 0 : l.start, "end_like", l == null ? 0 : l.end,
				"global_playlist", holders.getOrDefault(a, 0) - (has ? 1 : 0), "has_artist", has, "last_update", link == null ? 0 : link.lastUpdate,
				"genres", link == null ? List.of() : new ArrayList<>(link.genres), "songs", list);
	}

	private static String avatar(Artist a, String base) {
		return base + "/203.0.113.10/images/artists/" + a.id + ".png";
	}

	// ------------------------------------------------------------------ state helpers

	private User user(String id) {
		for (User u : users.values())
			if (String.valueOf(u.id).equals(id))
				return u;
		return null;
	}

	private static String fullName(User u) {
		String name = str(u.fb, "name");
		return name.isEmpty() ? (str(u.fb, "first_name") + " " + str(u.fb, "last_name")).trim() : name;
	}

	private boolean follows(User follower, User followed) {
		return follows.containsKey(follower.id + ":" + followed.id);
	}

	/** The match in percent: the artists two users share, of all the artists either has. */
	private int match(User a, User b) {
		Set<Artist> mine = new HashSet<>(), all = new HashSet<>();
		for (Copy c : library(a))
			mine.add(c.song.artist);
		int shared = 0;
		for (Copy c : library(b))
			if (all.add(c.song.artist) && mine.contains(c.song.artist))
				shared++;
		all.addAll(mine);
		return all.isEmpty() ? 0 : shared * 100 / all.size();
	}

	private static String clean(String s) {
		return s.trim().replaceAll("\\s+", " ");
	}

	private Song song(String artistName, String title, String album) {
		String name = clean(artistName).isEmpty() ? "<unknown>" : clean(artistName);
		Artist a = artists.get(name.toLowerCase(Locale.ROOT));
		if (a == null) {
			a = new Artist();
			a.id = ++artistSeq;
			a.name = name;
			artists.put(name.toLowerCase(Locale.ROOT), a);
		}
		String key = a.id + "/" + clean(title).toLowerCase(Locale.ROOT);
		Song song = songs.get(key);
		if (song == null) {
			song = new Song();
			song.id = ++songSeq;
			song.artist = a;
			song.title = clean(title);
			song.album = clean(album);
			songs.put(key, song);
		}
		return song;
	}

	private Song song(String id) {
		for (Song song : songs.values())
			if (String.valueOf(song.id).equals(id))
				return song;
		return null;
	}

	private Copy copy(User u, String title, String artist) {
		for (Copy c : copies)
			if (c.user == u && c.title.equals(title) && c.artist.equals(artist))
				return c;
		return null;
	}

	private Copy copyOf(User u, Song song) {
		for (Copy c : copies)
			if (c.user == u && c.song == song && !c.deleted)
				return c;
		return null;
	}

	/** The songs on a user's phone. */
	private List<Copy> library(User u) {
		List<Copy> list = new ArrayList<>();
		for (Copy c : copies)
			if (c.user == u && !c.deleted)
				list.add(c);
		return list;
	}

	private List<Song> songsOf(User u, Artist a) {
		List<Song> list = new ArrayList<>();
		for (Copy c : library(u))
			if (c.song.artist == a && !list.contains(c.song))
				list.add(c.song);
		return list;
	}

	/** A user's links to the artists he has songs of, by name. */
	private List<Owned> links(User u) {
		Set<Artist> has = new HashSet<>();
		for (Copy c : library(u))
			has.add(c.song.artist);
		List<Owned> list = new ArrayList<>();
		for (Owned o : owned)
			if (o.user == u && has.contains(o.artist))
				list.add(o);
		list.sort(Comparator.comparing(o -> o.artist.name.toLowerCase(Locale.ROOT)));
		return list;
	}

	private Owned link(User u, Artist a, boolean create) {
		for (Owned o : owned)
			if (o.user == u && o.artist == a)
				return o;
		if (!create)
			return null;
		Owned o = new Owned();
		o.id = ++ownedSeq;
		o.user = u;
		o.artist = a;
		owned.add(o);
		return o;
	}

	private boolean holds(User u, String artistId) {
		for (Copy c : library(u))
			if (String.valueOf(c.song.artist.id).equals(artistId))
				return true;
		return false;
	}

	/** How many users have each artist. */
	private Map<Artist, Integer> holders() {
		Map<Artist, Set<User>> sets = new HashMap<>();
		for (Copy c : copies)
			if (!c.deleted)
				sets.computeIfAbsent(c.song.artist, a -> new HashSet<>()).add(c.user);
		Map<Artist, Integer> counts = new HashMap<>();
		sets.forEach((a, set) -> counts.put(a, set.size()));
		return counts;
	}

	private Like like(User u, Object target) {
		for (Like l : likes)
			if (l.user == u && l.target == target)
				return l;
		return null;
	}

	private void like(User u, Object target, boolean liked, long now) {
		Like l = like(u, target);
		if (l == null) {
			l = new Like();
			l.user = u;
			l.target = target;
			likes.add(l);
		}
		l.liked = liked;
		if (liked)
			l.start = now;
		else
			l.end = now;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	private static String s(Map<String, String> p, String key) {
		return p.getOrDefault(key, "").trim();
	}

	private static int n(Map<String, String> p, String key, int otherwise) {
		try {
			return Integer.parseInt(s(p, key));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static double d(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(s(p, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : String.valueOf(v);
	}
}

/** A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
final class Json {
	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static Object parse(String s) {
		int[] at = { 0 };
		Object value = value(s, at);
		if (skip(s, at) < s.length())
			throw new IllegalArgumentException("JSON text after the value at " + at[0]);
		return value;
	}

	private static int skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
		return at[0];
	}

	private static Object value(String s, int[] at) {
		char c = s.charAt(skip(s, at));
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			at[0]++;
			if (s.charAt(skip(s, at)) != (c == '{' ? '}' : ']'))
				do {
					if (c == '[') {
						l.add(value(s, at));
						continue;
					}
					String key = (String) value(s, at);
					if (s.charAt(skip(s, at)) != ':')
						throw new IllegalArgumentException("':' expected at " + at[0]);
					at[0]++;
					m.put(key, value(s, at));
				} while (s.charAt(skip(s, at)) == ',' && ++at[0] > 0);
			if (s.charAt(skip(s, at)) != (c == '{' ? '}' : ']'))
				throw new IllegalArgumentException("JSON syntax error at " + at[0]);
			at[0]++;
			return c == '{' ? m : l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (at[0]++; (c = s.charAt(at[0]++)) != '"';) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				c = s.charAt(at[0]++);
				int i = "bfnrt".indexOf(c);
				if (c == 'u') {
					b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
					at[0] += 4;
				} else
					b.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : c);
			}
			return b.toString();
		}
		int start = at[0];
		while (at[0] < s.length() && ",:]} \t\r\n".indexOf(s.charAt(at[0])) < 0)
			at[0]++;
		String word = s.substring(start, at[0]);
		switch (word) {
		case "true": return true;
		case "false": return false;
		case "null": return null;
		}
		return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof Collection) {
			String sep = "[";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				write(e, b);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray())
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			b.append('"');
		} else
			b.append(o);
	}
}

final class Xml {
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

/** The media the server makes: a short tone as a WAV file, and a PNG picture. */
final class Media {
	static final int SECONDS = 2, RATE = 8000;

	static byte[] tone(int id) {
		int samples = SECONDS * RATE;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
		double hz = 220 * Math.pow(2, id % 24 / 12.0);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE) * Math.min(1, (samples - i) / 800.0)));
		return b.array();
	}

	/** A 100 x 100 picture: a figure on a background, both coloured after the seed. */
	static byte[] png(String seed, Color color) {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 100, 100);
		g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.5f, 0.95f));
		g.fillOval(30, 14, 40, 40);
		g.fillOval(14, 60, 72, 70);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
