/*
 * Checks that the app's lookup tasks and its Graph request get usable answers from the test
 * server. Each test but one starts the app signed in with SONG on the phone so the server knows
 * that song, searches by SONG's first two entries, and asserts on what BackendTasksTest.run hands
 * back or on what a task's callback stored. Anonymous callbacks pass their results out through
 * one-element arrays, because an inner class can only capture effectively final locals. The test
 * of an unsynced song starts only TestServer and a bare Activity, so every service must answer
 * that nothing was found.
 */
package com.selderia.playlist.providers;

import static com.selderia.playlist.providers.BackendTasksTest.run;
import static com.selderia.playlist.providers.BackendTasksTest.syncedSongId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selderia.playlist.AppDriver;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.TestServer;
import com.selderia.playlist.youtube.Video;
import com.selderia.playlist.youtube.YouTube;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's calls to outside services (SoundCloud, 7digital, YouTube, Facebook's Graph) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

	/**
	 * SONG[0] is searched as the title and SONG[1] as the artist; the third entry only reaches the
	 * server through startSignedIn.
	 */
	private static final String[] SONG = {"Northern Line", "Anna and the Trains", "Oslo"};

	@Test
	public void soundCloudFindsAndFetchesASyncedSong() throws Exception {
		MainActivity main = AppDriver.startSignedIn("anna.berg", SONG).get();

		String trackId = run(new GetSoundCloudSearchTask(main, SONG[0], SONG[1], false));
		assertNotNull(trackId);
		String path = run(new GetSoundCloudFileTask(main, trackId, false));
		byte[] audio = Files.readAllBytes(Paths.get(path));
		// The bytes at the saved path must begin with the RIFF tag that opens a WAV file, so an
		// empty or text file fails here.
		assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
	}

	@Test
	public void sevenDigitalFindsASyncedSongAndItsBuyLink() throws Exception {
		MainActivity main = AppDriver.startSignedIn("anna.berg", SONG).get();
		// Written by onSucess below; it stays null if the task reports through onError instead,
		// and the assertion after the run catches that.
		final Pair<?, ?>[] found = new Pair<?, ?>[1];

		run(new GetTrackPreview(main, SONG[0], SONG[1], false) {
			public void onSucess(Pair<String, String> result) {
				found[0] = result;
			}

			public void onError(String error) {
			}
		});
		assertNotNull(found[0]);
		Song song = new Song();
		song.setID(syncedSongId(SONG[0]));
		// The preview's first value is the 7digital track id, which is stored for the "us" store
		// that the buy-link task reads.
		song.set7DigigtalTrackId((String) found[0].first, "us");
		String buyLink = run(new GetTrackBuyLink(main, song));

		// GetTrackBuyLink must both return the link and record it on the song under "us".
		assertEquals(buyLink, song.getBuyLink("us"));
		try (InputStream page = new URL(buyLink).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(SONG[0]));
		}
	}

	@Test
	public void aBuyLinkAnsweredByAnErrorPageIsNone() throws Exception {
		MainActivity main = AppDriver.startSignedIn("anna.berg", SONG).get();
		Song song = new Song();
		song.setID(syncedSongId(SONG[0]));
		// Any id will do, because the buy-link request below only ever reaches the error page.
		song.set7DigigtalTrackId("" + song.getID(), "us");
		// Every request now goes to the server's /moved path; the finally block resets it so that
		// later tests use the default server again.
		AppDriver.serverAt(TestServer.start().url() + "/moved");
		try {
			assertNull(run(new GetTrackBuyLink(main, song)));
		} finally {
			AppDriver.serverAt(null);
		}
		// A failed link must give null and also tell the user through this toast.
		assertTrue(ShadowToast.showedToast("Can't get buy link!"));
	}

	@Test
	public void youTubeFindsAVideoOfASyncedSong() throws Exception {
		AppDriver.startSignedIn("anna.berg", SONG);

		// Queries are "title - artist", the same form the unsynced case uses.
		List<Video> videos = new YouTube().getVideos(SONG[0] + " - " + SONG[1]);

		assertTrue(videos.get(0).title.contains(SONG[0]));
		// getVideos must leave the first result's id as Video.getLastVideoId().
		assertEquals(videos.get(0).getId(), Video.getLastVideoId());
	}

	@Test
	public void aSongNoOneSyncedIsFoundNowhere() throws Exception {
		TestServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] error = new String[1];

		// A search that finds no track gives null rather than an id.
		assertNull(run(new GetSoundCloudSearchTask(activity, "Unsynced Song", "Nobody", false)));
		run(new GetTrackPreview(activity, "Unsynced Song", "Nobody", false) {
			public void onSucess(Pair<String, String> result) {
			}

			public void onError(String message) {
				error[0] = message;
			}
		});
		// The preview task reports "not found" only through onError, never with an empty pair.
		assertEquals("Track not found", error[0]);
		assertTrue(new YouTube().getVideos("Unsynced Song - Nobody").isEmpty());
	}

	@Test
	public void graphFriendsListsRegisteredFriendsOnly() throws Exception {
		AppDriver.startSignedIn("ben.okafor", new String[] {"Harbour Lights", "Okafor Trio", "Bergen Nights"});
		// Signing in a second time leaves anna.berg's session as the active one that the Graph
		// request below uses.
		AppDriver.startSignedIn("anna.berg", SONG);
		final Response[] answer = new Response[1];

		new Request(Session.getActiveSession(), "/me/friends", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				answer[0] = response;
			}
		}).executeAsync();
		// The callback fills answer[0] only once the request completes, so the answer is read only
		// after that condition holds.
		TestServer.waitFor("me/friends", () -> answer[0] != null);

		String friends = answer[0].getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
		// The quotes make each check match a whole id, not part of a longer number.
		assertTrue(friends.contains("\"100002\""));
		assertFalse(friends.contains("\"100003\""));
	}
}
