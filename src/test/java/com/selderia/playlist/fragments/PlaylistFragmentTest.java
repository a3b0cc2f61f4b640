/*
 * Exercises playlists through the UI of a signed-in session and checks each result in up to three
 * places: the shown lists, the server through songs.php, and the local DB from DBAdapter. start
 * signs in with three fixed songs and waits for the sync. From there the helpers go to an artist's
 * songs, tap a song's heart, and either pick an existing playlist in the choose dialog or create a
 * new one. Lists are found by walking the window for a shown ListView whose adapter has a given
 * type, and rows by any visible TextView with the exact text, so the helpers work on whatever
 * screen is current.
 */
package com.selderia.playlist.fragments;

import static com.selderia.playlist.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.adapters.SongAdapter;
import com.selderia.playlist.adapters.UserPlaylistsAdapter;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J24–J27: my playlists on the home tab and on my profile, a playlist opened, renamed and deleted, and songs added
 * to playlists from their heart, each from the launcher against the replacement server. Each test signs in as its
 * own account, whose phone holds three songs of two artists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

	/**
	 * J27: the heart of another user's song makes a new playlist with it; the next song's heart adds it to that
	 * playlist; offline, a new playlist is kept in the local DB.
	 */
	@Test
	public void heartAddsSongsToANewPlaylistAndToAnExistingOne() throws Exception {
		// The other account is started first with two songs of one artist, so the signed-in user
		// can reach that profile from Who to follow.
		AppDriver.newPhone(AppDriver.startAs("emma.novak", new String[] { "Heroes", "David Bowie", "Heroes" },
				new String[] { "Changes", "David Bowie", "Hunky Dory" }));
		MainActivity main = start("anna.berg");
		UserDetailsFragment emma = HomeTabsTest.openFromWhoToFollow(main, "Emma Novak");
		// openTab is UserDetailsFragmentTest's helper; the Last Added tab lists the other user's
		// artists.
		ListView artists = (ListView) UserDetailsFragmentTest.openTab(emma, "Last Added").getView().findViewById(R.id.list_you_follow_detail);
		TestServer.waitFor("Emma's artists", () -> artists.getCount() > 0);
		click(artists, "David Bowie");
		TestServer.waitFor("the artist page", () -> shownList(main, SongAdapter.class) != null);
		// The heart on another user's song opens the choose dialog. addToNewPlaylist creates the
		// playlist there and waits for the track-added toast.
		addToNewPlaylist(main, "Heroes", "Road trip");
		assertTrue(ShadowToast.showedToast("Playlist Successfully Created.."));

		// The playlist is looked up by name among the signed-in user's playlists on the server. A
		// null result here fails at the next getInt.
		final JSONObject playlist = serverPlaylist("Road trip");
		assertEquals(1, playlist.getInt("track_count"));
		assertEquals("Heroes", firstTrack(playlist).getString("title"));
		// The like is polled because it can arrive after the add. A BooleanSupplier cannot throw
		// checked JSON exceptions, so any failure is rethrown as an AssertionError.
		TestServer.waitFor("likeSong on the server", () -> {
			try {
				return firstTrack(playlist).getBoolean("is_liked");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The local DB must hold the server's playlist id with one song, whose getIsSynch is 1.
		ArrayList<PlaylistArSong> local = DBAdapter.getDbInstance(main).getPlaylistSongs(Statics.getCurrentUser(),
				playlist.getInt("id"));
		assertEquals(1, local.size());
		assertEquals(1, local.get(0).getIsSynch());

		// the same song again: the local DB refuses it
		heart(main, "Heroes");
		chooseDialog().click("Road trip");
		assertTrue(ShadowToast.showedToast("Song Already Added to same playlist."));

		heart(main, "Changes");
		// The reset comes before the choice because the first add already showed the same toast,
		// and without it the wait would end at once.
		ShadowToast.reset();
		chooseDialog().click("Road trip");
		TestServer.waitFor("the second track", () -> ShadowToast.showedToast("1 Track added successfully"));
		assertEquals(2, serverPlaylist("Road trip").getInt("track_count"));

		// Clearing the active network sends the create down the app's offline path. The playlist
		// then exists only in the local DB, listed after the earlier one.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		newPlaylist(main, "Changes", "Offline");
		assertTrue(ShadowToast.showedToast("Network not available, Information saved locally.."));
		assertEquals("[Road trip, Offline]", names(DBAdapter.getDbInstance(main).getUserPlaylists(Statics.getCurrentUser().getID())));
	}

	/**
	 * J24: the home tab lists my playlist with its track count; the section header led to my artists; my profile's
	 * Playlists tab follows the server: a playlist deleted elsewhere leaves the list and the local DB, a new one
	 * comes in; an empty one does not open.
	 */
	@Test
	public void playlistsShowOnTheHomeTabAndFollowTheServerOnMyProfile() throws Exception {
		final MainActivity main = start("ben.okafor");
		openArtistOfMine(main, "Dolly Parton");
		addToNewPlaylist(main, "Jolene", "Morning");
		backToPlaylistsTab(main);
		// The track count is read from the row's visible text, which is "1 Tracks" after one song.
		assertTrue(holdsText(row(shownList(main, UserPlaylistsAdapter.class), "Morning"), "1 Tracks"));

		// another device of mine deletes it and makes another
		int userId = Statics.getCurrentUser().getID();
		// Both calls change the server without going through the app, so my profile has to pick
		// them up on its next load.
		songsPhp("function=deletePlayList&playlist_id=" + serverPlaylist("Morning").getInt("id"));
		songsPhp("function=addPlayList&user_id=" + userId + "&playlist_name=Evening");

		main.onMyShare(null);
		TestServer.waitFor("my profile", () -> page(main) instanceof UserDetailsFragment);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// The list is checked first and the local DB separately afterwards, because the DB may be
		// updated later than the list.
		TestServer.waitFor("the server's playlists", () -> shownList(main, UserPlaylistsAdapter.class) != null
				&& names(shownList(main, UserPlaylistsAdapter.class).getAdapter()).equals("[Evening]"));
		TestServer.waitFor("the local DB", () -> names(DBAdapter.getDbInstance(main).getUserPlaylists(userId)).equals("[Evening]"));
		// Evening has no tracks, so tapping it shows a toast instead of opening a page.
		click(shownList(main, UserPlaylistsAdapter.class), "Evening");
		assertTrue(ShadowToast.showedToast("No Track Added in this Playlist."));
	}

	/**
	 * J25: a row of my Playlists tab opens the playlist: its name, counts and songs under their artist; its artist
	 * heart sends likeArtist; a song row starts the player.
	 */
	@Test
	public void openedPlaylistShowsItsSongsAndLikesItsArtist() throws Exception {
		final MainActivity main = start("carla.mendes");
		openArtistOfMine(main, "David Bowie");
		addToNewPlaylist(main, "Heroes", "Bowie only");
		backToPlaylistsTab(main);
		click(shownList(main, UserPlaylistsAdapter.class), "Bowie only");
		TestServer.waitFor("the playlist", () -> page(main) instanceof PlaylistTracksFragment);

		final View page = page(main).getView();
		assertEquals("Bowie only", ((TextView) page.findViewById(R.id.tv_name_musician)).getText().toString());
		// The summary reads "1 Song, 1 Artist" for a playlist holding one song.
		assertEquals("1 Song, 1 Artist", ((TextView) page.findViewById(R.id.tvNoSong)).getText().toString());
		ListView songs = shownList(main, SongAdapter.class);
		View heroes = row(songs, "Heroes");
		assertTrue("the artist's header", holdsText(heroes, "David Bowie"));
		// page.findViewById returns the first imv_like in the tree. The click below relies on that
		// being the artist heart, since the song rows' hearts are invisible.
		assertEquals("no heart on my own playlist's songs", View.INVISIBLE, heroes.findViewById(R.id.imv_like).getVisibility());

		final JSONObject playlist = serverPlaylist("Bowie only");
		// The server's first artist group starts out not liked, so the later wait shows that the
		// click changed it.
		assertFalse(serverTracks(playlist).getJSONObject(0).getBoolean("is_liked"));
		page.findViewById(R.id.imv_like).performClick();
		TestServer.waitFor("likeArtist on the server", () -> {
			try {
				return serverTracks(playlist).getJSONObject(0).getBoolean("is_liked");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Tapping a song row shows the video box at once. The wait is for the loading layout to
		// go, and no error toast may have appeared.
		row(songs, "Heroes").performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.video_box).getVisibility());
		TestServer.waitFor("the video search", () -> page.findViewById(R.id.loading_video_layout).getVisibility() == View.GONE);
		assertFalse(ShadowToast.showedToast("Error While loading Song, Try Again Later..!"));
	}

	/**
	 * J26: the context menu of my playlist renames it (not to an empty name), then deletes it, on the server, in the
	 * list and in the local DB.
	 */
	@Test
	public void contextMenuRenamesThenDeletesMyPlaylist() throws Exception {
		final MainActivity main = start("david.lindqvist");
		openArtistOfMine(main, "Dolly Parton");
		addToNewPlaylist(main, "Jolene", "Old name");
		backToPlaylistsTab(main);
		final int userId = Statics.getCurrentUser().getID();
		final int playlistId = serverPlaylist("Old name").getInt("id");

		contextMenu(main, "Old name", "Rename");
		Dialog rename = ShadowDialog.getLatestDialog();
		// An empty name is refused with a toast, and the same dialog is used for the second try.
		rename.findViewById(R.id.btn_rename).performClick();
		assertTrue(ShadowToast.showedToast("Please Enter Playlist Name"));
		((EditText) rename.findViewById(R.id.et_playlist_name)).setText("New name");
		rename.findViewById(R.id.btn_rename).performClick();
		TestServer.waitFor("the rename", () -> names(shownList(main, UserPlaylistsAdapter.class).getAdapter()).equals("[New name]"));
		// The id is unchanged, which shows the rename edited the playlist rather than creating a
		// new one.
		assertEquals(playlistId, serverPlaylist("New name").getInt("id"));
		assertEquals("[New name]", names(DBAdapter.getDbInstance(main).getUserPlaylists(userId)));

		contextMenu(main, "New name", "Delete");
		TestServer.waitFor("the delete", () -> shownList(main, UserPlaylistsAdapter.class).getAdapter().getCount() == 0);
		// The user's playlists are counted on the server directly, and none may be left.
		assertEquals(0, new JSONArray(songsPhp("function=getUserPlaylists&user_id=" + userId)).length());
		assertEquals("[]", names(DBAdapter.getDbInstance(main).getUserPlaylists(userId)));
	}

	/** Long press on a row of the shown playlists, then the item of the context menu. */
	private static void contextMenu(MainActivity main, String playlist, String item) {
		ListView list = shownList(main, UserPlaylistsAdapter.class);
		// The context menu appears as the latest dialog. Its items are found by walking that
		// dialog's views for any list with a ListAdapter.
		list.showContextMenuForChild(row(list, playlist));
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = findList(menu.getWindow().getDecorView(), ListAdapter.class);
		click(items, item);
		TestServer.waitFor("the menu's item", () -> true);
	}

	private static void backToPlaylistsTab(final MainActivity main) {
		// Two Backs are needed: the first returns from the artist page to my artists, the second
		// to the home page, whose Playlists tab must list at least one playlist.
		main.onBackPressed();
		TestServer.waitFor("my artists", () -> main.findViewById(R.id.list_you_follow_detail) != null);
		main.onBackPressed();
		TestServer.waitFor("the Playlists tab", () -> shownList(main, UserPlaylistsAdapter.class) != null
				&& shownList(main, UserPlaylistsAdapter.class).getCount() > 0);
	}

	private static String names(ListAdapter adapter) {
		// Every item must be a Playlist. The result is the list's toString, for example
		// "[Evening]", which the tests compare as text.
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		for (int i = 0; i < adapter.getCount(); i++) {
			playlists.add((Playlist) adapter.getItem(i));
		}
		return names(playlists);
	}

	private static String names(ArrayList<Playlist> playlists) {
		ArrayList<String> names = new ArrayList<String>();
		for (Playlist playlist : playlists) {
			names.add(playlist.getPlaylistName());
		}
		return names.toString();
	}

	private static MainActivity start(String account) throws Exception {
		// Every account gets the same three songs, two of them by one artist. The wait ends once
		// the sync indicator is hidden and the current user reports at least one song.
		final MainActivity main = AppDriver.startAs(account, new String[] { "Heroes", "David Bowie", "Heroes" },
				new String[] { "Changes", "David Bowie", "Hunky Dory" }, new String[] { "Jolene", "Dolly Parton", "Jolene" }).get();
		TestServer.waitFor("the sync", () -> main.findViewById(R.id.prog_syncing_nav).getVisibility() != View.VISIBLE
				&& Statics.getCurrentUser().getNoSong() > 0);
		return main;
	}

	/** Home → the Playlists tab → its header (my artists) → the artist. */
	private static void openArtistOfMine(final MainActivity main, String artist) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainFragment.THIRD_PAGE);
		// The header is reached through the list's grandparent, so this depends on that layout
		// nesting.
		TestServer.waitFor("the Playlists tab", () -> shownList(main, UserPlaylistsAdapter.class) != null);
		((View) shownList(main, UserPlaylistsAdapter.class).getParent().getParent()).findViewById(R.id.layout_section).performClick();
		// A count above 1 is taken as the sign that my artists has loaded.
		TestServer.waitFor("my artists", () -> main.findViewById(R.id.list_you_follow_detail) != null
				&& ((ListView) main.findViewById(R.id.list_you_follow_detail)).getCount() > 1);
		click((ListView) main.findViewById(R.id.list_you_follow_detail), artist);
		TestServer.waitFor("the artist page", () -> shownList(main, SongAdapter.class) != null);
	}

	private static void addToNewPlaylist(MainActivity main, String song, String playlist) {
		newPlaylist(main, song, playlist);
		TestServer.waitFor("the track added", () -> ShadowToast.showedToast("1 Track added successfully"));
	}

	/** Makes a new playlist from a song's heart. */
	private static void newPlaylist(MainActivity main, String song, String playlist) {
		heart(main, song);
		// The create button is inside the choose dialog, so the latest dialog after clicking it is
		// the create dialog.
		chooseDialog().dialog.findViewById(R.id.create_playlist).performClick();
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.et_playlist_name)).setText(playlist);
		create.findViewById(R.id.btn_addplaylist).performClick();
	}

	/** Taps the heart of a song on the artist or playlist page. */
	private static void heart(MainActivity main, String song) {
		ListView songs = shownList(main, SongAdapter.class);
		row(songs, song).findViewById(R.id.imv_like).performClick();
	}

	/**
	 * Wraps the choose dialog. click taps the existing playlist whose customText matches exactly,
	 * and fails if none does.
	 */
	private static final class Choose {
		Dialog dialog;

		void click(String playlist) {
			ViewGroup container = (ViewGroup) dialog.findViewById(R.id.existing_playlists_container);
			for (int i = 0; i < container.getChildCount(); i++) {
				View child = container.getChildAt(i);
				if (((TextView) child.findViewById(R.id.customText)).getText().toString().equals(playlist)) {
					child.performClick();
					return;
				}
			}
			throw new AssertionError("no playlist " + playlist + " to choose");
		}
	}

	private static Choose chooseDialog() {
		Choose choose = new Choose();
		choose.dialog = ShadowDialog.getLatestDialog();
		// This assertion fails early if the latest dialog is not the choose dialog, rather than
		// later inside click.
		assertNotNull(choose.dialog.findViewById(R.id.existing_playlists_container));
		return choose;
	}

	/** The row of a list whose text holds {@code text}: the shown child, or the adapter's view of it. */
	private static View row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Subtracting the first visible position maps an adapter position to a child: position
			// 5 with first visible 2 is child 3. Off screen, getChildAt returns null and the
			// adapter builds a detached view instead.
			View child = list.getChildAt(i - list.getFirstVisiblePosition());
			View row = child != null ? child : adapter.getView(i, null, list);
			if (holdsText(row, text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void click(ListView list, String text) {
		// row throws if the text is absent. The loop then finds the matching position by building
		// each position's view afresh, and passes the adapter's id for that position.
		View row = row(list, text);
		for (int i = 0; i < list.getCount(); i++) {
			if (holdsText(list.getAdapter().getView(i, null, list), text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
	}

	private static boolean holdsText(View view, String text) {
		// Only visible TextViews count, so hidden labels never match.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			return ((TextView) view).getText().toString().equals(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (holdsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The shown list of the screen whose adapter is of this type, or null. */
	private static ListView shownList(MainActivity main, Class<?> adapterType) {
		return findList(main.getWindow().getDecorView(), adapterType);
	}

	private static ListView findList(View view, Class<?> adapterType) {
		// isShown leaves out lists on hidden tabs and pages. The search is depth-first, and the
		// first match wins.
		if (view instanceof ListView && view.isShown() && adapterType.isInstance(((ListView) view).getAdapter())) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i), adapterType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---- the replacement server, asked as the app asks it

	private static String songsPhp(String query) {
		return AppDriver.serverAnswer("/203.0.113.10/api/songs.php?" + query);
	}

	/** The current user's playlist of this name on the server, or null. */
	private static JSONObject serverPlaylist(String name) throws Exception {
		// getUserPlaylists returns a JSON array with one object per playlist, each carrying
		// playlist_name and id.
		JSONArray playlists = new JSONArray(songsPhp("function=getUserPlaylists&user_id=" + Statics.getCurrentUser().getID()));
		for (int i = 0; i < playlists.length(); i++) {
			if (playlists.getJSONObject(i).getString("playlist_name").equals(name)) {
				return playlists.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject firstTrack(JSONObject playlist) throws Exception {
		// The tracks answer groups songs under artists, so this returns the first song of the
		// first artist group.
		return serverTracks(playlist).getJSONObject(0).getJSONArray("songs").getJSONObject(0);
	}

	private static JSONArray serverTracks(JSONObject playlist) throws Exception {
		// The playlist must have come from serverPlaylist, because only its id is sent.
		return new JSONObject(songsPhp("function=getUserPlaylistTracks&playlist_id=" + playlist.getInt("id"))).getJSONArray("artists");
	}
}
