/*
 * Writes rows through DBAdapter and reads them back both through the adapter and through the
 * content resolver, checking that repeated writes update the existing row instead of adding one.
 * The rows helper turns a table's first two requested columns into "a b,c d" text ordered by
 * n_id_auto, so a whole table is compared in one assertion.
 */
package com.selderia.playlist.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Friend;
import com.selderia.playlist.Objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J42: the local data provider. A user written through DBAdapter is read back by it, and the same row is reached
 * through content://musicMap/n_users.
 */
@RunWith(RobolectricTestRunner.class)
public class DBContentProviderTest {

	@Test
	public void userRowThroughAdapterAndProvider() {
		Context context = RuntimeEnvironment.getApplication();
		DBAdapter db = new DBAdapter(context);

		User user = new User();
		user.setID(7);
		user.setFbid("100007");
		user.setUserName("ann.lee");
		user.setFirstName("Ann");
		user.setLastName("Lee");
		user.setFullName("Ann Lee");
		user.setLat(48.8566);
		user.setLon(2.3522);
		user.setFollowed(true);
		user.setNoSong(12);
		user.setArtistcount(3);
		user.setLastUpdate("Nina Simone");
		// The first write inserts the row with 12 songs.
		db.addUser(user, false);
		// a second write of the same Facebook id updates the row
		user.setNoSong(13);
		db.addUser(user, false);

		// Read back by Facebook id, the song count is 13, the second write's value, and the id and
		// other fields survive the update.
		User back = db.getUser("100007", false);
		assertEquals(7, back.getID());
		assertEquals("Ann Lee", back.getFullName());
		assertEquals(48.8566, back.getLat(), 1e-9);
		assertEquals(13, back.getNoSong());
		assertEquals("Nina Simone", back.getLastUpdate());

		// The content URI reaches the same table: there is only one row, and its boolean followed
		// flag is stored as 1.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://musicMap/n_users"), null,
				"n_fbid=?", new String[] {"100007"}, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(7, cursor.getInt(cursor.getColumnIndex("n_id")));
		assertEquals("ann.lee", cursor.getString(cursor.getColumnIndex("n_username")));
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("n_is_followed")));
		assertEquals(13, cursor.getInt(cursor.getColumnIndex("n_no_songs")));
		assertFalse(cursor.moveToNext());
		cursor.close();
	}

	/** One artist saved for two users and in two playlists keeps a row for each; a friend saved twice keeps one. */
	@Test
	public void artistAndFriendRowsUpdateOnlyTheirOwnRow() {
		Context context = RuntimeEnvironment.getApplication();
		DBAdapter db = new DBAdapter(context);
		User ann = new User(), bob = new User();
		ann.setID(7);
		bob.setID(8);
		Artist nina = new Artist();
		nina.setID(5);
		nina.setName("Nina Simone");
		// The same artist id for two users gives two rows; renaming the artist and writing again
		// for the second user changes only that user's row, so the first keeps the old name.
		db.addArtist(nina, ann);
		db.addArtist(nina, bob);
		nina.setName("Nina");
		db.addArtist(nina, bob);
		// Playlist rows are kept per playlist id: the second write to playlist 2 updates rather
		// than adds, and both rows carry the renamed artist.
		db.addPlaylistArtist(nina, ann, 1);
		db.addPlaylistArtist(nina, ann, 2);
		db.addPlaylistArtist(nina, ann, 2);
		assertEquals("7 Nina Simone,8 Nina", rows(context, "n_artists", "n_user_id", "n_name"));
		assertEquals("1 Nina,2 Nina", rows(context, "n_playlist_artists", "n_playlist_id", "n_name"));

		// The same owner and friend id written twice leaves one row, with the later name.
		db.addFriend(new Friend(0, "100007", "Bob", "100008"));
		db.addFriend(new Friend(0, "100007", "Bob Lee", "100008"));
		assertEquals(1, db.getFriends("100007").size());
		assertEquals("Bob Lee", db.getFriends("100007").get(0).getName());
	}

	private static String rows(Context context, String table, String... columns) {
		// Sorting by n_id_auto keeps rows in insertion order, so the expected strings list them as
		// written.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://musicMap/" + table), columns, null, null, "n_id_auto");
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			// Commas go only between rows; each row is its first column, a space, then its second
			// column.
			text.append(text.length() > 0 ? "," : "").append(cursor.getString(0)).append(' ').append(cursor.getString(1));
		}
		cursor.close();
		return text.toString();
	}
}
