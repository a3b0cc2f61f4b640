/*
 * Exposes one SQLite database through a ContentProvider and picks the table from the last path
 * segment of each URI. query, insert, update, delete and bulkInsert all pass straight through to
 * the table with that name. The nested DatabaseHelper creates every table the first time the
 * database is opened, and onCreate opens a single writable connection that all operations share.
 * insert notifies observers on success and throws on failure. bulkInsert wraps its rows in one
 * transaction and counts only rows that got an id.
 */
package com.selderia.playlist.adapters;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DBContentProvider extends ContentProvider {
    /**
     * Kept only so onCreate can open the database; all later calls use the database field.
     */
    private DatabaseHelper mDbHelper;
    /**
     * The one writable connection opened in onCreate. Every CRUD method uses it, so it must be set
     * before any call.
     */
    private SQLiteDatabase database;
    /**
     * Builds the schema at version 1. Every table has an autoincrement n_id_auto key, and most
     * also carry a separate not-null n_id column.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Database_MusicMap";
        private static final int DATABASE_VERSION = 1;
   
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
        // All CREATE statements run inside one try block. If one throws, the statements after it
        // are skipped and the exception is only printed.
        try{
        		// IF NOT EXISTS lets each statement run without error against a file that already
        		// holds that table.
        		db.execSQL("CREATE TABLE IF NOT EXISTS n_artists" +
                        " (n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_name text not null," +
                        " n_last_update integer not null," +
                        " n_global_playlist integer not null," +
                        " n_has_artist integer not null," +
                        " n_is_liked integer not null," +
                        " n_start_like integer not null," +
                        " n_end_like integer not null," +
                        " n_user_id text not null," +
                        " n_avatar text," +
                        " n_user_artist_id integer not null);");
                // n_start_like and n_end_like are declared bigint here but integer in n_artists.
                // SQLite gives both INTEGER affinity, so they store the same way.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_songs (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_title text not null," +
                        " n_title_cleaned text," +
                        " n_album text not null," +
                        " n_buy_link_us text," +
                        " n_buy_link_gb text," +
                        " n_7digital_track_id_us text," +
                        " n_7digital_track_id_gb text," +
                        " n_is_has_song integer not null," +
                        " n_is_liked integer not null," +
                        " n_start_like bigint not null," +
                        " n_user_id integer," +
                        " n_end_like bigint not null," +
                        " n_ARTIST_id integer not null);");
                // n_time_stamp is declared real, so SQLite stores numeric values in it as floating
                // point.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_songs_phone (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_title text not null," +
                        " n_artist text not null," +
                        " n_user_id integer," +
                        " n_time_stamp real not null);");

                db.execSQL("CREATE TABLE IF NOT EXISTS n_songs_exists (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_title text not null," +
                        " n_title_cleaned text," +
                        " n_artist text not null," +
                        " n_artist_cleaned text," +
                        " n_user_id integer," +
                        " n_deleted integer not null);");
                 
                 // Most columns are not null, so an insert must supply all of them or SQLite
                 // rejects the row. n_avatar is a blob here, while the artist tables keep avatars
                 // as text.
                 db.execSQL("CREATE TABLE IF NOT EXISTS n_users" +
                         " (n_id_auto integer primary key autoincrement," +
                         " n_id integer not null," +
                         " n_username text not null," +
                         " n_fbid text not null," +
                         " n_avatar blob ," +
                         " n_first_name text not null," +
                         " n_last_name text not null," +
                         " n_full_name text not null," +
                         " n_email text not null," +
                         " n_birthday text not null," +
                         " n_city text not null," +
                         " n_country text not null," +
                         " n_address text not null," +
                         " n_lat double not null," +
                         " n_lon double not null," +
                         " n_about_me text not null," +
                         " n_gender text not null," +
                         " n_religion text not null," +
                         " n_device_id text not null," +
                         " n_join_date bigint not null," +
                         " n_is_follow_me integer," +
                         " n_is_followed integer," +
                         " n_no_songs integer," +
                         " n_artist_count integer," +
                         " n__percentage integer," +
                         " n_gcm_regid text not null," +
                         " n_last_added text," +
                         " n_no_last_add integer," +
                         " n_device_token text);");

                // Each row pairs a user id with an artist id.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_users_artists (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_user_id integer not null," +
                        " n_ARTIST_id integer not null);");
                // Same columns as n_artists, except n_playlist_id in place of n_user_artist_id.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_playlist_artists" +
                        " (n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_name text not null," +
                        " n_last_update integer not null," +
                        " n_global_playlist integer not null," +
                        " n_has_artist integer not null," +
                        " n_is_liked integer not null," +
                        " n_start_like integer not null," +
                        " n_end_like integer not null," +
                        " n_user_id text not null," +
                        " n_avatar text ," +
                        "n_playlist_id integer not null);");
                // Like n_songs but without n_title_cleaned, and with n_artist_avatar,
                // n_playlist_id and a not-null n_is_synch column added.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_playlist_ar_songs (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_title text not null," +
                        " n_album text not null," +
                        " n_buy_link_us text," +
                        " n_buy_link_gb text," +
                        " n_7digital_track_id_us text," +
                        " n_7digital_track_id_gb text," +
                        " n_is_has_song integer not null," +
                        " n_is_liked integer not null," +
                        " n_start_like bigint not null," +
                        " n_user_id integer," +
                        " n_end_like bigint not null," +
                        " n_ARTIST_id integer not null," +
                        " n_artist_avatar text,"+
                        " n_playlist_id integer not null,"+
                        " n_is_synch integer not null);");
                // n_avatar here is a non-null blob, unlike the nullable one in n_users.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_friends (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_fbid text not null," +
                        " n_name text not null," +
                        " n_fbid_f text not null," +
                        " n_avatar blob not null);");

                db.execSQL("CREATE TABLE IF NOT EXISTS n_fb_books (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_user_id integer not null," +
                        " n_book_name text not null);");
                
                db.execSQL("CREATE TABLE IF NOT EXISTS n_playlist (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_id integer not null," +
                        " n_user_id integer not null," +
                        " n_name text not null," +
                        " n_artist_avatar text not null," +
                        " n_track_count integer not null," +
                        " n_date_added integer not null," +
                        " n_last_update integer not null);");
                
                // n_artist_name is declared integer. Under SQLite type affinity, a text value that
                // doesn't look numeric is still stored as text.
                db.execSQL("CREATE TABLE IF NOT EXISTS n_genre (" +
                        "n_id_auto integer primary key autoincrement," +
                        " n_artist_name integer not null," +
                        " n_user_id integer not null," +
                        " n_genre_name text not null);");
        	}catch (Exception e) {
			e.printStackTrace();
		}
        }
        /**
         * Runs only when DATABASE_VERSION is raised above the version stored in the file. onCreate
         * does not run again for an existing database, so schema changes for such files have to
         * happen here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    
  
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        String table = getTableName(uri);
        // A null where deletes every row of the table. The count is the number SQLite reports.
        int deletedRows = database.delete(table, where, selectionArgs);
        return deletedRows ;
    }
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = 0;
        Uri _uri = null;
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id leads to a URI.
        rowID = database.insert(getTableName(uri), null, values);
        if (rowID > 0) {
            // The result is DBAdapter.CONTENT_URI with the new id appended, not the incoming URI,
            // and observers of that URI are notified. For example, row 7 gives CONTENT_URI/7.
            _uri = ContentUris.withAppendedId(DBAdapter.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
        }
        if (_uri == null) {
            // Reached when the insert returned -1, for example when a not-null column was missing,
            // so callers get an exception instead of null.
            throw new SQLException("Failed to add a record into " + uri);
        }
        return _uri;
    }
    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        // Opening here runs DatabaseHelper.onCreate when the database file does not exist yet.
        database = mDbHelper.getWritableDatabase();
        return mDbHelper == null ? false : true;
    }
   
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String table = getTableName(uri);
         // No grouping or having clause is used. The caller owns the returned cursor and must
         // close it, and no notification URI is set on it here.
         Cursor cursor = database.query(table, projection, selection, selectionArgs, null, null , sortOrder);
 
        return cursor;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        
        String table = getTableName(uri);
        // Unlike insert, no change notification is sent here.
        int updatedRows = database.update(table, values, selection, selectionArgs);
        return updatedRows;
    }
    public String getTableName(Uri uri) {
        // Example: a URI ending in /n_songs maps to table n_songs. The name is not checked against
        // the tables created above.
        return uri.getLastPathSegment();
    }
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    int returnCount = 0;
    String table = getTableName(uri);
    
    try {
    // A single transaction for the whole batch commits only if the loop finishes, and it is much
    // faster than one implicit transaction per row.
    database.beginTransaction();
        for (ContentValues v : values) {
            long id = database.insert(table, null, v);
            // A row that fails (id -1) is skipped without aborting the batch. For example, five
            // values with one missing a not-null column return 4.
            if(id>0)
            returnCount++;
        }
        database.setTransactionSuccessful();
        return returnCount;
    } catch (Exception e) {
    e.printStackTrace();
    // setTransactionSuccessful is not reached on this path, so endTransaction rolls back every row
    // of the batch and 0 is returned.
    return 0;
    } finally {
    if (database != null) {
    // Runs on every path, including after the return in try, and closes the transaction begun
    // above.
    database.endTransaction();
    }
    }
}
}
