/*
 * Robolectric tests that run the app's backend AsyncTasks against the test server and check what
 * the server then returns. run executes a task on the thread pool, blocks for up to 30 seconds for
 * its result, then waits until the task reports FINISHED, so onPostExecute has run before any
 * assertion. Accounts come from signing in phones in order, and ids and fbids are read back from
 * the current user and the users hash. usersByType gathers a GetUserByTypeTask's list through its
 * listener; findUser and find pick one user or playlist by key and return null when nothing
 * matches.
 */
package com.selderia.playlist.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;

import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.LocalSong;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's tasks that call its backend (users.php, songs.php), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {

	/**
	 * Each phone has a single song, so each user syncs exactly one track.
	 */
	private static final String[] BEN_SONG = {"Harbour Lights", "Okafor Trio", "Bergen Nights"};
	private static final String[] ANNA_SONG = {"Northern Line", "Anna and the Trains", "Oslo"};

	@Test
	public void firstRunRegistersThenGetsTheCurrentUserAndTheOthers() throws Exception {
		// Ben signs in first, and his id is read before Anna's sign-in makes her the current user.
		AppDriver.startSignedIn("ben.okafor", BEN_SONG);
		int benId = Statics.getCurrentUser().getID();
		MainActivity main = AppDriver.startSignedIn("anna.berg", ANNA_SONG).get();

		// 0 is only the fallback when USER_ID is missing, so a positive value shows that
		// registration stored an id.
		int userId = Statics.getMusicMapPrefs(main).getInt("USER_ID", 0);
		assertTrue(userId > 0);
		assertNotEquals(benId, userId);
		// Anna, signed in last, has fbid 100001, and Ben is found in the users hash under 100002
		// with his own id.
		assertEquals("100001", Statics.getCurrentUser().getFbid());
		assertEquals(userId, Statics.getCurrentUser().getID());
		assertEquals(benId, Statics.getUserFromHashUsers("100002").getID());
	}

	@Test
	public void followShowsInTheFollowingsAndTheFollowers() throws Exception {
		AppDriver.startSignedIn("ben.okafor", BEN_SONG);
		MainActivity main = AppDriver.startSignedIn("anna.berg", ANNA_SONG).get();
		int annaId = Statics.getCurrentUser().getID(), benId = Statics.getUserFromHashUsers("100002").getID();

		run(new FollowUserTask(main, annaId, benId, 1, false));

		// A follow is one-way: Ben is in Anna's you-follow list marked followed, Anna is in Ben's
		// follows-you list, and Anna is absent from Ben's own you-follow list.
		assertTrue(findUser(usersByType(main, "100001", GetUserByTypeTask.YOU_FOLLOW), "100002").isFollowed());
		assertTrue(findUser(usersByType(main, "100002", GetUserByTypeTask.FOLLOW_YOU), "100001").isFollowMe());
		assertNull(findUser(usersByType(main, "100002", GetUserByTypeTask.YOU_FOLLOW), "100001"));
	}

	@Test
	public void playlistAddedFilledRenamedAndDeleted() throws Exception {
		MainActivity main = AppDriver.startSignedIn("anna.berg", ANNA_SONG).get();
		User me = Statics.getCurrentUser();
		DBAdapter db = DBAdapter.getDbInstance(main);
		Playlist local = new Playlist();
		// The local playlist starts with id -1. After AddUserPlaylistsListTask the playlist found
		// by name has a positive id, which shows the server assigned one.
		local.setID(-1);
		local.setUserId(me.getID() + "");
		local.setPlaylistName("Trains");
		local.setArtistAvatar("");
		assertTrue(db.addUserPlaylistIfNotExists(local, me));
		// The user's playlists are set to a list holding only this playlist before the add task
		// runs with this user.
		me.setPlaylists(new ArrayList<Playlist>());
		me.getPlaylists().add(local);

		Playlist playlist = find(run(new AddUserPlaylistsListTask(main, me, false)).getPlaylists(), "Trains");
		assertTrue(playlist.getID() > 0);

		PlaylistArSong track = new PlaylistArSong();
		// The track takes the id the server gave the song during sync; a title the sync did not
		// return fails the test there.
		track.setID(syncedSongId(ANNA_SONG[0]));
		track.setTitle(ANNA_SONG[0]);
		track.setUserId(me.getID());
		track.setPlaylistId(playlist.getID());
		track.setIsSynch(-1);
		// addSongToPlaylist returns an empty string when the local add works.
		assertEquals("", db.addSongToPlaylist(track));
		assertEquals("1 Track added successfully", run(new AddSongToUserPlaylistTask(main, me, playlist)));

		assertTrue(run(new RenamePlaylistTask(main, playlist.getID(), "Night trains")).contains("success"));
		// The renamed playlist keeps its id, and its one track is the song added above.
		Playlist renamed = find(run(new GetUserPlaylistsListTask(main, me)).getPlaylists(), "Night trains");
		assertEquals(playlist.getID(), renamed.getID());
		assertEquals(1, renamed.getNumberOfTracks());

		assertTrue(run(new DeletePlaylistTask(main, playlist.getID())).contains("success"));
		assertNull(find(run(new GetUserPlaylistsListTask(main, me)).getPlaylists(), "Night trains"));
	}

	@Test
	public void anArtistLoadCancelledByANewOneForTheSameUserClosesItsDialog() throws Exception {
		MainActivity main = AppDriver.startSignedIn("anna.berg", ANNA_SONG).get();
		User me = Statics.getCurrentUser();
		// The first load passes true as its last argument and shows a loading dialog; the second,
		// passing false, runs to the end through run.
		GetUserArtistListLazyLoadingTask first = new GetUserArtistListLazyLoadingTask(main, me.getFbid(), me.getID(), false, true);
		first.execute();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		run(new GetUserArtistListLazyLoadingTask(main, me.getFbid(), me.getID(), false, false));
		// The first task was started with plain execute(), so run does not wait for it. This waits
		// until it is FINISHED, which is also the case after a cancel, before checking that its
		// dialog has closed.
		TestServer.waitFor("the first load's end", () -> first.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(loading.isShowing());
	}

	/** Runs the task as the app does and waits for its onPostExecute; returns its result. */
	static <R> R run(AsyncTask<Void, ?, R> task) throws Exception {
		// get returns once the background result is ready, which can be before onPostExecute runs
		// on the main thread; that is why the status wait follows. After 30 seconds get throws
		// TimeoutException instead.
		R result = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
		TestServer.waitFor(task.getClass().getSimpleName(), () -> task.getStatus() == AsyncTask.Status.FINISHED);
		return result;
	}

	private static List<User> usersByType(MainActivity main, String fbId, int type) throws Exception {
		final List<User> got = new ArrayList<User>();
		// The start and error callbacks do nothing, so a failed request leaves the list empty and
		// findUser then returns null.
		run(new GetUserByTypeTask(main, fbId, type, new GetUserByTypeTask.GetDataListener() {
			public void onStartGetData() {
			}

			public void onGotData(ArrayList<User> userList) {
				got.addAll(userList);
			}

			public void onError(String err) {
			}
		}));
		return got;
	}

	private static User findUser(List<User> users, String fbId) {
		for (User user : users) {
			if (user.getFbid().equals(fbId)) {
				return user;
			}
		}
		return null;
	}

	private static Playlist find(ArrayList<Playlist> playlists, String name) {
		for (Playlist playlist : playlists) {
			if (playlist.getPlaylistName().equals(name)) {
				return playlist;
			}
		}
		return null;
	}

	/** The server's id of a song of this phone, as the app's sync got it back (get_songs). */
	static int syncedSongId(String title) {
		// PostSongToServerTask.exists holds the songs the sync got back with their server ids; a
		// title missing from it throws, naming the title.
		for (LocalSong song : PostSongToServerTask.exists) {
			if (song.getTitle().equals(title)) {
				return song.getID();
			}
		}
		throw new AssertionError("not synced: " + title);
	}
}
