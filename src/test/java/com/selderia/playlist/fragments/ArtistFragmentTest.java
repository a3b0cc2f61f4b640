/*
 * Every test starts from the signed-in user's own profile and opens the first artist listed there.
 * It then drives the artist page: its counts and song rows, the like heart, and playing songs
 * through the players picked in its spinner. Playback is checked through Robolectric's media
 * player shadows, which are collected as players are created and matched to fetched files by an
 * MD5 of their bytes. Server state is read back through the artists answer for the current user,
 * so a test can wait until an action has reached the server.
 */
package com.selderia.playlist.fragments;

import static com.selderia.playlist.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.adapters.SongAdapter;
import com.selderia.playlist.utils.Statics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * J17-J21: the artist page that a user opens from his own profile (My share, Last Added, the artist), liking the
 * artist, and a song played as a YouTube video, a SoundCloud file or a 7digital preview, then bought.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistFragmentTest {

	/**
	 * The signed-in user's two songs, both by the same artist, so the artist page lists two rows.
	 */
	private static final String[][] SONGS = { { "Blue Monday", "New Order", "Power, Corruption & Lies" },
			{ "Age of Consent", "New Order", "Power, Corruption & Lies" } };

	/**
	 * Static, so the other user's first run happens in whichever test runs first and is skipped by
	 * later ones while the flag stays set.
	 */
	private static boolean benHasTheArtist;
	/**
	 * Each media player created during a test adds its shadow here; the last one is the player the
	 * app created most recently.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private MainActivity main;
	private ArtistFragment page;

	@Before
	public void openTheArtistPage() throws Exception {
		// The media player plays what the app hands it: a data source is known by the bytes of its file.
		DataSource.setFileDescriptorTransform((fd, offset) -> md5(new FileInputStream(fd)));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		if (!benHasTheArtist) {
			// Another user who has the artist: Ben, with his own songs of it.
			AppDriver.newPhone(startWithSongs("ben.okafor", new String[] { "Temptation", "New Order", "Substance" }));
			benHasTheArtist = true;
		}
		// The signed-in user for each test; the tapped area is the parent of the profile picture.
		main = startWithSongs("anna.berg", SONGS).get();
		((View) main.findViewById(R.id.profile_pic_menu).getParent()).performClick();
		TestServer.waitFor("my profile", () -> page(main) instanceof UserDetailsFragment
				&& ((ListView) main.findViewById(R.id.list_you_follow_detail)).getChildCount() > 0);
		ListView artists = main.findViewById(R.id.list_you_follow_detail);
		// Taps the first row, the only artist this user has.
		artists.performItemClick(artists.getChildAt(0), 0, 0);
		TestServer.waitFor("the artist page", () -> page(main) instanceof ArtistFragment);
		page = (ArtistFragment) page(main);
	}

	@Test
	public void artistPageShowsTheArtistAndTheHeartLikesIt() throws Exception {
		assertEquals("New Order", text(R.id.tv_name_musician));
		assertEquals("2", text(R.id.tvNoSong));
		assertEquals("1 playlist", text(R.id.tvGlobalNoSong));
		assertEquals("Blue Monday", ((TextView) row(0).findViewById(R.id.tv_songName)).getText().toString());
		assertEquals("Age of Consent", ((TextView) row(1).findViewById(R.id.tv_songName)).getText().toString());

		ImageView heart = view(R.id.imv_like);
		// getCreatedFromResId tells which drawable the heart shows; the image swaps at once on
		// tap, before the server has the like.
		assertEquals(R.drawable.btn_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		assertEquals(R.drawable.btn_dislike, shadowOf(heart.getDrawable()).getCreatedFromResId());
		// myArtist reads the server, so this waits for the like to be stored, and the next wait is
		// for it to be cleared.
		TestServer.waitFor("the like", () -> myArtist().optBoolean("is_liked"));
		heart.performClick();
		assertEquals(R.drawable.btn_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
		TestServer.waitFor("the unlike", () -> !myArtist().optBoolean("is_liked"));
	}

	@Test
	public void songVideoPlaysOnTheYouTubePlayerAndBackLeavesFullScreenThenTheVideo() throws Exception {
		pickPlayer("Youtube");
		row(1).performClick();
		assertEquals(View.VISIBLE, view(R.id.video_box).getVisibility());
		// The YouTube id that the server search gives this row, as the load call logs it under
		// TagYouTube.
		String video = "loadVideo(" + videoId(1) + ")";
		TestServer.waitFor("the video", () -> logged("TagYouTube", video) && logged("TagYouTube", "onVideoStarted"));

		VideoFragment player = (VideoFragment) main.getSupportFragmentManager().findFragmentByTag("Youtube");
		player.setPlayerFullScreen(true);
		assertTrue(page.isFullVideoScreen());
		assertEquals(View.GONE, view(R.id.list_song_of_musician).getVisibility());
		// The first back leaves full screen and shows the song list again; the second closes the
		// video box once the looper runs a second; the third leaves the artist page.
		main.onBackPressed();
		assertTrue(!page.isFullVideoScreen());
		assertEquals(View.VISIBLE, view(R.id.list_song_of_musician).getVisibility());
		main.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(R.id.video_box).getVisibility());
		assertEquals(page, page(main));
		main.onBackPressed();
		TestServer.waitFor("my profile again", () -> page(main) instanceof UserDetailsFragment);
	}

	@Test
	public void playAllMovesToTheNextSongWhenAVideoEnds() throws Exception {
		view(R.id.btn_playall).performClick();
		TestServer.waitFor("the first video", () -> logged("TagYouTube", "loadVideo(" + videoId(0) + ")"));
		// Advances the main looper clock 31 seconds; after that, play-all is expected to load the
		// next row's video.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		TestServer.waitFor("the second video", () -> logged("TagYouTube", "loadVideo(" + videoId(1) + ")"));
	}

	@Test
	public void soundCloudPreviewIsFetchedThenPlayedFromTheFetchedFile() throws Exception {
		// Fetches the same file the app will fetch, so its digest names the data source the player
		// must end up with; MediaInfo(30000, 0) gives it a 30-second length and no preparation
		// delay.
		byte[] file = fetch("/api.soundcloud.com/tracks/" + songId(0) + "/download");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(md5(file)), new MediaInfo(30000, 0));
		pickPlayer("Soundcloud");

		row(0).performClick();
		// The row is LOADING straight after the tap, before the file has arrived.
		assertEquals(Song.ListStauts.LOADING, song(0).getListStatus());
		TestServer.waitFor("the SoundCloud file", () -> row(0).findViewById(R.id.imv_buy).getVisibility() == View.VISIBLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		assertEquals(DataSource.toDataSource(md5(file)), players.get(players.size() - 1).getDataSource());

		// Counts the download task's log lines so far; a second play of the same row must add
		// none, which shows the fetched file is reused.
		int downloads = ShadowLog.getLogsForTag("GetSoundCloudFileTask").size();
		view(R.id.imv_stop).performClick();
		row(0).performClick();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.imv_buy).getVisibility());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		assertEquals(downloads, ShadowLog.getLogsForTag("GetSoundCloudFileTask").size());
	}

	@Test
	public void sevenDigitalPreviewIsFoundFetchedAndPlayed() throws Exception {
		byte[] clip = fetch("/previews.7digital.com/clip/" + songId(1));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(md5(clip)), new MediaInfo(30000, 0));
		pickPlayer("7Digital Download MP3");

		row(1).performClick();
		TestServer.waitFor("the 7digital preview", () -> row(1).findViewById(R.id.imv_buy).getVisibility() == View.VISIBLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		assertEquals(DataSource.toDataSource(md5(clip)), players.get(players.size() - 1).getDataSource());
		// The server must then record the track id found for the song, here equal to the song id.
		TestServer.waitFor("the track id on the server", () -> String.valueOf(songId(1)).equals(mySong(songId(1)).optString("7digital_track_id_us")));
	}

	@Test
	public void buyOpensTheStorePageOfThePlayingSong() throws Exception {
		// Every data source gets the same 30-second info, so no file has to be fetched first.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(30000, 0));
		pickPlayer("7Digital Download MP3");
		row(0).performClick();
		TestServer.waitFor("the 7digital preview", () -> row(0).findViewById(R.id.imv_buy).getVisibility() == View.VISIBLE);

		// The store page expected for the first song, a path on the replacement server.
		String link = TestServer.start().url() + "/www.7digital.com/buy/" + songId(0);
		row(0).findViewById(R.id.imv_buy).performClick();
		TestServer.waitFor("the store page", () -> page(main) instanceof DigitalTrackFragment);
		assertEquals(link, storeUrl());
	}

	/**
	 * After a SoundCloud play, the buy tap still opens the store page, and the buy link is saved
	 * on the server for that song.
	 */
	@Test
	public void buyLooksTheSongUpWhenItWasPlayedFromSoundCloud() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(30000, 0));
		pickPlayer("Soundcloud");
		row(1).performClick();
		TestServer.waitFor("the SoundCloud file", () -> row(1).findViewById(R.id.imv_buy).getVisibility() == View.VISIBLE);

		int id = songId(1);
		String link = TestServer.start().url() + "/www.7digital.com/buy/" + id;
		row(1).findViewById(R.id.imv_buy).performClick();
		TestServer.waitFor("the store page", () -> page(main) instanceof DigitalTrackFragment);
		assertEquals(link, storeUrl());
		TestServer.waitFor("the buy link on the server", () -> link.equals(mySong(id).optString("buy_link_us")));
	}

	@Test
	public void playlistsCountListsTheOtherUsersWhoHaveTheArtistAndOpensTheirProfile() throws Exception {
		// The playlists-count area lists the other users who have this artist; the assertion below
		// expects exactly one.
		view(R.id.layout_artist_detail).performClick();
		TestServer.waitFor("the other users", () -> page(main) instanceof GlobalUserFragment
				&& ((ListView) main.findViewById(R.id.list_you_follow)).getChildCount() > 0);
		ListView users = main.findViewById(R.id.list_you_follow);
		assertEquals(1, users.getAdapter().getCount());
		users.performItemClick(users.getChildAt(0), 0, 0);
		TestServer.waitFor("Ben's profile", () -> page(main) instanceof UserDetailsFragment);
		assertEquals("Ben Okafor", ((TextView) page(main).getView().findViewById(R.id.tvUserName)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/** A first run as account on a phone with these songs, the wizard skipped, once all the songs are synced. */
	static ActivityController<MainActivity> startWithSongs(String account, String[]... songs) throws Exception {
		// Resets the toast record first, so a sync toast from an earlier start cannot end the
		// wait.
		ShadowToast.reset();
		ActivityController<MainActivity> main = AppDriver.startAs(account, songs);
		TestServer.waitFor("the sync", () -> ShadowToast.showedToast("All Songs Synced"));
		return main;
	}


	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Unchecked cast to whatever view type the caller assigns; a wrong type fails with
		// ClassCastException at that assignment.
		return (T) page.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(int position) {
		ListView songs = view(R.id.list_song_of_musician);
		// ListView holds child views only for visible rows, so the position is made relative to
		// the first visible one; with the first row visible, the position equals the child index.
		return songs.getChildAt(position - songs.getFirstVisiblePosition());
	}

	/** Taps the player picker and the player named title in its popup. */
	private void pickPlayer(String title) {
		view(R.id.spinner1).performClick();
		// The picker opens a popup whose content's children are the player names; the matching one
		// is clicked.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
				items.getChildAt(i).performClick();
			}
		}
		assertEquals(title, text(R.id.tv_title));
	}

	private static boolean logged(String tag, String text) {
		// True when any message logged under the tag contains the text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private Song song(int position) {
		return ((SongAdapter) ((ListView) view(R.id.list_song_of_musician)).getAdapter()).getItem(position);
	}

	private int songId(int position) {
		return song(position).getID();
	}

	/** The page that the store fragment's web view shows. */
	private String storeUrl() {
		// The store fragment's root holds the web view as its first child; its shadow records the
		// last URL loaded.
		return shadowOf((WebView) ((ViewGroup) page(main).getView()).getChildAt(0)).getLastLoadedUrl();
	}

	/** The id the replacement server's YouTube search gives the video of a song. */
	private String videoId(int position) {
		// Eight zero-padded digits after sng: id 42 gives sng00000042.
		return String.format("sng%08d", songId(position));
	}

	/** The artist as the server now tells its owner, the signed-in user. */
	private JSONObject myArtist() {
		try {
			// Asks the server directly, without the app, for the first page of the current user's
			// artists and takes the first artist of the first entry.
			JSONArray page = new JSONArray(AppDriver.serverAnswer("/203.0.113.10/api/artists.php?function=getArtists&page=1&fbid="
					+ Statics.curUserFbId));
			return page.getJSONObject(0).getJSONArray("artists").getJSONObject(0);
		} catch (Exception e) {
			// JSON and parse errors become test failures.
			throw new AssertionError(e);
		}
	}

	private JSONObject mySong(int id) {
		try {
			JSONArray songs = myArtist().getJSONArray("songs");
			for (int i = 0; i < songs.length(); i++) {
				if (songs.getJSONObject(i).getInt("id") == id) {
					return songs.getJSONObject(i);
				}
			}
			// AssertionError is an Error, not an Exception, so the catch below lets it through
			// unchanged.
			throw new AssertionError("no song " + id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] fetch(String path) throws IOException {
		// The stream is closed after the whole answer is read.
		try (InputStream in = new URL(TestServer.start().url() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String md5(InputStream in) {
		try {
			return md5(in.readAllBytes());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder("md5:");
			// "%02x" turns each byte, negative ones too, into two lower-case hex digits, so a
			// 16-byte MD5 digest gives 32 characters after the md5: prefix.
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
