package com.selderia.playlist.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J6–J8: the home tabs Followings and Followers, Who to follow, and opening a profile from them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

	static final String[] CREEP = { "Creep", "Radiohead", "Pablo Honey" }, JOGA = { "Joga", "Bjork", "Homogenic" },
			SO_WHAT = { "So What", "Miles Davis", "Kind of Blue" }, KARMA = { "Karma Police", "Radiohead", "OK Computer" },
			ROADS = { "Roads", "Portishead", "Dummy" }, HUNTER = { "Hunter", "Bjork", "Homogenic" };

	/** The names a list shows, in its order. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((User) adapter.getItem(i)).getFullName());
		}
		return names;
	}

	/** Taps the list's row that shows this user. */
	static void tap(ListView list, String name) {
		int row = names(list).indexOf(name);
		assertTrue(name + " listed", row >= 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	static Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	/** Runs the app for a while, so that any late work (a second progress, a reply) is delivered. */
	static void settle() {
		long end = System.currentTimeMillis() + 2000;
		TestServer.waitFor("a while", () -> System.currentTimeMillis() > end);
	}

	/** From the drawer's Who to follow, opens this user's profile and follows him; returns the profile. */
	static UserDetailsFragment followFromWhoToFollow(MainActivity main, String name) {
		main.onSimilarToMe(null);
		TestServer.waitFor("Who to follow", () -> page(main) instanceof SimilarUserFragment
				&& names((ListView) page(main).getView().findViewById(R.id.list_you_follow)).contains(name));
		tap((ListView) page(main).getView().findViewById(R.id.list_you_follow), name);
		TestServer.waitFor("the profile", () -> page(main) instanceof UserDetailsFragment && page(main).getView() != null);
		UserDetailsFragment profile = (UserDetailsFragment) page(main);
		profile.getView().findViewById(R.id.btn_follow).performClick();
		return profile;
	}

	@Test
	public void whoToFollowShowsTheServersSuggestionsAndOpensAProfileOnce() throws Exception {
		AppDriver.newPhone(AppDriver.startAs("ben.okafor", CREEP, JOGA));
		AppDriver.newPhone(AppDriver.startAs("david.lindqvist", SO_WHAT));
		MainActivity main = AppDriver.startAs("anna.berg", KARMA).get();

		main.onSimilarToMe(null);
		// The cache holds everyone Anna doesn't follow; the server suggests those who share her music: Ben, not David.
		TestServer.waitFor("the server's suggestions", () -> page(main) instanceof SimilarUserFragment
				&& names((ListView) page(main).getView().findViewById(R.id.list_you_follow)).equals(List.of("Ben Okafor")));

		int before = main.getSupportFragmentManager().getBackStackEntryCount();
		tap((ListView) page(main).getView().findViewById(R.id.list_you_follow), "Ben Okafor");
		TestServer.waitFor("Ben's profile", () -> page(main) instanceof UserDetailsFragment);
		settle();
		assertEquals("the profile opens once", before + 1, main.getSupportFragmentManager().getBackStackEntryCount());
	}
}
