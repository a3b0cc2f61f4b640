/*
 * Drives the app under Robolectric from the profile menu through Settings and My data to the first
 * listed artist, then checks each of that artist's five tiles. Two other accounts are started
 * first with their own songs, so the server holds several users whose likes the tiles can draw on.
 * The session under test starts last and is kept in main. The tile helper shares that field with
 * the test: each call opens one tile, compares the names and icons shown, reads the first row, and
 * presses Back so the next call starts from the tile page again.
 */
package com.selderia.playlist.fragments;

import static com.selderia.playlist.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: what the fans of an artist like, from My data (Settings): the artist's five tiles list the books, movies,
 * schools, games and other likes of the users who have the artist (their Facebook profiles on the server).
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

	/**
	 * Set by the test before any tile call, because tile reads it to find views and press Back.
	 */
	private MainActivity main;

	@Test
	public void tilesListWhatTheFansOfTheArtistLike() throws Exception {
		// The other accounts are started and passed to newPhone before the session under test, so
		// their songs and likes are on the server when it loads My data.
		AppDriver.newPhone(ArtistFragmentTest.startWithSongs("ben.okafor", new String[] { "Temptation", "New Order", "Substance" }));
		AppDriver.newPhone(ArtistFragmentTest.startWithSongs("carla.mendes", new String[] { "Hyperballad", "Bjork", "Post" }));
		main = ArtistFragmentTest.startWithSongs("anna.berg", new String[] { "Blue Monday", "New Order", "Power, Corruption & Lies" }).get();

		// Through my profile to Settings, then My data with my artists.
		((View) main.findViewById(R.id.profile_pic_menu).getParent()).performClick();
		// The profile page counts as ready only once its list has laid-out rows, and the settings
		// entry is clicked only after that.
		TestServer.waitFor("my profile", () -> page(main) instanceof UserDetailsFragment
				&& ((ListView) main.findViewById(R.id.list_you_follow_detail)).getChildCount() > 0);
		main.findViewById(R.id.ll_settings).performClick();
		TestServer.waitFor("the settings", () -> page(main) instanceof SettingsFragment);
		main.findViewById(R.id.setting_my_data).performClick();
		TestServer.waitFor("my data", () -> page(main) instanceof PlaylistStatsFragment
				&& ((ListView) main.findViewById(R.id.list_playlist_stats)).getChildCount() > 0);
		ListView artists = main.findViewById(R.id.list_playlist_stats);
		// Row 0 is the first artist in My data, and the next assertion fixes which artist that
		// must be, so the order of that list matters.
		artists.performItemClick(artists.getChildAt(0), 0, 0);
		TestServer.waitFor("the artist's tiles", () -> page(main) instanceof CategoryFragment);
		assertEquals("New Order", ((TextView) main.findViewById(R.id.tv_name_musician)).getText().toString());

		// Anna and Ben have the artist; Carla, who hasn't, adds nothing. What both like comes first.
		assertEquals("Dune", tile(R.id.rl_book, R.drawable.books, "Dune", "Neuromancer", "The Hobbit"));
		// For this tile only the set of names and the icons are checked; the returned first name
		// is not compared.
		tile(R.id.rl_movie, R.drawable.movies, "Amelie", "Spirited Away", "Metropolis");
		tile(R.id.rl_school, R.drawable.school, "University of Oslo", "Bergen School of Music");
		assertEquals("Chess", tile(R.id.rl_game, R.drawable.games, "Chess", "Go"));
		assertEquals("Cycling", tile(R.id.rl_other, R.drawable.others, "Cycling", "Jazz clubs"));
	}

	/** Taps a tile, checks the names its list shows and their icon, goes back; returns the first name. */
	private String tile(int tile, int icon, String... expected) {
		main.findViewById(tile).performClick();
		// getChildCount counts only laid-out rows, so the wait lasts until at least one row is
		// drawn and not merely until the page is shown.
		TestServer.waitFor("the tile's list", () -> page(main) instanceof CategoryDetailFragment
				&& ((ListView) page(main).getView().findViewById(R.id.list_category_detail)).getChildCount() > 0);
		ListView list = page(main).getView().findViewById(R.id.list_category_detail);
		Set<String> names = new HashSet<String>();
		// Only rows that have a child view are read, so every expected name must fit on screen for
		// the set comparison to pass.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
			assertEquals(icon, shadowOf(list.getChildAt(i).findViewById(R.id.imv_icon).getBackground()).getCreatedFromResId());
		}
		// The comparison is made as sets, so order and duplicates are ignored; order is checked
		// only through the returned first name.
		assertEquals(new HashSet<String>(Arrays.asList(expected)), names);
		String first = ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
		// Going back to the tile page is required because the next call clicks a tile id that
		// exists only there.
		main.onBackPressed();
		TestServer.waitFor("the artist's tiles again", () -> page(main) instanceof CategoryFragment);
		return first;
	}

}
