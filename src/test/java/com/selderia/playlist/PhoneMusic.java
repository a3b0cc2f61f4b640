/*
 * Stands in for the media store's audio provider: holds() stores the songs in a static list and
 * registers the class under the media store authority, and query() builds a cursor from that list
 * on each call. Song ids are one-based positions in the list, and a song's genres query uses the
 * same id.
 */
package com.selderia.playlist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test helper: the device's part of the music library, the media store's audio table with the songs a test gives
 * (title, artist, album, and a genre if given) and each song's genres, registered with Robolectric under the media
 * store's authority.
 */
public class PhoneMusic extends ContentProvider {

	/**
	 * Static because Robolectric creates the provider instance itself; every instance reads the
	 * list last given to holds.
	 */
	private static final List<String[]> songs = new ArrayList<String[]>();

	/** The phone now holds these songs, each {title, artist, album} or {title, artist, album, genre}. */
	public static void holds(String[]... phoneSongs) {
		// Replaces the songs of an earlier call rather than adding to them.
		songs.clear();
		for (String[] song : phoneSongs) {
			songs.add(song);
		}
		Robolectric.setupContentProvider(PhoneMusic.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// A genres path has five segments, the fourth being the song id, as in
		// external/audio/media/2/genres, which reads the second song; a song given without a genre
		// yields an empty cursor.
		if (uri.getPathSegments().size() == 5 && uri.getLastPathSegment().equals("genres")) {
			String[] song = songs.get(Integer.parseInt(uri.getPathSegments().get(3)) - 1);
			if (song.length > 3) {
				cursor.addRow(new Object[] { song[3] });
			}
			return cursor;
		}
		// Any other URI gets an empty cursor with the asked columns.
		if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
			return cursor;
		}
		for (String[] song : songs) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				// Columns other than these five are null; the file name is the title plus .mp3,
				// and the id is the song's one-based position.
				row[i] = column.equals(MediaStore.Audio.Media.TITLE) ? song[0]
						: column.equals(MediaStore.Audio.Media.ARTIST) ? song[1]
						: column.equals(MediaStore.Audio.Media.ALBUM) ? song[2]
						: column.equals(MediaStore.Audio.Media.DISPLAY_NAME) ? song[0] + ".mp3"
						: column.equals(MediaStore.Audio.Media._ID) ? songs.indexOf(song) + 1 : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
