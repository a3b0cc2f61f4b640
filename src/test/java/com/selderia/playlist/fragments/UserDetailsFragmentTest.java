/*
 * Robolectric tests of a user's profile page: its header, its three tabs, follow and unfollow, the
 * genre list, the full artist list and the share text. Accounts are set up by starting phones in
 * order, so one user's songs are on the server before another user opens that profile through
 * helpers shared with HomeTabsTest. The package-private helpers artists, openTab and share read an
 * artist list, pick a tab by its title and pull the text out of the share chooser. The pages
 * behind the tabs fill in after a click, so every step waits on the exact adapter or view it reads
 * next.
 */
package com.selderia.playlist.fragments;

import static com.selderia.playlist.AppDriver.page;
import static com.selderia.playlist.fragments.HomeTabsTest.KARMA;
import static com.selderia.playlist.fragments.HomeTabsTest.ROADS;
import static com.selderia.playlist.fragments.HomeTabsTest.homeTab;
import static com.selderia.playlist.fragments.HomeTabsTest.names;
import static com.selderia.playlist.fragments.HomeTabsTest.openFromWhoToFollow;
import static com.selderia.playlist.fragments.HomeTabsTest.server;
import static com.selderia.playlist.fragments.HomeTabsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J10–J16: a profile with its header and tabs, follow and unfollow, genres, a user's artist list, my profile, sharing. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsFragmentTest {

	/** Ben's phone: twelve artists, Radiohead among them. */
	static final String[][] BENS_SONGS = { { "Creep", "Radiohead", "Pablo Honey" }, { "Kelly", "Kasabian", "Empire" },
			{ "Sexy Boy", "Air", "Moon Safari" }, { "Loser", "Beck", "Mellow Gold" }, { "Jolene", "Cake", "Prolonging" },
			{ "Pounding", "Doves", "Last Broadcast" }, { "Munich", "Editors", "Back Room" }, { "Mushaboom", "Feist", "Reminder" },
			{ "Queer", "Garbage", "Garbage" }, { "Malibu", "Hole", "Celebrity Skin" }, { "Evil", "Interpol", "Antics" },
			{ "Ghosts", "Japan", "Tin Drum" } };

	/**
	 * Emma's phone: four artists with genres {title, artist, album, genre}; each of Radiohead's and Bjork's genres
	 * holds or is held in a name of the other's (Rock, Punk rock; Pop, Synth pop), and Portishead has two (Trip hop,
	 * Bristol trip hop).
	 */
	static final String[][] EMMAS_SONGS = { { "Teardrop", "Massive Attack", "Mezzanine", "Trip hop" },
			{ "Roads", "Portishead", "Dummy", "Trip hop" }, { "Glory Box", "Portishead", "Dummy", "Bristol trip hop" },
			{ "Creep", "Radiohead", "Pablo Honey", "Rock" }, { "Knives Out", "Radiohead", "Amnesiac", "Synth pop" },
			{ "Hunter", "Bjork", "Homogenic" }, { "Army of Me", "Bjork", "Post", "Punk rock" },
			{ "Hyperballad", "Bjork", "Post", "Pop" } };

	/** The artists a list shows, in its order. */
	static List<String> artists(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet yields an empty list instead of failing, so callers can poll
		// its size before the page has loaded.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Every item is cast to Artist; an adapter holding anything else would throw
			// ClassCastException here.
			names.add(((Artist) adapter.getItem(i)).getName());
		}
		return names;
	}

	/** Taps the profile's tab with this title, as a user does on the tab bar. */
	static Fragment openTab(UserDetailsFragment profile, String title) {
		// The indicator's only child holds the tab views, one TextView per tab, in tab order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.getView().findViewById(R.id.indicator)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		// Checking this order makes titles.indexOf(title) the pager index: "Last Added" is 0,
		// "Playlists" 1 and "Genres" 2. An unknown title gives -1, getChildAt(-1) returns null,
		// and the click fails.
		assertEquals(List.of("Last Added", "Playlists", "Genres"), titles);
		tabs.getChildAt(titles.indexOf(title)).performClick();
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.pager);
		// The wait holds until the pager is on that index and its fragment has a view, because
		// callers look up views inside it right away.
		waitFor(title, () -> pager.getCurrentItem() == titles.indexOf(title)
				&& ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView() != null);
		// The adapter's getItem returns the fragment now in that slot. Tests below see slot 1 and
		// slot 2 take other fragments after clicks inside them.
		return ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	/** The text of the share sheet that the title bar's share icon fires. */
	static String share(MainActivity main) {
		// The share icon is not visible until the page can share, so the click waits for it.
		waitFor("the share icon", () -> main.findViewById(R.id.imvShare).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.imvShare).performClick();
		// The icon starts a chooser. The SEND intent inside it, under EXTRA_INTENT, carries the
		// text that is returned.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aProfileShowsItsHeaderAndTabsAndFollowsAndUnfollows() throws Exception {
		// Ben's phone is started first, so his account and twelve songs exist when Anna's app
		// starts and lists him under Who to follow.
		AppDriver.newPhone(AppDriver.startAs("ben.okafor", BENS_SONGS));
		MainActivity main = AppDriver.startAs("anna.berg", KARMA).get();
		UserDetailsFragment profile = openFromWhoToFollow(main, "Ben Okafor");

		View header = profile.getView();
		assertEquals("Ben Okafor", ((TextView) header.findViewById(R.id.tvUserName)).getText().toString());
		// Twelve songs by twelve different artists give "12 tracks, 12 artists".
		assertEquals("12 tracks, 12 artists", ((TextView) header.findViewById(R.id.tvNumSong)).getText().toString());
		String added = ((TextView) header.findViewById(R.id.tvLastUDArtist)).getText().toString();
		// One track is named and the rest are counted: 12 - 1 = 11 others.
		assertTrue(added, added.startsWith("Added: ") && added.endsWith(" & 11 other tracks"));
		assertTrue(((TextView) header.findViewById(R.id.update_time)).getText().length() > 0);

		// Last Added: the ten artists Ben added last.
		Fragment lastAdded = openTab(profile, "Last Added");
		ListView recent = (ListView) lastAdded.getView().findViewById(R.id.list_you_follow_detail);
		// Ben has twelve artists but the tab shows ten. Which ten is not checked, only that each
		// one is among his songs' artists (index 1 of each row).
		waitFor("the last added artists", () -> artists(recent).size() == 10);
		assertTrue(artists(recent).toString(), List.of(BENS_SONGS).stream().map(s -> s[1]).toList().containsAll(artists(recent)));
		assertTrue(openTab(profile, "Playlists") instanceof PlaylistFragment);
		assertTrue(openTab(profile, "Genres") instanceof GenreFragment);

		// Follow: the button flips, the server has it, Ben joins Followings.
		Button follow = (Button) header.findViewById(R.id.btn_follow);
		assertEquals("Follow", follow.getText().toString().trim());
		// The label flips at once on the click, before the server has answered, so the server's
		// list is polled separately below.
		follow.performClick();
		assertEquals("Unfollow", follow.getText().toString());
		// The server's type 0 list for fbid 100001 is polled until it names Ben, so the follow has
		// been stored before the share text and the Followings tab are read.
		waitFor("the follow", () -> server("function=getUserByType&type=0&fbid=100001").contains("ben.okafor"));
		// \w+ stands for the one artist named, which is not fixed; he and the 11 others make
		// twelve.
		assertTrue(share(main).matches("Ben is listening to \\w+ and 11 other artists\\. See the playlist:\n"
				+ "http://share-host\\.example/web/ben\\.okafor"));
		ListView followings = homeTab(main, 0);
		assertEquals(List.of("Ben Okafor"), names(followings));

		// Unfollow from his profile, opened from Followings: he leaves it.
		HomeTabsTest.tap(followings, "Ben Okafor");
		waitFor("the profile", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null);
		Button unfollow = (Button) page(main).getView().findViewById(R.id.btn_follow);
		assertEquals("Unfollow", unfollow.getText().toString());
		unfollow.performClick();
		assertEquals("Follow", unfollow.getText().toString().trim());
		// Followings is read afresh only after the server no longer lists Ben, so the empty list
		// reflects the server's state.
		waitFor("the unfollow", () -> !server("function=getUserByType&type=0&fbid=100001").contains("ben.okafor"));
		assertEquals(List.of(), names(homeTab(main, 0)));
	}

	@Test
	public void theGenresTabListsTheGenresOfThePhonesSongsAndOneGenresArtists() throws Exception {
		MainActivity main = AppDriver.startAs("emma.novak", EMMAS_SONGS).get();
		// onMyShare(null) opens the signed-in user's own profile, as the wait below shows.
		main.onMyShare(null);
		waitFor("my profile", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null);
		UserDetailsFragment mine = (UserDetailsFragment) page(main);

		ListView genres = (ListView) openTab(mine, "Genres").getView().findViewById(R.id.listView);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < genres.getAdapter().getCount(); i++) {
			names.add(genres.getAdapter().getItem(i));
		}
		// Each genre appears once, sorted A to Z: "Trip hop" is on two songs but listed once, and
		// "Hunter" has no genre and adds none.
		assertEquals(List.of("Bristol trip hop", "Pop", "Punk rock", "Rock", "Synth pop", "Trip hop"), names);
		// Portishead is under "Trip hop" too, though its other genre, "Bristol trip hop", holds the name.
		genres.performItemClick(genres.getAdapter().getView(5, null, genres), 5, 5);
		ViewPager pager = (ViewPager) mine.getView().findViewById(R.id.pager);
		// The genre's artists replace the Genres page in slot 2 of the pager, so the wait is for
		// that slot to change type and have a view.
		waitFor("the genre's artists", () -> ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(2) instanceof GenreArtistsFragment
				&& ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(2).getView() != null);
		ListView artists = (ListView) ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(2).getView()
				.findViewById(R.id.list_you_follow_detail);
		waitFor("the artists", () -> artists(artists).size() == 2);
		// Only Massive Attack and Portishead have a song tagged "Trip hop"; Radiohead and Bjork,
		// with similar genre names, are left out.
		assertEquals(List.of("Massive Attack", "Portishead"), artists(artists));
	}

	@Test
	public void myProfileFromTheDrawerSharesMyFirstArtistAndTheCountOfTheRest() throws Exception {
		MainActivity main = AppDriver.startAs("emma.novak", EMMAS_SONGS).get();
		((View) main.findViewById(R.id.profile_pic_menu).getParent()).performClick();
		// The wait covers slot 1, the Playlists page, having a view as well, before the share icon
		// is used.
		waitFor("my profile and its Playlists page", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null
				&& ((UserDetailsFragment.GoogleMusicAdapter) ((ViewPager) page(main).getView().findViewById(R.id.pager)).getAdapter())
						.getItem(1).getView() != null);
		// Emma has four artists: one is named and the count is 4 - 1 = 3. Which one comes first is
		// not fixed, so the pattern accepts any of the four.
		String text = share(main);
		assertTrue(text, text.matches("I'm listening to (Massive Attack|Portishead|Radiohead|Bjork) and 3 other artists\\. "
				+ "See my playlist:\nhttp://share\\.example/web/emma\\.novak"));

		// The Genres tab offers it too, with its own link.
		openTab((UserDetailsFragment) page(main), "Genres");
		// The Genres tab builds the same sentence but with a link on a different host.
		text = share(main);
		assertTrue(text, text.matches("I'm listening to (Massive Attack|Portishead|Radiohead|Bjork) and 3 other artists\\. "
				+ "See my playlist:\nhttp://share-site\\.example/web/emma\\.novak"));
	}

	@Test
	public void myProfileWithNoArtistsSharesItsLinkAlone() throws Exception {
		MainActivity main = AppDriver.startAs("david.lindqvist").get();
		((View) main.findViewById(R.id.profile_pic_menu).getParent()).performClick();
		waitFor("my profile", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null);
		// With no artists the sentence is left out entirely, and the text is just a newline
		// followed by the link, on both tabs.
		assertEquals("\nhttp://share.example/web/david.lindqvist", share(main));
		openTab((UserDetailsFragment) page(main), "Genres");
		assertEquals("\nhttp://share-site.example/web/david.lindqvist", share(main));
	}

	@Test
	public void aUsersArtistListShowsTheTopTenToWhoDoesntFollowHimAndSortsAToZ() throws Exception {
		AppDriver.newPhone(AppDriver.startAs("ben.okafor", BENS_SONGS));
		// Carla also uses the KARMA songs; rows whose artist she also has answer true to
		// isHasArtist.
		MainActivity main = AppDriver.startAs("carla.mendes", KARMA).get();
		UserDetailsFragment profile = openFromWhoToFollow(main, "Ben Okafor");

		// The Playlists tab's "All artists" row opens the whole artist list in the tab.
		openTab(profile, "Playlists").getView().findViewById(R.id.layout_section).performClick();
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.pager);
		// The whole artist list replaces the Playlists page in slot 1, so the wait is on that
		// slot's type and view.
		waitFor("the artist list", () -> ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(1) instanceof UserArtistsFragment
				&& ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(1).getView() != null);
		UserArtistsFragment all = (UserArtistsFragment) ((UserDetailsFragment.GoogleMusicAdapter) pager.getAdapter()).getItem(1);
		ListView list = (ListView) all.getView().findViewById(R.id.list_you_follow_detail);
		// Carla does not follow Ben, so only ten of his twelve artists are shown, together with
		// the follow prompt checked next.
		waitFor("the top ten", () -> artists(list).size() == 10);
		assertEquals("the follow prompt", View.VISIBLE, all.getView().findViewById(R.id.tv_follow_msg).getVisibility());

		// Carla's artists first, then the others; the title bar's "A - Z" sorts each part by name.
		all.sortAscending();
		List<Artist> rows = new ArrayList<Artist>();
		for (int i = 0; i < 10; i++) {
			rows.add((Artist) list.getAdapter().getItem(i));
		}
		// shared counts the rows whose artist Carla also has. The next line requires them all to
		// come first: with shared = 3, rows 0 to 2 must be hers.
		int shared = (int) rows.stream().filter(Artist::isHasArtist).count();
		assertTrue(rows.subList(0, shared).stream().allMatch(Artist::isHasArtist));
		// Each part must already be in natural String order, which sort(null) gives and which puts
		// capitals first. For example, with shared = 2 the parts are rows 0 to 1 and rows 2 to 9.
		for (List<Artist> part : List.of(rows.subList(0, shared), rows.subList(shared, 10))) {
			List<String> names = part.stream().map(Artist::getName).toList(), sorted = new ArrayList<String>(names);
			sorted.sort(null);
			assertEquals(sorted, names);
		}
	}

	@Test
	public void myProfileAndSharingOneOfItsArtists() throws Exception {
		// The controller is kept so the same activity can be recreated at the end.
		ActivityController<MainActivity> app = AppDriver.startAs("david.lindqvist", KARMA, ROADS);
		MainActivity main = app.get();
		main.onMyShare(null);
		waitFor("my profile", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null);
		UserDetailsFragment mine = (UserDetailsFragment) page(main);
		assertEquals("David Lindqvist", ((TextView) mine.getView().findViewById(R.id.tvUserName)).getText().toString());
		// On one's own profile the follow button is gone.
		assertEquals(View.GONE, mine.getView().findViewById(R.id.btn_follow).getVisibility());

		ListView recent = (ListView) openTab(mine, "Last Added").getView().findViewById(R.id.list_you_follow_detail);
		// KARMA and ROADS give David two artists.
		waitFor("my artists", () -> artists(recent).size() == 2);
		// The item is read before the click so that its name and id can build the expected share
		// text.
		Artist artist = (Artist) recent.getAdapter().getItem(0);
		recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
		waitFor("the artist page", () -> page(main) instanceof ArtistFragment && page(main).getView() != null);
		// The share link for an artist is the user's web link followed by "/" and the artist's id.
		assertEquals("I'm listening to " + artist.getName() + ". Have a look:\nhttp://share.example/web/david.lindqvist/"
				+ artist.getID(), share(main));

		// The app recreated there (as after its process's end) starts again, on its home page.
		MainActivity again = app.recreate().get();
		waitFor("the home page", () -> page(again) instanceof MainFragment && page(again).getView() != null);
	}
}
