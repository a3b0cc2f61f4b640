/*
 * Covers likes on the user's songs, user search, friend invites and the onboarding activity
 * against the running test server. othersUseTheApp makes other accounts like songs once per JVM,
 * and the state stays on the server for every later test. Each test then signs in, drives views
 * directly, and polls with TestServer.waitFor wherever the app loads data asynchronously.
 */
package com.selderia.playlist;

import static com.selderia.playlist.AppDriver.page;
import static com.selderia.playlist.AppDriver.row;
import static com.selderia.playlist.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.fragments.InviteFriendFragment;
import com.selderia.playlist.fragments.LikeDetailFragment;
import com.selderia.playlist.fragments.MainFragment;
import com.selderia.playlist.fragments.SearchFragment;
import com.selderia.playlist.fragments.UserDetailsFragment;
import com.selderia.playlist.providers.GetUserArtistListTask;
import com.selderia.playlist.providers.LikeSongTask;
import com.selderia.playlist.utils.Statics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J28 likes on my shared songs, J31 search users by name, J32 invite Facebook friends, J33 the onboarding as an
 * activity. Ben and Carla (Anna's Facebook friends) use the app first, on their own phones, and like Anna's songs.
 */
@RunWith(RobolectricTestRunner.class)
public class LikesSearchInviteTest {

	/**
	 * Both songs share one artist and album, so likes on them are grouped under a single artist
	 * row.
	 */
	private static final String[] BLUE = { "Blue Song", "The Band", "Album One" }, RED = { "Red Song", "The Band", "Album One" };
	/**
	 * Static, so the likes are created once for all tests in this JVM.
	 */
	private static boolean othersUseTheApp;

	/** Ben likes Blue Song, Carla likes Blue Song and Red Song (once per JVM: the server keeps it). */
	private static void othersUseTheApp() throws Exception {
		if (!othersUseTheApp) {
			likeOnOwnPhone("ben.okafor", "Blue Song");
			likeOnOwnPhone("carla.mendes", "Blue Song", "Red Song");
			othersUseTheApp = true;
		}
	}

	private static void likeOnOwnPhone(String account, String... titles) throws Exception {
		// Each liker signs in with the same two songs and waits for both to reach the server
		// before liking.
		ActivityController<MainActivity> main = AppDriver.startAs(account, BLUE, RED);
		final User me = Statics.getCurrentUser();
		TestServer.waitFor("the sync", () -> me.getNoSong() == 2);
		// A one-element array, because the anonymous task and the lambda can only capture
		// effectively final variables.
		final boolean[] loaded = new boolean[1];
		// Loads the user's artists and songs; the override marks completion only after
		// super.onPostExecute has run.
		new GetUserArtistListTask(main.get(), me.getFbid(), me.getID() + "", false, false) {
			@Override
			protected void onPostExecute(User result) {
				super.onPostExecute(result);
				loaded[0] = true;
			}
		}.execute();
		TestServer.waitFor("my artists", () -> loaded[0]);
		for (Artist artist : me.getArtists()) {
			for (Song song : artist.getSongs()) {
				// Only songs whose title is in the list get a LikeSongTask.
				if (java.util.Arrays.asList(titles).contains(song.getTitle())) {
					new LikeSongTask(main.get()).execute(me.getID(), song.getID(), 1);
				}
			}
		}
		AppDriver.newPhone(main);
	}

	private static MainActivity startAs(String account) throws Exception {
		othersUseTheApp();
		return AppDriver.startAs(account, BLUE, RED).get();
	}

	/** The app opened again shows the followings that the server gives: Ben alone. */
	private static void followsOnlyBen() {
		// A fresh MainActivity over the same state, so the list shows what the server returns.
		final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor("Ben among my followings", () -> {
			ListView followings = (ListView) again.findViewById(R.id.list_you_follow);
			// isFollowingLoaded keeps a partly loaded or stale list from being read as the answer.
			return Statics.isFollowingLoaded && followings != null && followings.getCount() == 1
					&& text(row(followings, 0), R.id.tvUserName).equals("Ben Okafor");
		});
	}

	@Test
	public void likesOnMySongsOpenEachLikersProfile() throws Exception {
		MainActivity main = startAs("anna.berg");
		AppDriver.tap(main.getWindow().getDecorView(), "Likes on my songs");
		final ListView artists = (ListView) main.findViewById(R.id.list_like);
		// Exactly one artist row, since both liked songs belong to the same artist.
		TestServer.waitFor("the likes", () -> artists.getAdapter() != null && artists.getCount() == 1);
		assertEquals("The Band", text(row(artists, 0), R.id.tv_name_musician));
		assertEquals("2 likes", text(row(artists, 0), R.id.tvNoSong));

		artists.performItemClick(row(artists, 0), 0, 0);
		TestServer.waitFor("the artist's likes", () -> page(main) instanceof LikeDetailFragment);
		ListView songs = (ListView) main.findViewById(R.id.list_like_detail);
		View blue = songs.getChildAt(0);
		// The count in brackets is the number of users who liked the song, here both likers.
		assertEquals("Blue Song (2)", text(blue, R.id.tvName));
		blue.findViewById(R.id.groupSongName).performClick();
		TestServer.waitFor("the likers", () -> true);
		// The row is looked up again after the click rather than reusing the earlier reference.
		ViewGroup likers = (ViewGroup) songs.getChildAt(0).findViewById(R.id.groupAvatar);
		assertEquals(2, likers.getChildCount());
		// The likers are expected in this order: BEN's account first, then the second liker.
		assertEquals("Ben Okafor", text(likers.getChildAt(0), R.id.tv_name_user));
		assertEquals("Carla Mendes", text(likers.getChildAt(1), R.id.tv_name_user));

		likers.getChildAt(0).findViewById(R.id.user_img).performClick();
		TestServer.waitFor("Ben's profile", () -> page(main) instanceof UserDetailsFragment);
		assertEquals("Ben Okafor", text(page(main).getView(), R.id.tvUserName));
	}

	@Test
	public void searchByNameOpensTheProfile() throws Exception {
		MainActivity main = startAs("anna.berg");
		main.findViewById(R.id.imvAddPlaylist).performClick();
		TestServer.waitFor("the search", () -> page(main) instanceof SearchFragment);
		final View search = page(main).getView();
		EditText query = (EditText) search.findViewById(R.id.edt_search1);
		// Searching with an empty query shows a toast and sends nothing.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(ShadowToast.showedToast("Please type some key word!"));

		query.setText("nobody like this");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A query with no match makes resultLayout visible.
		TestServer.waitFor("no match", () -> search.findViewById(R.id.resultLayout).getVisibility() == View.VISIBLE);

		// A lower-case part of a surname is enough to match.
		query.setText("okaf");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView found = (ListView) search.findViewById(R.id.list_you_follow);
		TestServer.waitFor("the match", () -> found.getVisibility() == View.VISIBLE);
		assertEquals(1, found.getCount());
		assertEquals("Ben Okafor", text(row(found, 0), R.id.tvUserName));
		found.performItemClick(row(found, 0), 0, 0);
		TestServer.waitFor("Ben's profile", () -> page(main) instanceof UserDetailsFragment);
		assertEquals("Ben Okafor", text(page(main).getView(), R.id.tvUserName));
	}

	@Test
	public void inviteFollowsAppUsersAndSendsRequestsToTheRest() throws Exception {
		MainActivity main = startAs("anna.berg");
		Statics.lstFriends = null; // as in a later process of the app, where the wizard did not load the friends
		AppDriver.tap(main.getWindow().getDecorView(), "Invite friends");
		// The tap opens the invite page synchronously.
		assertTrue(page(main) instanceof InviteFriendFragment);
		page(main).getView().findViewById(R.id.btn_skip).performClick();
		TestServer.waitFor("the home page", () -> page(main) instanceof MainFragment);

		AppDriver.tap(main.getWindow().getDecorView(), "Invite friends");
		View invite = page(main).getView();
		final ListView friends = (ListView) invite.findViewById(R.id.list_invite);
		TestServer.waitFor("the friends", () -> friends.getAdapter() != null);
		// With nothing checked, the invite button only shows a toast.
		invite.findViewById(R.id.btn_invite).performClick();
		assertTrue(ShadowToast.showedToast("No friend seleted!"));
		assertEquals(3, friends.getCount());
		assertEquals("Ben Okafor", text(row(friends, 0), R.id.tv_name_invite));
		// The icon is visible only for friends who already use the app.
		assertEquals(View.VISIBLE, row(friends, 0).findViewById(R.id.profile_pic_item_list_icon_use_app).getVisibility());
		assertEquals("Emma Novak", text(row(friends, 2), R.id.tv_name_invite));
		assertEquals(View.GONE, row(friends, 2).findViewById(R.id.profile_pic_item_list_icon_use_app).getVisibility());

		((CheckBox) row(friends, 0).findViewById(R.id.cb_item_list_invite)).setChecked(true);
		((CheckBox) row(friends, 2).findViewById(R.id.cb_item_list_invite)).setChecked(true);
		// One app user and one non-user are checked; only the app user is followed, which
		// followsOnlyBen checks.
		invite.findViewById(R.id.btn_invite).performClick();
		TestServer.waitFor("the request", () -> ShadowToast.showedToast("Request sent"));
		assertTrue(page(main) instanceof MainFragment);
		followsOnlyBen();
	}

	/** J32 when Facebook refuses the session (an expired token): the page stops loading, with no friends listed. */
	@Test
	public void inviteHidesItsSpinnerWhenFacebookRefusesTheFriendsRequests() throws Exception {
		MainActivity main = startAs("anna.berg");
		Statics.lstFriends = null;
		// Set after sign-in, so only the friend request made by the invite page meets the refused
		// session.
		System.setProperty("facebook.account", "expired");
		AppDriver.tap(main.getWindow().getDecorView(), "Invite friends");
		View loading = page(main).getView().findViewById(R.id.loadingLayout);
		TestServer.waitFor("the spinner hidden", () -> loading.getVisibility() == View.GONE);
	}

	@Test
	public void onboardingActivityInvitesThenShowsPeopleAroundAndSimilar() throws Exception {
		MainActivity main = startAs("david.lindqvist");
		GetFriendsFromFBActivity onboarding = Robolectric.buildActivity(GetFriendsFromFBActivity.class,
				new Intent(main, GetFriendsFromFBActivity.class)).setup().get();
		final ListView list = (ListView) onboarding.findViewById(R.id.list_splash);
		// Two friends in the onboarding list, shown as page 1 of 3.
		TestServer.waitFor("the friends", () -> list.getAdapter() != null && list.getCount() == 2);
		assertEquals("1 of 3", text(onboarding.getWindow().getDecorView(), R.id.pageId));
		onboarding.findViewById(R.id.btnOkSplash).performClick();
		assertTrue(ShadowToast.showedToast("No friend seleted!"));
		assertEquals("Ben Okafor", text(row(list, 0), R.id.tv_name_invite));
		((CheckBox) row(list, 0).findViewById(R.id.cb_item_list_invite)).setChecked(true);
		((CheckBox) row(list, 1).findViewById(R.id.cb_item_list_invite)).setChecked(true);
		onboarding.findViewById(R.id.btnOkSplash).performClick();

		// The page counter advances at once, while the request's toast is polled for.
		assertEquals("2 of 3", text(onboarding.getWindow().getDecorView(), R.id.pageId));
		TestServer.waitFor("the request", () -> ShadowToast.showedToast("Request sent"));
		final TextView title = (TextView) onboarding.findViewById(R.id.tv_splash);
		TestServer.waitFor("people around", () -> title.getText().toString().startsWith("You can also find music"));
		onboarding.findViewById(R.id.btnSkip).performClick();
		assertEquals("3 of 3", text(onboarding.getWindow().getDecorView(), R.id.pageId));
		TestServer.waitFor("similar people", () -> title.getText().toString().startsWith("We're now comparing"));
		onboarding.findViewById(R.id.btnSkip).performClick();
		// The last skip finishes the activity.
		assertTrue(onboarding.isFinishing());

		followsOnlyBen();
	}
}
