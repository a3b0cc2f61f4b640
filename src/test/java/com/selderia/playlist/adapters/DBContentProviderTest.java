package com.selderia.playlist.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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
		db.addUser(user, false);
		// a second write of the same Facebook id updates the row
		user.setNoSong(13);
		db.addUser(user, false);

		User back = db.getUser("100007", false);
		assertEquals(7, back.getID());
		assertEquals("Ann Lee", back.getFullName());
		assertEquals(48.8566, back.getLat(), 1e-9);
		assertEquals(13, back.getNoSong());
		assertEquals("Nina Simone", back.getLastUpdate());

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
}
