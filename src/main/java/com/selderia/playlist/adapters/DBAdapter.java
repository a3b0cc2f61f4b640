/*
 * Stores and loads the app's music data in the tables of the musicMap content provider: users,
 * artists, songs, genres, playlists with their artists and songs, phone and matched song lists,
 * and friends. Each table is reached through CONTENT_URI with the table name appended. Most
 * writers fill ContentValues from an object, query for an existing row by an id-based key, then
 * update that row or insert a new one. Readers query by user id or fbid, walk the cursor and
 * rebuild objects. Nested readers load child rows once per call and group them in memory, so
 * getArtist attaches songs and genres, and getUserPlaylists attaches playlist artists and their
 * songs. getAllUsers also fills the shared user map in Statics and posts list refreshes to
 * MainActivity.
 */
package com.selderia.playlist.adapters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Friend;
import com.selderia.playlist.Objects.Genre;
import com.selderia.playlist.Objects.LocalSong;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Reads and writes the tables of the musicMap content provider.
 * <p/>
 * Use getDbInstance(Context) to get the shared instance.
 */
public class DBAdapter {

    /**
     * Every column name begins with this prefix, but only COLUMN_ID is built from it; the other
     * constants spell n_ out. Changing the prefix alone would therefore rename n_id and nothing
     * else, and n_id would no longer match the table definitions below.
     */
    public static final String prefix = "n_";

    public static final String AUTHORITY = "musicMap";
    public static final String COLUMN_7DIGITAL_TRACK_ID_GB = "n_7digital_track_id_gb";
    public static final String COLUMN_7DIGITAL_TRACK_ID_US = "n_7digital_track_id_us";
    public static final String COLUMN_ABOUT_ME = "n_about_me";
    public static final String COLUMN_ADDRESS = "n_address";
    public static final String COLUMN_ALBUM = "n_album";
    public static final String COLUMN_AMAZON_LINK = "n_amazon_link";
    public static final String COLUMN_ARTIST = "n_artist";
    public static final String COLUMN_ARTIST_AVATAR = "n_artist_avatar";
    public static final String COLUMN_ARTIST_CLEANED = "n_artist_cleaned";
    public static final String COLUMN_ARTIST_COUNT = "n_artist_count";
    /**
     * Spelled with upper-case ARTIST exactly as the songs, playlist-song and user-artist table
     * definitions spell it. Readers look it up by this same text through getColumnIndex.
     */
    public static final String COLUMN_ARTIST_ID = "n_ARTIST_id";
    public static final String COLUMN_AVATAR = "n_avatar";
    public static final String COLUMN_AVATAR_URL = "n_avatar_url";
    public static final String COLUMN_BIRTHDAY = "n_birthday";
    public static final String COLUMN_BOOK_NAME = "n_book_name";
    public static final String COLUMN_BUY_LINK_GB = "n_buy_link_gb";
    public static final String COLUMN_BUY_LINK_US = "n_buy_link_us";
    public static final String COLUMN_CITY = "n_city";
    public static final String COLUMN_COUNTRY = "n_country";
    public static final String COLUMN_DATE_ADDED = "n_date_added";
    public static final String COLUMN_DELETED = "n_deleted";
    public static final String COLUMN_DESCRIPTION = "n_description";
    public static final String COLUMN_DEVICE_ID = "n_device_id";
    public static final String COLUMN_DEVICE_TOKEN = "n_device_token";
    public static final String COLUMN_EMAIL = "n_email";
    public static final String COLUMN_EMPLOYER = "n_employer";
    public static final String COLUMN_END_DATE = "n_end_date";
    public static final String COLUMN_END_FOLLOW = "n_end_follow";
    public static final String COLUMN_END_LIKE = "n_end_like";
    public static final String COLUMN_FBID = "n_fbid";
    public static final String COLUMN_FBID_F = "n_fbid_f";
    public static final String COLUMN_FIRST_NAME = "n_first_name";
    public static final String COLUMN_FOLLOWED = "n_followed";
    public static final String COLUMN_FOLLOWED_ID = "n_followed_id";
    public static final String COLUMN_FOLLOWER_ID = "n_follower_id";
    public static final String COLUMN_FULL_NAME = "n_full_name";
    public static final String COLUMN_GAME_NAME = "n_game_name";
    public static final String COLUMN_GCM_REGID = "n_gcm_regid";
    public static final String COLUMN_GENDER = "n_gender";
    /**
     * Although the text reads artist_name, the genre table declares this column integer. Every
     * writer here stores Genre.getArtistId() in it, and readers filter and match artists on it.
     */
    public static final String COLUMN_GENRE_ARTIST_ID = "n_artist_name";
    public static final String COLUMN_GENRE_NAME = "n_genre_name";
    public static final String COLUMN_GLOBAL_PLAYLIST = "n_global_playlist";
    public static final String COLUMN_HAS_ARTIST = "n_has_artist";
    public static final String COLUMN_ID = prefix + "id";
    public static final String COLUMN_ID_AUTO = "n_id_auto";
    public static final String COLUMN_IS_FOLLOWED = "n_is_followed";
    public static final String COLUMN_IS_FOLLOW_ME = "n_is_follow_me";
    public static final String COLUMN_IS_HAS_SONG = "n_is_has_song";
    public static final String COLUMN_IS_LIKED = "n_is_liked";
    public static final String COLUMN_IS_SYNC = "n_is_synch";
    public static final String COLUMN_JOIN_DATE = "n_join_date";
    public static final String COLUMN_LANGUAGE_NAME = "n_language_name";
    public static final String COLUMN_LAST_ADDED = "n_last_added";
    public static final String COLUMN_LAST_LISTEN = "n_last_listen";
    public static final String COLUMN_LAST_NAME = "n_last_name";
    public static final String COLUMN_LAST_UPDATE = "n_last_update";
    public static final String COLUMN_LAT = "n_lat";
    public static final String COLUMN_LIKED = "n_liked";
    public static final String COLUMN_LOCATION = "n_location";
    public static final String COLUMN_LON = "n_lon";
    public static final String COLUMN_MOVIE_NAME = "n_movie_name";
    public static final String COLUMN_MUSIC_NAME = "n_music_name";
    public static final String COLUMN_NAME = "n_name";
    public static final String COLUMN_NAME_CLEANED = "n_name_cleaned";
    public static final String COLUMN_NO_LAST_ADD = "n_no_last_add";
    public static final String COLUMN_NO_SONGS = "n_no_songs";
    public static final String COLUMN_OTHER_NAME = "n_other_name";
    /**
     * The double underscore matches the n__percentage column in the users table definition. Both
     * must change together, or addUser and the user readers lose the percentage.
     */
    public static final String COLUMN_PERCENTAGE = "n__percentage";
    public static final String COLUMN_PLAYLIST_DB_ID = "n_playlist_db_id";
    public static final String COLUMN_PLAYLIST_ID = "n_playlist_id";
    public static final String COLUMN_POSITION = "n_position";
    public static final String COLUMN_RELIGION = "n_religion";
    public static final String COLUMN_SNAME = "n_sname";
    public static final String COLUMN_SONG_ID = "n_song_id";
    public static final String COLUMN_START_DATE = "n_start_date";
    public static final String COLUMN_START_FOLLOW = "n_start_follow";
    public static final String COLUMN_START_LIKE = "n_start_like";
    public static final String COLUMN_STYPE = "n_stype";
    public static final String COLUMN_SYEAR = "n_syear";
    public static final String COLUMN_TIME_STAMP = "n_time_stamp";
    public static final String COLUMN_TITLE = "n_title";
    public static final String COLUMN_TITLE_CLEANED = "n_title_cleaned";
    public static final String COLUMN_TRACK_COUNT = "n_track_count";
    public static final String COLUMN_USERNAME = "n_username";
    public static final String COLUMN_USER_ARTIST_ID = "n_user_artist_id";
    public static final String COLUMN_USER_ID = "n_user_id";
    /**
     * Each definition uses CREATE TABLE IF NOT EXISTS, so running it against an existing table
     * leaves that table and its rows as they are. Every table gets a local autoincrement n_id_auto
     * key, kept apart from any server id in n_id. In the artist and playlist-artist tables
     * n_user_id is text, while most other tables declare it integer.
     */
    public static final String DATABASE_CREATE_ARTIST = "CREATE TABLE IF NOT EXISTS n_artists (n_id_auto integer primary key autoincrement, n_id integer not null, n_name text not null, n_last_update integer not null, n_global_playlist integer not null, n_has_artist integer not null, n_is_liked integer not null, n_start_like integer not null, n_end_like integer not null, n_user_id text not null, n_avatar text, n_user_artist_id integer not null);";
    public static final String DATABASE_CREATE_FB_BOOK = "CREATE TABLE IF NOT EXISTS n_fb_books (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_book_name text not null);";
    public static final String DATABASE_CREATE_FB_GAME = "CREATE TABLE IF NOT EXISTS n_fb_games (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_game_name text not null);";
    public static final String DATABASE_CREATE_FB_LANGUAGE = "CREATE TABLE IF NOT EXISTS n_fb_languages (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_language_name text not null);";
    public static final String DATABASE_CREATE_FB_MOVIE = "CREATE TABLE IF NOT EXISTS n_fb_movies (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_movie_name text not null);";
    public static final String DATABASE_CREATE_FB_MUSIC = "CREATE TABLE IF NOT EXISTS n_fb_musics (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_music_name text not null);";
    public static final String DATABASE_CREATE_FB_OTHER = "CREATE TABLE IF NOT EXISTS n_fb_others (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_other_name text not null);";
    public static final String DATABASE_CREATE_FB_SCHOOL = "CREATE TABLE IF NOT EXISTS n_fb_schools (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_stype text not null, n_sname text not null, n_syear integer not null);";
    public static final String DATABASE_CREATE_FB_WORK = "CREATE TABLE IF NOT EXISTS n_fb_works (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_employer text not null, n_location text not null, n_position text not null, n_description text not null, n_start_date text not null, n_end_date text not null);";
    public static final String DATABASE_CREATE_FOLLOW_USER = "CREATE TABLE IF NOT EXISTS n_follow_users (n_id_auto integer primary key autoincrement, n_id integer not null, n_follower_id integer not null, n_followed_id integer not null, n_followed integer not null, n_start_follow bigint not null, n_end_follow bigint not null);";
    /**
     * n_avatar is declared blob not null, which is why addFriend puts an empty byte array into
     * each new row. getFriends selects on n_fbid, and n_fbid_f is the second id that, together
     * with n_fbid, identifies a friend row.
     */
    public static final String DATABASE_CREATE_FRIEND = "CREATE TABLE IF NOT EXISTS n_friends (n_id_auto integer primary key autoincrement, n_fbid text not null, n_name text not null, n_fbid_f text not null, n_avatar blob not null);";
    public static final String DATABASE_CREATE_GENRE = "CREATE TABLE IF NOT EXISTS n_genre (n_id_auto integer primary key autoincrement, n_artist_name integer not null, n_user_id integer not null, n_genre_name text not null);";
    public static final String DATABASE_CREATE_LIKE_SONG = "CREATE TABLE IF NOT EXISTS n_like_songs (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_song_id integer not null, n_liked integer not null, n_start_like bigint not null, n_end_like bigint not null);";
    public static final String DATABASE_CREATE_LIKE_USER_ARTIST = "CREATE TABLE IF NOT EXISTS n_like_user_artist (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_user_artist_id integer not null, n_liked integer not null, n_start_like bigint not null, n_end_like bigint not null);";
    public static final String DATABASE_CREATE_PLAYLIST = "CREATE TABLE IF NOT EXISTS n_playlist (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_name text not null, n_artist_avatar text not null, n_track_count integer not null, n_date_added integer not null, n_last_update integer not null);";
    public static final String DATABASE_CREATE_PLAYLIST_ARTIST = "CREATE TABLE IF NOT EXISTS n_playlist_artists (n_id_auto integer primary key autoincrement, n_id integer not null, n_name text not null, n_last_update integer not null, n_global_playlist integer not null, n_has_artist integer not null, n_is_liked integer not null, n_start_like integer not null, n_end_like integer not null, n_user_id text not null, n_avatar text ,n_playlist_id integer not null);";
    /**
     * This table has no n_title_cleaned column. Writers store the cleaned title in n_title, and
     * readers copy n_title into both title fields of PlaylistArSong.
     */
    public static final String DATABASE_CREATE_PL_ART_SONG = "CREATE TABLE IF NOT EXISTS n_playlist_ar_songs (n_id_auto integer primary key autoincrement, n_id integer not null, n_title text not null, n_album text not null, n_buy_link_us text, n_buy_link_gb text, n_7digital_track_id_us text, n_7digital_track_id_gb text, n_is_has_song integer not null, n_is_liked integer not null, n_start_like bigint not null, n_user_id integer, n_end_like bigint not null, n_ARTIST_id integer not null, n_artist_avatar text, n_playlist_id integer not null, n_is_synch integer not null);";
    public static final String DATABASE_CREATE_SONG = "CREATE TABLE IF NOT EXISTS n_songs (n_id_auto integer primary key autoincrement, n_id integer not null, n_title text not null, n_title_cleaned text, n_album text not null, n_buy_link_us text, n_buy_link_gb text, n_7digital_track_id_us text, n_7digital_track_id_gb text, n_is_has_song integer not null, n_is_liked integer not null, n_start_like bigint not null, n_user_id integer, n_end_like bigint not null, n_ARTIST_id integer not null);";
    /**
     * n_deleted holds 1 or 0. The cleaned title and artist columns may be null, and getSongsExists
     * then falls back to the raw values.
     */
    public static final String DATABASE_CREATE_SONG_EXISTS = "CREATE TABLE IF NOT EXISTS n_songs_exists (n_id_auto integer primary key autoincrement, n_id integer not null, n_title text not null, n_title_cleaned text, n_artist text not null, n_artist_cleaned text, n_user_id integer, n_deleted integer not null);";
    /**
     * These rows have no server id. n_time_stamp marks the batch written by AddSongPhoneArray, and
     * getSongsPhone keeps only rows carrying the requested stamp.
     */
    public static final String DATABASE_CREATE_SONG_PHONE = "CREATE TABLE IF NOT EXISTS n_songs_phone (n_id_auto integer primary key autoincrement, n_title text not null, n_artist text not null, n_user_id integer, n_time_stamp real not null);";
    /**
     * addUser and getUser find users by n_fbid, not by n_id. The profile text columns are not
     * null, so each matching User getter must return a value for an insert to meet the schema. The
     * follow flags, counts and percentage may be null.
     */
    public static final String DATABASE_CREATE_USER = "CREATE TABLE IF NOT EXISTS n_users (n_id_auto integer primary key autoincrement, n_id integer not null, n_username text not null, n_fbid text not null, n_avatar blob , n_first_name text not null, n_last_name text not null, n_full_name text not null, n_email text not null, n_birthday text not null, n_city text not null, n_country text not null, n_address text not null, n_lat double not null, n_lon double not null, n_about_me text not null, n_gender text not null, n_religion text not null, n_device_id text not null, n_join_date bigint not null, n_is_follow_me integer, n_is_followed integer, n_no_songs integer, n_artist_count integer, n__percentage integer, n_gcm_regid text not null, n_last_added text, n_no_last_add integer, n_device_token text);";
    public static final String DATABASE_CREATE_USER_ARTIST = "CREATE TABLE IF NOT EXISTS n_users_artists (n_id_auto integer primary key autoincrement, n_id integer not null, n_user_id integer not null, n_ARTIST_id integer not null);";
    public static final String TABLE_ARTISTS = "n_artists";
    public static final String TABLE_FB_BOOKS = "n_fb_books";
    public static final String TABLE_FB_GAMES = "n_fb_games";
    public static final String TABLE_FB_LANGUAGES = "n_fb_languages";
    public static final String TABLE_FB_MOVIES = "n_fb_movies";
    public static final String TABLE_FB_MUSICS = "n_fb_musics";
    public static final String TABLE_FB_OTHERS = "n_fb_others";
    public static final String TABLE_FB_SCHOOLS = "n_fb_schools";
    public static final String TABLE_FB_WORKS = "n_fb_works";
    public static final String TABLE_FOLLOW_USERS = "n_follow_users";
    public static final String TABLE_FRIENDS = "n_friends";
    public static final String TABLE_GENRE = "n_genre";
    public static final String TABLE_LIKE_SONGS = "n_like_songs";
    public static final String TABLE_LIKE_USER_ARTISTS = "n_like_user_artist";
    public static final String TABLE_PLAYLIST = "n_playlist";
    public static final String TABLE_PLAYLIST_ARTISTS = "n_playlist_artists";
    public static final String TABLE_PLAYLIST_AR_SONGS = "n_playlist_ar_songs";
    public static final String TABLE_SONGS = "n_songs";
    public static final String TABLE_SONGS_EXISTS = "n_songs_exists";
    public static final String TABLE_SONGS_PHONE = "n_songs_phone";
    public static final String TABLE_USERS = "n_users";
    public static final String TABLE_USERS_ARTISTS = "n_users_artists";
    /**
     * Base URI for every table. Methods append the table name with Uri.withAppendedPath, and the
     * provider registered for the authority decides how each table URI is served.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private final String TAG = "DBAdapter";
    /**
     * Every ContentResolver call goes through this context. For the shared instance it is the
     * context passed to the first getDbInstance call, kept for the adapter's whole life.
     */
    private Context mContext;
    /**
     * Shared adapter handed out by getDbInstance. It is created lazily on the first call and never
     * replaced afterwards.
     */
    private static DBAdapter dbInstance;

    /**
     * The constructor is public, so callers can also build separate adapters. Each adapter only
     * holds the context and opens nothing until one of its methods runs.
     */
    public DBAdapter(Context context) {
        this.mContext = context;
    }

    public static DBAdapter getDbInstance(Context context) {
        // The context argument matters only when the instance is first created. Later calls return
        // the same adapter and ignore whatever context they pass.
        if (dbInstance == null) {
            dbInstance = new DBAdapter(context);
        }
        return dbInstance;
    }


    public boolean recreateTable(String tableName) {
        // Issues a delete with no selection on the table's URI and reports whether the provider
        // counted any removed rows. An already empty table yields false. Anything beyond the
        // delete, such as rebuilding the table, is up to the provider.
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, tableName);
        int status = mContext.getContentResolver().delete(DB_Uri, null, null);
        return (status > 0);
    }


    /**
     * Updates the playlist in local db if it exists for the given user
     *
     * @param PL
     * @return true if rows were updated
     */
    public boolean updatePlaylist(Playlist PL, User user) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        // The same seven columns are written by addUserPlaylistIfNotExists and addUserPlaylist, so
        // a new playlist column must be added in all three places and in updatePlaylistById.
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_USER_ID, user.getID());
        initialValues.put(COLUMN_ID, PL.getID());
        initialValues.put(COLUMN_NAME, PL.getPlaylistName());
        initialValues.put(COLUMN_ARTIST_AVATAR, PL.getArtistAvatar());
        initialValues.put(COLUMN_TRACK_COUNT, PL.getNumberOfTracks());
        initialValues.put(COLUMN_DATE_ADDED, PL.getDateAdded());
        initialValues.put(COLUMN_LAST_UPDATE, PL.getLastUpdated());

        long id = -1;
        // The row is looked up by user id plus server playlist id, both quoted into the selection
        // text. With no match nothing is written at all.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null,
                COLUMN_USER_ID + "='" + user.getID() + "' AND n_id='" + PL.getID() + "'", null, null);
        if (cursor.moveToFirst()) {
            int colId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO));
            // The update is keyed on the found row's n_id_auto, so other rows with this playlist id
            // (such as another playlist made offline, id -1) keep their values.
            id = mContext.getContentResolver().update(DB_Uri, initialValues, COLUMN_ID_AUTO + "=?", new String[]{colId + ""});
        }
        cursor.close();

        // True only when the provider reports at least one updated row. When the playlist is not
        // stored locally the result is false, and addUserPlaylist is the method that would insert
        // it instead.
        return (id > 0);
    }

    /**
     * Inserts the playlist for the given user if no playlist with the same
     * name exists in local db
     *
     * @param PL
     * @return true if playlist inserted
     */
    public boolean addUserPlaylistIfNotExists(Playlist PL, User user) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_USER_ID, user.getID());
        initialValues.put(COLUMN_ID, PL.getID());
        initialValues.put(COLUMN_NAME, PL.getPlaylistName());
        initialValues.put(COLUMN_ARTIST_AVATAR, PL.getArtistAvatar());
        initialValues.put(COLUMN_TRACK_COUNT, PL.getNumberOfTracks());
        initialValues.put(COLUMN_DATE_ADDED, PL.getDateAdded());
        initialValues.put(COLUMN_LAST_UPDATE, PL.getLastUpdated());

        long id = -1;
        // The user id is quoted into the text while the name is bound as an argument.
        // String.valueOf turns a null name into the text "null", so it matches a playlist stored
        // under that literal name. Duplicates are judged by name alone: a playlist with a new
        // server id but an existing name is not inserted.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + user.getID() + "' AND n_name=?",
                new String[]{String.valueOf(PL.getPlaylistName())}, null);
        // Only the absence of a same-named row leads to an insert; an existing row is left
        // untouched rather than updated.
        if (!cursor.moveToFirst()) {
            Uri newPlaylist = mContext.getContentResolver().insert(DB_Uri, initialValues);
            id = ContentUris.parseId(newPlaylist);
        }
        cursor.close();

        // parseId reads the new row id from the URI returned by insert. The result is true only
        // after an insert and false whenever a same-named playlist was already there.
        return (id > 0);
    }

    /**
     * Checks for playlist in local database and adds it if not exists, else updates it
     *
     * @param PL
     * @return true if playlist added, false else
     */
    public boolean addUserPlaylist(Playlist PL, User user) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_USER_ID, user.getID());
        initialValues.put(COLUMN_ID, PL.getID());
        initialValues.put(COLUMN_NAME, PL.getPlaylistName());
        initialValues.put(COLUMN_ARTIST_AVATAR, PL.getArtistAvatar());
        initialValues.put(COLUMN_TRACK_COUNT, PL.getNumberOfTracks());
        initialValues.put(COLUMN_DATE_ADDED, PL.getDateAdded());
        initialValues.put(COLUMN_LAST_UPDATE, PL.getLastUpdated());

        long id = -1;
        // Same key as updatePlaylist, user id plus server id. A match is rewritten through its
        // n_id_auto, so with several matching rows only the first changes; otherwise a new row is
        // inserted.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + user.getID() + "' AND n_id='" + PL.getID() + "'", null, null);
        if (cursor.moveToFirst()) {
            int colId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO));
            mContext.getContentResolver().update(DB_Uri, initialValues, COLUMN_ID_AUTO + "=?", new String[]{colId + ""});
        } else {
            Uri newPlaylist = mContext.getContentResolver().insert(DB_Uri, initialValues);
            id = ContentUris.parseId(newPlaylist);
        }

        cursor.close();

        // id is assigned only on the insert path. The result is therefore true for a new row and
        // false after an update, even a successful one; saving playlist 12 twice returns true,
        // then false.
        return (id > 0);
    }

    /**
     * Adds user to database if not exists, else updates it.
     *
     * @param user
     */
    public void addUser(User user, boolean isDetailed) {
        if (user.getID() == 6) {
            boolean isFollowed = user.isFollowed();
            Log.i(TAG, "user_id:6 followed:" + isFollowed);
        }
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_USERS);

        // The row mirrors the User fields one to one, with the two follow flags stored as 1 or 0
        // so that getAllUsers can compare them with 1. Avatar and device token are not written
        // here.
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_ID, user.getID());
        initialValues.put(COLUMN_USERNAME, user.getUserName());
        initialValues.put(COLUMN_FBID, user.getFbid());
        initialValues.put(COLUMN_FIRST_NAME, user.getFirstName());
        initialValues.put(COLUMN_LAST_NAME, user.getLastName());
        initialValues.put(COLUMN_FULL_NAME, user.getFullName());
        initialValues.put(COLUMN_EMAIL, user.getEmail());
        initialValues.put(COLUMN_BIRTHDAY, user.getBirthday());
        initialValues.put(COLUMN_CITY, user.getCity());
        initialValues.put(COLUMN_COUNTRY, user.getCountry());
        initialValues.put(COLUMN_ADDRESS, user.getAddress());
        initialValues.put(COLUMN_LAT, user.getLat());
        initialValues.put(COLUMN_LON, user.getLon());
        initialValues.put(COLUMN_IS_FOLLOW_ME, (user.isFollowMe()) ? 1 : 0);
        initialValues.put(COLUMN_IS_FOLLOWED, (user.isFollowed()) ? 1 : 0);
        initialValues.put(COLUMN_ABOUT_ME, user.getAboutMe());
        initialValues.put(COLUMN_GENDER, user.getGender());
        initialValues.put(COLUMN_RELIGION, user.getReligion());
        initialValues.put(COLUMN_DEVICE_ID, user.getDeviceId());
        initialValues.put(COLUMN_JOIN_DATE, user.getJoinDate());
        initialValues.put(COLUMN_GCM_REGID, user.getGcmRegId());
        initialValues.put(COLUMN_NO_SONGS, user.getNoSong());
        initialValues.put(COLUMN_ARTIST_COUNT, user.getArtistcount());
        initialValues.put(COLUMN_PERCENTAGE, user.getPercentage());
        initialValues.put(COLUMN_LAST_ADDED, user.getLastUpdate());
        initialValues.put(COLUMN_NO_LAST_ADD, user.getNoLastAdd());

        // The existing row is found by fbid alone, bound as an argument, so fbid is what
        // identifies a user in this table. The server id in n_id is overwritten on update.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_FBID + "=?",
                new String[]{String.valueOf(user.getFbid())}, null);

        Log.d(TAG, "addUser :: checking username " + user.getUserName() + " in database.");
        if (cursor.moveToFirst()) {
            // The update selects by the n_id read from the found row rather than by fbid. Every
            // row sharing that n_id is rewritten with this user's values.
            int colId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            Log.i(TAG, "addUser :: user already exists, updating now at columnId: " + colId);
            mContext.getContentResolver().update(DB_Uri, initialValues, COLUMN_ID + "=" + colId, null);
        } else {
            Log.i(TAG, "addUser :: user doesn't exist, inserting now.");
            mContext.getContentResolver().insert(DB_Uri, initialValues);
        }

        // A null cursor would already have failed at moveToFirst above, so this check does not
        // change the outcome.
        if (cursor != null)
            cursor.close();

        // A detailed save also writes the user's playlists, artists, songs and genres. Playlists
        // go first, so they are saved even when the artist list is null or fails to gather.
        if (isDetailed) {
            if (user.getPlaylists() != null) {
                for (Playlist pl : user.getPlaylists()) {
                    addUserPlaylist(pl, user);
                }
            }

            ArrayList<Song> songs;
            ArrayList<Genre> genres;
            // Songs and genres from every artist are gathered before anything is written. If any
            // step throws, for example addAll given an artist whose song list is null, the method
            // returns without saving artists, songs or genres.
            try {
                if (user.getArtists() == null)
                    return;

                songs = new ArrayList<Song>();
                genres = new ArrayList<Genre>();

                for (Artist ar : user.getArtists()) {
                    songs.addAll(ar.getSongs());

                    if (ar.getGenres() != null)
                        genres.addAll(ar.getGenres());
                }
            } catch (Exception ex) {
                return;
            }

            // Artists, songs and genres are saved in separate try blocks, so a failure in one does
            // not stop the next. Failures here are dropped without any log.
            try {
                AddArtistsArrs(user.getArtists(), user);
            } catch (Exception ex) {

            }

            try {
                // Songs are saved after the artists, and each song row carries its own artist id
                // and user id from the Song object.
                AddSongArrs(songs);
            } catch (Exception ex) {

            }

            try {
                // Genres are stored under the user's id. addGenre skips blank names and
                // "<unknown>", and leaves existing entries as they are.
                addGenre(genres, user.getID());
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Gets user from local database db
     *
     * @param fbid
     * @return User
     */
    public User getUser(String fbid, boolean getArtistAlso) {
        User user = null;
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_USERS);
        // The user is looked up by fbid as a bound argument, and only the first matching row is
        // read. When nothing matches, the method returns null.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_FBID + "=?",
                new String[]{String.valueOf(fbid)}, null);

        // Follow flags are not read on this path, so the returned user carries whatever follow
        // state a new User starts with.
        if (cursor.moveToFirst()) {
            user = new User();
            user.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            user.setUserName(cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME)));
            user.setFbid(cursor.getString(cursor.getColumnIndex(COLUMN_FBID)));
            user.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)));
            user.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME)));
            user.setFullName(cursor.getString(cursor.getColumnIndex(COLUMN_FULL_NAME)));
            user.setEmail(cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL)));
            user.setBirthday(cursor.getString(cursor.getColumnIndex(COLUMN_BIRTHDAY)));
            user.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
            user.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
            user.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)));
            user.setLat(cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)));
            user.setLon(cursor.getDouble(cursor.getColumnIndex(COLUMN_LON)));
            user.setAboutMe(cursor.getString(cursor.getColumnIndex(COLUMN_ABOUT_ME)));
            user.setGender(cursor.getString(cursor.getColumnIndex(COLUMN_GENDER)));
            user.setReligion(cursor.getString(cursor.getColumnIndex(COLUMN_RELIGION)));
            user.setDeviceId(cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID)));
            user.setJoinDate(cursor.getLong(cursor.getColumnIndex(COLUMN_JOIN_DATE)));
            user.setGcmRegId(cursor.getString(cursor.getColumnIndex(COLUMN_GCM_REGID)));
            user.setNoSong(cursor.getInt(cursor.getColumnIndex(COLUMN_NO_SONGS)));
            user.setArtistcount(cursor.getInt(cursor.getColumnIndex(COLUMN_ARTIST_COUNT)));
            user.setLastUpdate(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_ADDED)));
            user.setNoLastAdd(cursor.getInt(cursor.getColumnIndex(COLUMN_NO_LAST_ADD)));
            user.setPercentage(cursor.getInt(cursor.getColumnIndex(COLUMN_PERCENTAGE)));

            // Artists are loaded before genres because getAllGenres builds the names from the
            // artist list just set. Playlists are loaded independently of both.
            if (getArtistAlso) {
                user.setArtists(getArtist(user.getID()));
                user.setGenre(getAllGenres(user.getArtists()));
                user.setPlaylists(getUserPlaylists(user.getID()));
            }
        }

        cursor.close();

        return user;
    }

    /**
     * Loads all users from local database db into the shared users map
     */
    public void getAllUsers(boolean getArtistAlso) {

        User user;
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_USERS);
        // Reads every user row with no filter. Each user is built, stored in the shared map in
        // Statics under its fbid, and followed by one posted list refresh per row.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                int user_id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String user_username = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
                String user_fbid = cursor.getString(cursor.getColumnIndex(COLUMN_FBID));
                String user_firstname = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
                String user_lastname = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
                int user_followme = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FOLLOW_ME));
                int user_followed = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_FOLLOWED));
                String user_fullname = cursor.getString(cursor.getColumnIndex(COLUMN_FULL_NAME));
                String user_email = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL));

                if (user_id == 6) {
                    Log.i(TAG, "user_id:" + user_id + " followed:" + user_followed);
                }

                user = new User();
                user.setID(user_id);
                user.setUserName(user_username);
                user.setFbid(user_fbid);
                user.setFirstName(user_firstname);
                user.setLastName(user_lastname);
                // The stored 1 or 0 becomes a boolean. A null column reads as 0 through getInt, so
                // such a user counts as neither following nor followed.
                user.setFollowMe(user_followme == 1 ? true : false);
                user.setFollowed(user_followed == 1 ? true : false);
                user.setFullName(user_fullname);
                user.setEmail(user_email);
                user.setBirthday(cursor.getString(cursor.getColumnIndex(COLUMN_BIRTHDAY)));
                user.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                user.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                user.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)));
                user.setLat(cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT)));
                user.setLon(cursor.getDouble(cursor.getColumnIndex(COLUMN_LON)));
                user.setAboutMe(cursor.getString(cursor.getColumnIndex(COLUMN_ABOUT_ME)));
                user.setGender(cursor.getString(cursor.getColumnIndex(COLUMN_GENDER)));
                user.setReligion(cursor.getString(cursor.getColumnIndex(COLUMN_RELIGION)));
                user.setDeviceId(cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID)));
                user.setJoinDate(cursor.getLong(cursor.getColumnIndex(COLUMN_JOIN_DATE)));
                user.setGcmRegId(cursor.getString(cursor.getColumnIndex(COLUMN_GCM_REGID)));
                user.setNoSong(cursor.getInt(cursor.getColumnIndex(COLUMN_NO_SONGS)));
                user.setArtistcount(cursor.getInt(cursor.getColumnIndex(COLUMN_ARTIST_COUNT)));
                user.setLastUpdate(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_ADDED)));
                user.setNoLastAdd(cursor.getInt(cursor.getColumnIndex(COLUMN_NO_LAST_ADD)));
                user.setPercentage(cursor.getInt(cursor.getColumnIndex(COLUMN_PERCENTAGE)));
                // With getArtistAlso, the details load here on the calling thread before the user
                // enters the shared map, so the whole call waits for every user's artists, songs
                // and playlists.
                if (getArtistAlso) {
                    user.setArtists(getArtist(user.getID()));
                    user.setPlaylists(getUserPlaylists(user.getID()));
                    user.setGenre(getAllGenres(user.getArtists()));
                }

                // The fbid given here is the key that the background loader below later uses to
                // fetch each user again.
                Statics.putUserInHashUsers(user.getFbid(), user);
                Log.i(TAG, "getAllUsers :: added in hashUsers :: user:" + user.getFullName());
                // The null check lets loading run while no MainActivity is showing. The refresh is
                // posted through runOnUiThread, so it runs on the UI thread after this row.
                if (MainActivity.mainActivity != null)
                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.mainActivity.refreshHashUsersList();
                        }
                    });
            } while (cursor.moveToNext());
        }

        // The cursor is closed before the background thread starts. That thread reads only from
        // the shared map and makes its own provider queries.
        cursor.close();

        // Without getArtistAlso, details are filled in afterwards on a new thread, so the caller
        // does not wait for them. The thread walks every user in the shared map, including users
        // placed there before this call.
        if (!getArtistAlso && Statics.getHashUsers().size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Set<String> keys = Statics.getHashUsers().keySet();
                    for (String user_fbid : keys) {
                        User user = Statics.getUserFromHashUsers(user_fbid);
                        // Order matters here. getAllGenresAndSetInUser reads the artist list the
                        // user holds after getArtistAndSetInUser has run, so artists must come
                        // first. Playlists depend on neither.
                        getArtistAndSetInUser(user);
                        getUserPlaylistsAndSetInUser(user);
                        getAllGenresAndSetInUser(user);
                    }
                }
            }).start();
        }

    }


    /**
     * Collects the distinct genre names of the given artists
     *
     * @return array list with all genres, null if no artists given
     */
    private ArrayList<String> getAllGenres(ArrayList<Artist> userArtists) {

        ArrayList<String> allGenre = null;

        // A null list gives null rather than an empty list, and getUser and getAllUsers pass that
        // null straight to setGenre.
        if (userArtists == null)
            return null;

        allGenre = new ArrayList<String>();
        // Each kept name is trimmed and its first letter upper-cased, so " jazz fusion" becomes
        // "Jazz fusion". charAt(0) needs a name that is non-empty after trimming. addGenre keeps
        // stored names that way by refusing blank ones.
        for (int j = 0; j < userArtists.size(); j++) {
            Artist arts = userArtists.get(j);
            if (arts.getGenres() != null) {
                // Only artists whose genre list is set contribute, and their names come from
                // getGenreNames rather than from the Genre objects.
                ArrayList<String> g = arts.getGenreNames();

                // Duplicates are names already in the list, trimmed and ignoring case. With
                // "[Pop Rock]", the name "rock" is still added.
                for (String gg : g)
                    if (!Artist.hasGenreName(allGenre, gg))
                        allGenre.add(Character.toUpperCase(gg.trim().charAt(0)) + gg.trim().substring(1));
            }
        }

        return allGenre;
    }

    /**
     * Collects the distinct genre names of the user's artists and sets them in the user
     *
     * @param user is user to set genres in
     */
    private void getAllGenresAndSetInUser(User user) {

        // With no user or no artist list, the method returns without touching the user, so any
        // genres already set stay in place. Otherwise the user's genre list is replaced, even by
        // an empty one.
        if (user == null || user.getArtists() == null)
            return;

        ArrayList<String> allGenre = new ArrayList<String>();

        for (int j = 0; j < user.getArtists().size(); j++) {
            Artist arts = user.getArtists().get(j);
            if (arts.getGenres() != null) {
                ArrayList<String> g = arts.getGenreNames();

                // A null name list is skipped here, so an artist whose genres are set but whose
                // names are not adds nothing.
                if (g != null) {
                    for (int k = 0; k < g.size(); k++) {
                        String gg = g.get(k);
                        if (!Artist.hasGenreName(allGenre, gg))
                            allGenre.add(Character.toUpperCase(gg.trim().charAt(0)) + gg.trim().substring(1));
                    }
                }
            }
        }
        // The same trim and capitalisation as getAllGenres apply, so both ways of filling a user's
        // genres give the same names for the same artists.
        user.setGenre(allGenre);
    }

    /**
     * Add a genre to the database.
     *
     * @param genres
     * @param userID
     */
    public long addGenre(ArrayList<Genre> genres, int userID) {
        long id = 0;

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_GENRE);

        // genres must be non-null. An empty list returns 0 before any provider call.
        if (genres.size() == 0)
            return id;

        int inserted = 0;
        int existing = 0;
        try {
            for (int j = 0; j < genres.size(); j++) {
                // Each genre has its own try. A failing one is skipped without a log and counted
                // neither as inserted nor existing, and the loop goes on.
                try {
                    Genre genre = genres.get(j);

                    // Blank names and the literal "<unknown>" are skipped and not counted. This
                    // also keeps every stored name non-empty for the charAt(0) calls in the genre
                    // readers.
                    if (genre.getGenreName().trim().equals("") || genre.getGenreName().equals("<unknown>"))
                        continue;

                    ContentValues initialValues = new ContentValues();
                    initialValues.put(COLUMN_GENRE_ARTIST_ID, genre.getArtistId());
                    initialValues.put(COLUMN_GENRE_NAME, genre.getGenreName());
                    initialValues.put(COLUMN_USER_ID, userID);

                    /**
                     * It checks whether the same record already exists in the database.
                     */
                    String where = COLUMN_GENRE_ARTIST_ID + "=" + genre.getArtistId() + " AND " +
                            COLUMN_GENRE_NAME + "=? AND " +
                            COLUMN_USER_ID + "=" + userID;
                    // The artist id and user id are written into the selection text, while the
                    // genre name is bound as an argument. A match only counts as existing; the
                    // stored row is never updated.
                    Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, where,
                            new String[]{genre.getGenreName()}, null);
                    if (!cursor.moveToFirst()) {
                        mContext.getContentResolver().insert(DB_Uri, initialValues);
                        inserted++;
                    } else
                        existing++;

                    cursor.close();
                } catch (Exception s) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i("TagSavingDB", "addGenre :: inserted " + inserted + " and existing:" + existing + " out of " + genres.size() + " genres");

        // Returns the inserted count only. For 5 genres with 1 blank and 2 already stored, the log
        // reads inserted 2 and existing 2 out of 5, and 2 is returned.
        id = inserted;
        return id;
    }


    /**
     * Saves artist to musicMap database if not exists already, else updates it
     *
     * @param artist
     * @param user
     */
    public void addArtist(Artist artist, User user) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ARTISTS);
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_ID, artist.getID());
        initialValues.put(COLUMN_NAME, artist.getName());
        initialValues.put(COLUMN_AVATAR, artist.getAvatar());
        initialValues.put(COLUMN_LAST_UPDATE, artist.getLatUpdate());
        initialValues.put(COLUMN_GLOBAL_PLAYLIST, artist.getGlobalPlaylist());
        // Booleans are handed to ContentValues as they are, and readers of this table compare the
        // stored value with 1.
        initialValues.put(COLUMN_HAS_ARTIST, artist.isHasArtist());
        initialValues.put(COLUMN_IS_LIKED, artist.isLiked());
        initialValues.put(COLUMN_START_LIKE, artist.getStartLike());
        initialValues.put(COLUMN_END_LIKE, artist.getEndLike());
        initialValues.put(COLUMN_USER_ARTIST_ID, artist.getUserArtistId());
        // The user id goes in as text, matching the text n_user_id column of the artists table.
        initialValues.put(COLUMN_USER_ID, (user.getID() + ""));

        // An artist row is identified by user, server artist id and user-artist id together, so
        // the same artist under a different user-artist id becomes a second row. AddArtistsArrs
        // matches on artist and user only.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + user.getID() + "' AND " + COLUMN_ID + " ='" + artist.getID()
                        + "' AND " + COLUMN_USER_ARTIST_ID + "='" + artist.getUserArtistId() + "'",
                null, null);

        if (cursor.moveToFirst()) {
            int colId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO));
            // The update targets the first matching row by its n_id_auto, so with duplicates only
            // that one row changes.
            mContext.getContentResolver().update(DB_Uri, initialValues, COLUMN_ID_AUTO + "=?", new String[]{colId + ""});
        } else {
            mContext.getContentResolver().insert(DB_Uri, initialValues);
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Adds artist for playlist in database, if not exists, else updates it.
     *
     * @param artist
     * @param playlistId
     */
    public void addPlaylistArtist(Artist artist, User user, int playlistId) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_ARTISTS);
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_ID, artist.getID());
        initialValues.put(COLUMN_NAME, artist.getName());
        initialValues.put(COLUMN_AVATAR, artist.getAvatar());
        initialValues.put(COLUMN_LAST_UPDATE, artist.getLatUpdate());
        initialValues.put(COLUMN_GLOBAL_PLAYLIST, artist.getGlobalPlaylist());
        initialValues.put(COLUMN_HAS_ARTIST, artist.isHasArtist());
        initialValues.put(COLUMN_IS_LIKED, artist.isLiked());
        initialValues.put(COLUMN_START_LIKE, artist.getStartLike());
        initialValues.put(COLUMN_END_LIKE, artist.getEndLike());
        initialValues.put(COLUMN_USER_ID, user.getID());
        // The playlist id comes from the argument rather than from the artist, so one artist can
        // hold one row per playlist.
        initialValues.put(COLUMN_PLAYLIST_ID, playlistId);

        // Keyed by user, artist and playlist, all quoted into the selection. An existing row is
        // rewritten through its n_id_auto, so with duplicates only the first changes.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + user.getID() + "' AND " + COLUMN_ID + " ='" + artist.getID()
                        + "' AND " + COLUMN_PLAYLIST_ID + " ='" + playlistId + "'",
                null, null);
        if (cursor.moveToFirst()) {
            int colId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO));
            mContext.getContentResolver().update(DB_Uri, initialValues, COLUMN_ID_AUTO + "=?", new String[]{colId + ""});
        } else
            mContext.getContentResolver().insert(DB_Uri, initialValues);

        if (cursor != null)
            cursor.close();

    }

    /**
     * Adds artist for playlist in database, if not exists, else updates it.
     *
     * @param artist
     */
    public void addPlaylistArtist(PlaylistArtist artist, User user) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_ARTISTS);
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_ID, artist.getID());
        initialValues.put(COLUMN_NAME, artist.getName());
        initialValues.put(COLUMN_AVATAR, artist.getAvatar());
        initialValues.put(COLUMN_LAST_UPDATE, artist.getLatUpdate());
        initialValues.put(COLUMN_GLOBAL_PLAYLIST, artist.getGlobalPlaylist());
        initialValues.put(COLUMN_HAS_ARTIST, artist.isHasArtist());
        initialValues.put(COLUMN_IS_LIKED, artist.isLiked());
        initialValues.put(COLUMN_START_LIKE, artist.getStartLike());
        initialValues.put(COLUMN_END_LIKE, artist.getEndLike());
        initialValues.put(COLUMN_USER_ID, user.getID());
        // This overload takes the playlist id from the PlaylistArtist itself.
        initialValues.put(COLUMN_PLAYLIST_ID, artist.getPlaylistId());

        // The same selection serves both the lookup and the update. On a match, every row with
        // this artist, user and playlist is rewritten, whereas the Artist overload rewrites only
        // the first.
        String where = COLUMN_ID + " =" + artist.getID()
                + " AND " + COLUMN_USER_ID + "=" + user.getID()
                + " AND " + COLUMN_PLAYLIST_ID + " =" + artist.getPlaylistId();

        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, where, null, null);
        if (cursor.moveToFirst()) {
            mContext.getContentResolver().update(DB_Uri, initialValues, where, null);
        } else
            mContext.getContentResolver().insert(DB_Uri, initialValues);

        if (cursor != null)
            cursor.close();

    }

    /**
     * Removes artists and songs of the given playlist
     *
     * @param pl - playlist
     */
    public void removeAllArtistAndSongOfPlaylist(Playlist pl) {

        Uri deleteIt = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_ARTISTS);
        // Uses the playlist's own user id and server id as bound arguments. Artists are removed
        // first, then songs through removeAllSongsOfPlaylist, which runs whether or not any artist
        // row was deleted. The playlist row itself stays.
        mContext.getContentResolver().delete(deleteIt, COLUMN_USER_ID + "=? AND " + COLUMN_PLAYLIST_ID + "=?",
                new String[]{pl.getUserId() + "", pl.getID() + ""});

        removeAllSongsOfPlaylist(pl);
    }

    /**
     * Removes songs of the given playlist
     *
     * @param pl - playlist
     */
    private void removeAllSongsOfPlaylist(Playlist pl) {

        Uri deleteIt = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);
        // Deletes every playlist-song row for that user and server playlist id, across all
        // artists.
        mContext.getContentResolver().delete(deleteIt, COLUMN_USER_ID + "=? AND " + COLUMN_PLAYLIST_ID + "=?",
                new String[]{pl.getUserId() + "", pl.getID() + ""});
    }

    /**
     * Get songs of a playlist by playlistId
     *
     * @param playlistId
     * @return
     */
    public ArrayList<PlaylistArSong> getPlaylistSongs(User user, int playlistId) {

        ArrayList<PlaylistArSong> PLsongs = new ArrayList<PlaylistArSong>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);
        // Filters by user and playlist only, so songs of every artist in the playlist come back in
        // provider order. No rows gives an empty list, never null.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + user.getID() + "' AND "
                + COLUMN_PLAYLIST_ID + "='" + playlistId + "'", null, null);

        if (cursor.moveToFirst()) {
            do {
                PlaylistArSong song = new PlaylistArSong();
                song.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                song.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                // Both title fields get n_title, the column where the playlist-song writers store
                // the cleaned title.
                song.setTitle_cleaned(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                song.setAlbum(cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM)));
                song.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_US)), "us");
                song.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_GB)), "gb");
                song.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_US)), "us");
                song.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_GB)), "gb");
                // Stored flags become booleans by comparing with 1, so any other value reads as
                // false.
                song.setHasSong(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_HAS_SONG)) == 1);
                song.setLiked(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LIKED)) == 1);
                song.setStartLike(cursor.getLong(cursor.getColumnIndex(COLUMN_START_LIKE)));
                song.setEndLike(cursor.getLong(cursor.getColumnIndex(COLUMN_END_LIKE)));
                song.setPlaylistId(cursor.getInt(cursor.getColumnIndex(COLUMN_PLAYLIST_ID)));
                song.setArtistId(cursor.getInt(cursor.getColumnIndex(COLUMN_ARTIST_ID)));
                song.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
                song.setIsSynch(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_SYNC)));
                PLsongs.add(song);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return PLsongs;
    }

    /**
     * Get all user playlists from database
     *
     * @return playlists
     */
    public ArrayList<Playlist> getUserPlaylists(int userId) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        // Reads every playlist row of the user. The artists of all these playlists are fetched in
        // one call before the loop rather than once per playlist.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + userId + "'", null, null);

        if (cursor.moveToFirst()) {

            // Fetched only when at least one playlist exists. This call also loads every playlist
            // song of the user and attaches them to the artists.
            ArrayList<PlaylistArtist> playlistArtists = getPlaylistArtists(userId);

            do {
                Playlist pl = new Playlist();
                // The DB id is the local n_id_auto, which updatePlaylistById needs to target
                // exactly one row. n_id holds the server id used for matching artists.
                pl.setDB_id(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO)));
                pl.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                pl.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
                pl.setPlaylistName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                pl.setArtistAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST_AVATAR)));
                pl.setNumberOfTracks(cursor.getInt(cursor.getColumnIndex(COLUMN_TRACK_COUNT)));
                pl.setDateAdded(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_ADDED)));
                pl.setLastUpdated(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));

                ArrayList<PlaylistArtist> thisPlaylistArtists = new ArrayList<PlaylistArtist>();
                // Artists are matched by server playlist id, so playlists sharing an n_id, such as
                // two with -1, both receive the same artists. Artists with playlist ids 3, 3 and 5
                // give playlist 3 two artists and playlist 5 one.
                for (int i = 0; i < playlistArtists.size(); i++) {
                    PlaylistArtist ar = playlistArtists.get(i);
                    if (ar.getPlaylistId() == pl.getID()) {
                        thisPlaylistArtists.add(ar);
                    }
                }

                pl.setArtists(thisPlaylistArtists);

                playlists.add(pl);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return playlists;
    }

    /**
     * Gets user playlists from database and sets in given user
     *
     * @param user
     */
    private void getUserPlaylistsAndSetInUser(User user) {
        if (user == null)
            return;

        ArrayList<Playlist> playlists = new ArrayList<Playlist>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + user.getID() + "'", null, null);

        if (cursor.moveToFirst()) {

            // As in getUserPlaylists, one call gathers the artists and their songs for all of the
            // user's playlists.
            ArrayList<PlaylistArtist> playlistArtists = getPlaylistArtists(user.getID());

            do {
                Playlist pl = new Playlist();
                pl.setDB_id(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO)));
                pl.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                pl.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
                pl.setPlaylistName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                pl.setArtistAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST_AVATAR)));
                pl.setNumberOfTracks(cursor.getInt(cursor.getColumnIndex(COLUMN_TRACK_COUNT)));
                pl.setDateAdded(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_ADDED)));
                pl.setLastUpdated(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));

                ArrayList<PlaylistArtist> thisPlaylistArtists = new ArrayList<PlaylistArtist>();
                for (int i = 0; i < playlistArtists.size(); i++) {
                    PlaylistArtist ar = playlistArtists.get(i);
                    if (ar.getPlaylistId() == pl.getID()) {
                        thisPlaylistArtists.add(ar);
                    }
                }

                pl.setArtists(thisPlaylistArtists);

                playlists.add(pl);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The list is set even when the user has no playlists, which clears any playlists the user
        // held before.
        user.setPlaylists(playlists);

    }

    /**
     * Loads every playlist-artist row of the user with its songs attached. All playlist songs of
     * the user are read once, then split by artist and playlist in memory.
     */
    public ArrayList<PlaylistArtist> getPlaylistArtists(int userId) {

        ArrayList<PlaylistArtist> PLartists = new ArrayList<PlaylistArtist>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_ARTISTS);
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + userId + "'", null, null);

        if (cursor.moveToFirst()) {

            // Read only when at least one artist row exists, so a user with songs but no playlist
            // artists costs a single query.
            ArrayList<PlaylistArSong> playlistArSongs = getPlaylistArtSong(userId);

            do {
                PlaylistArtist ar = new PlaylistArtist();
                ar.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                ar.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                ar.setAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR)));
                ar.setLatUpdate(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));
                ar.setGlobalPlaylist(cursor.getInt(cursor.getColumnIndex(COLUMN_GLOBAL_PLAYLIST)));
                ar.setHasArtist(cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_ARTIST)) == 1);
                ar.setLiked(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LIKED)) == 1);
                ar.setStartLike(cursor.getLong(cursor.getColumnIndex(COLUMN_START_LIKE)));
                ar.setEndLike(cursor.getLong(cursor.getColumnIndex(COLUMN_END_LIKE)));
                ar.setPlaylistId(cursor.getInt(cursor.getColumnIndex(COLUMN_PLAYLIST_ID)));

                ArrayList<PlaylistArSong> accordingSongs = new ArrayList<PlaylistArSong>();

                for (int j = 0; j < playlistArSongs.size(); j++) {
                    PlaylistArSong arSong = playlistArSongs.get(j);
                    // Both ids must match, so an artist present in playlists 3 and 4 gets, in each
                    // entry, only the songs of that playlist.
                    if (arSong.getArtistId() == ar.getID()
                            && arSong.getPlaylistId() == ar.getPlaylistId()) {
                        accordingSongs.add(arSong);
                    }
                }

                ar.setSongs(accordingSongs);

                PLartists.add(ar);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return PLartists;
    }

    /**
     * Updates playlist song.
     *
     * @param song
     * @return
     */
    public int updatePlaylistSong(PlaylistArSong song) {
        int rows = 0;
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);

        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, song.getID());
        // The cleaned title goes into n_title, as in the other playlist-song writers.
        values.put(COLUMN_TITLE, song.getTitle_cleaned());
        values.put(COLUMN_ALBUM, song.getAlbum());
        values.put(COLUMN_BUY_LINK_US, song.getBuyLink("us"));
        values.put(COLUMN_7DIGITAL_TRACK_ID_US, song.get7DigigtalTrackId("us"));
        values.put(COLUMN_BUY_LINK_GB, song.getBuyLink("gb"));
        values.put(COLUMN_7DIGITAL_TRACK_ID_GB, song.get7DigigtalTrackId("gb"));
        values.put(COLUMN_IS_HAS_SONG, song.isHasSong());
        values.put(COLUMN_IS_LIKED, song.isLiked());
        values.put(COLUMN_START_LIKE, song.getStartLike());
        values.put(COLUMN_END_LIKE, song.getEndLike());
        values.put(COLUMN_ARTIST_ID, song.getArtistId());
        values.put(COLUMN_ARTIST_AVATAR, song.getArtistAvatar());
        values.put(COLUMN_USER_ID, song.getUserId());
        values.put(COLUMN_PLAYLIST_ID, song.getPlaylistId());
        values.put(COLUMN_IS_SYNC, song.getIsSynch());

        // Matches on song id, user and playlist, but not on artist. Rows with the same song id
        // under other artists of the playlist are rewritten too. Returns the provider's count, 0
        // when nothing matched.
        rows = mContext.getContentResolver().update(DB_Uri, values, COLUMN_ID + "=" + song.getID()
                + " AND " + COLUMN_USER_ID + "= " + song.getUserId()
                + " AND " + COLUMN_PLAYLIST_ID + "=" + song.getPlaylistId(), null);

        return rows;
    }

    /**
     * Updates playlist details.
     *
     * @param playlist
     * @return
     */
    public int updatePlaylistById(int playlistDB_id, Playlist playlist) {
        int rows = 0;
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        ContentValues initialValues = new ContentValues();

        // The user id comes from the playlist itself, not from a User argument, so it must already
        // be set on the playlist.
        initialValues.put(COLUMN_USER_ID, playlist.getUserId());
        initialValues.put(COLUMN_ID, playlist.getID());
        initialValues.put(COLUMN_NAME, playlist.getPlaylistName());
        initialValues.put(COLUMN_ARTIST_AVATAR, playlist.getArtistAvatar());
        initialValues.put(COLUMN_TRACK_COUNT, playlist.getNumberOfTracks());
        initialValues.put(COLUMN_DATE_ADDED, playlist.getDateAdded());
        initialValues.put(COLUMN_LAST_UPDATE, playlist.getLastUpdated());

        // Targets one row by its local n_id_auto, the value getUserPlaylists stores through
        // setDB_id. Every column, including server id and user id, is overwritten from the
        // playlist. The count is 0 or 1 because n_id_auto is the primary key.
        rows = mContext.getContentResolver().update(DB_Uri, initialValues, "n_id_auto=" + playlistDB_id, null);

        return rows;
    }

    /**
     * Get all user artists from database
     *
     * @param userId
     * @return artists
     */
    private ArrayList<Artist> getArtist(int userId) {

        ArrayList<Artist> artists = new ArrayList<Artist>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ARTISTS);
        // Reads all artists of the user. Songs and genres are each read once before the loop and
        // matched to each artist in memory.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + userId + "'", null, null);

        int totalSongs = 0;
        int cursorIndex = 0;
        if (cursor.moveToFirst()) {

            ArrayList<Song> allSongs = getUserSongs(userId);
            // getAllGenres() reads the genre rows of every user, and the matching below uses the
            // artist id alone. Genres stored under another user for the same artist are therefore
            // attached too.
            ArrayList<Genre> allGenres = getAllGenres();

            do {
                // A failure while building one artist drops just that artist after printing the
                // stack trace; the loop continues with the next row.
                try {
                    Artist ar = new Artist();
                    ar.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                    ar.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    ar.setAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR)));
                    ar.setLatUpdate(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));
                    ar.setGlobalPlaylist(cursor.getInt(cursor.getColumnIndex(COLUMN_GLOBAL_PLAYLIST)));
                    ar.setHasArtist(cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_ARTIST)) == 1);
                    ar.setLiked(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LIKED)) == 1);
                    ar.setStartLike(cursor.getLong(cursor.getColumnIndex(COLUMN_START_LIKE)));
                    ar.setEndLike(cursor.getLong(cursor.getColumnIndex(COLUMN_END_LIKE)));
                    ar.setUserArtistId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ARTIST_ID)));

                    ArrayList<Song> artSongs = new ArrayList<Song>();

                    // Songs are matched on artist id only; they all belong to this user, since
                    // getUserSongs filtered by user.
                    for (int j = 0; j < allSongs.size(); j++) {
                        if (allSongs.get(j).getArtistId() == ar.getID()) {
                            artSongs.add(allSongs.get(j));
                        }
                    }

                    // Genres are set only for artists with at least one song. An artist without
                    // songs gets no setGenres call at all.
                    if (artSongs.size() > 0) {
                        ArrayList<Genre> artistGenres = new ArrayList<Genre>();

                        ArrayList<String> artGenreName = new ArrayList<String>();

                        for (int j = 0; j < allGenres.size(); j++) {
                            Genre g = allGenres.get(j);

                            if (g.getArtistId() == ar.getID()) {
                                if (!artGenreName.toString().toLowerCase(Locale.getDefault()).contains(g.getGenreName().toLowerCase(Locale.getDefault())))
                                    artGenreName.add(Character.toUpperCase(g.getGenreName().trim().charAt(0)) + g.getGenreName().trim().substring(1));

                                // Every matching genre row is kept in artistGenres, duplicates
                                // included.
                                artistGenres.add(g);
                            }
                        }
                        ar.setGenres(artistGenres);

                    }
                    // totalSongs and cursorIndex only feed the log line below. cursorIndex also
                    // counts artists that failed and were skipped.
                    totalSongs += artSongs.size();
                    ar.setSongs(artSongs);

                    artists.add(ar);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                cursorIndex++;
            } while (cursor.moveToNext());

        }
        cursor.close();
        Log.i(TAG, "getArtist :: userId: " + userId + ", totalSongs: " + totalSongs + " cursorIndex: " + cursorIndex);

        return artists;
    }

    /**
     * Gets user artist from database and sets the same in given user.
     *
     * @param user
     */
    public void getArtistAndSetInUser(User user) {

        // Reads the artists fresh from the provider and passes them to the user's compareArtists
        // rather than setting them directly. user must be non-null.
        ArrayList<Artist> artists = getArtist(user.getID());
        Log.i(TAG, "getArtistAndSetInUser :: name: " + user.getFullName() + ", artistsCount: " + (artists != null ? artists.size() : 0));
        user.compareArtists(artists);
    }

    /**
     * Adds given song to existing Playlist
     *
     * @param song
     * @return message, empty on success
     */
    public String addSongToPlaylist(PlaylistArSong song) {
        String message = "";
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);

        int song_id = song.getID();
        String song_title = song.getTitle_cleaned();
        String song_album = song.getAlbum();
        String songArtistAvatar = song.getArtistAvatar();

        // n_album is not null in this table, so an absent album, or the text "null", is stored as
        // "unknown".
        if (song_album == null || song_album.equals("null")) {
            song_album = "unknown";
        }

        ContentValues initialValues = new ContentValues();

        // The cleaned title goes into n_title, because the playlist-song table has no separate
        // cleaned title column.
        initialValues.put(DBAdapter.COLUMN_ID, song_id);
        initialValues.put(DBAdapter.COLUMN_TITLE, song_title);
        initialValues.put(DBAdapter.COLUMN_ALBUM, song_album);
        initialValues.put(DBAdapter.COLUMN_BUY_LINK_US, song.getBuyLink("us"));
        initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_US, song.get7DigigtalTrackId("us"));
        initialValues.put(DBAdapter.COLUMN_BUY_LINK_GB, song.getBuyLink("gb"));
        initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_GB, song.get7DigigtalTrackId("gb"));
        initialValues.put(DBAdapter.COLUMN_IS_HAS_SONG, song.isHasSong());
        initialValues.put(DBAdapter.COLUMN_IS_LIKED, song.isLiked());
        initialValues.put(DBAdapter.COLUMN_START_LIKE, song.getStartLike());
        initialValues.put(DBAdapter.COLUMN_END_LIKE, song.getEndLike());
        initialValues.put(DBAdapter.COLUMN_ARTIST_ID, song.getArtistId());
        initialValues.put(DBAdapter.COLUMN_ARTIST_AVATAR, songArtistAvatar);
        initialValues.put(DBAdapter.COLUMN_USER_ID, song.getUserId());
        initialValues.put(DBAdapter.COLUMN_PLAYLIST_ID, song.getPlaylistId());
        initialValues.put(DBAdapter.COLUMN_IS_SYNC, song.getIsSynch());

        Cursor cursor = null;

        if (song.getPlaylistId() != -1) {
            //Checks if the song is already added to that playlist.
            cursor = mContext.getContentResolver().query(DB_Uri, null, DBAdapter.COLUMN_ID + "='" + song.getID() + "' AND "
                    + DBAdapter.COLUMN_USER_ID + "='" + song.getUserId() + "' AND "
                    + DBAdapter.COLUMN_PLAYLIST_ID + "='" + song.getPlaylistId() + "' AND "
                    + DBAdapter.COLUMN_ARTIST_ID + "='" + song.getArtistId() + "'",
                    null, null);

        } else {
            //Without a playlist id, any entry of the song for this user counts.
            cursor = mContext.getContentResolver().query(DB_Uri, null,
                    DBAdapter.COLUMN_ID + "='" + song.getID() + "' AND " + DBAdapter.COLUMN_USER_ID + "='" + song.getUserId() + "'", null, null);
        }

        // Either lookup finding a row stops the insert and returns the duplicate message. With
        // playlist id -1, that happens when the song already sits in any playlist of the user.
        if (cursor.moveToFirst())
            message = "Song Already Added to same playlist.";
        else {
            Uri PLarSong = mContext.getContentResolver().insert(DB_Uri, initialValues);
            long SongColumnId = ContentUris.parseId(PLarSong);
            // An empty message signals success. parseId reads the new row id from the returned
            // URI, and a non-positive id gives the generic error text.
            message = (SongColumnId > 0) ? "" : "Something went wrong.";
        }

        if (cursor != null) {
            cursor.close();
        }
        return message;
    }


    /**
     * Add an ArrayList of songs to local database
     *
     * @param songs
     * @return number of inserted songs
     */
    public long AddSongArrs(ArrayList<Song> songs) {

        long id = 0;

        Uri songUri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS);
        // A null or empty list returns 0 without any provider call.
        if (songs == null || songs.size() < 1)
            return id;


        int updated = 0;
        int added = 0;
        try {
            for (int j = 0; j < songs.size(); j++) {
                // Each song has its own try. A failure prints the stack trace and skips that song,
                // and the loop goes on.
                try {
                    Song mSong = songs.get(j);

                    int song_id = mSong.getID();

                    String song_title = mSong.getTitle();
                    String song_title_cleaned = mSong.getTitle_cleaned();
                    String song_album = mSong.getAlbum();

                    // As in addSongToPlaylist, the not-null n_album gets "unknown" when the album
                    // is absent or the text "null".
                    if (song_album == null || song_album.equals("null")) {
                        song_album = "unknown";
                    }

                    //Add songs in database
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(DBAdapter.COLUMN_ID, song_id);
                    initialValues.put(DBAdapter.COLUMN_TITLE, song_title);
                    initialValues.put(DBAdapter.COLUMN_TITLE_CLEANED, song_title_cleaned);
                    initialValues.put(DBAdapter.COLUMN_ALBUM, song_album);
                    initialValues.put(DBAdapter.COLUMN_BUY_LINK_US, mSong.getBuyLink("us"));
                    initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_US, mSong.get7DigigtalTrackId("us"));
                    initialValues.put(DBAdapter.COLUMN_BUY_LINK_GB, mSong.getBuyLink("gb"));
                    initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_GB, mSong.get7DigigtalTrackId("gb"));
                    initialValues.put(DBAdapter.COLUMN_IS_HAS_SONG, mSong.isHasSong());
                    initialValues.put(DBAdapter.COLUMN_IS_LIKED, mSong.isLiked());
                    initialValues.put(DBAdapter.COLUMN_START_LIKE, mSong.getStartLike());
                    initialValues.put(DBAdapter.COLUMN_END_LIKE, mSong.getEndLike());
                    initialValues.put(DBAdapter.COLUMN_ARTIST_ID, mSong.getArtistId());
                    initialValues.put(DBAdapter.COLUMN_USER_ID, mSong.getUserId());

                    // A song row is keyed by song id, artist id and user id, so the same song id
                    // under two artists makes two rows.
                    String where = DBAdapter.COLUMN_ID + "="
                            + song_id + " AND "
                            + DBAdapter.COLUMN_ARTIST_ID + "="
                            + mSong.getArtistId() + " AND "
                            + DBAdapter.COLUMN_USER_ID + "="
                            + mSong.getUserId();


                    Cursor cursor = mContext.getContentResolver().query(songUri, null, where, null, null);

                    if (cursor.moveToFirst()) {
                        // The update reuses the selection, so every row with that key is
                        // rewritten, not only the first.
                        mContext.getContentResolver().update(songUri, initialValues, where, null);
                        updated++;
                    } else {
                        mContext.getContentResolver().insert(songUri, initialValues);
                        added++;
                    }

                    cursor.close();
                } catch (Exception s) {
                    s.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d("TagSavingDB", "AddSongArrs :: inserted:" + added + " and updated:" + updated + " out of total:" + songs.size());

        // Only inserts count toward the result. For 10 songs with 3 already stored, the log reads
        // inserted 7 and updated 3, and 7 is returned.
        id = added;
        return id;
    }

    /**
     * Replaces the user's phone songs in local database with the given ones
     *
     * @param songs
     * @return number of inserted songs
     */
    public long AddSongPhoneArray(ArrayList<LocalSong> songs, int userId, long timeStamp) {

        long id = 0;
        // A null or empty list returns 0 before the delete below, so the user's previous phone
        // songs stay in place.
        if (songs == null || songs.size() < 1)
            return id;

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS_PHONE);
        // Every earlier row of the user is removed first. Afterwards the table holds only this
        // batch, all stamped with the same timeStamp that getSongsPhone filters on.
        mContext.getContentResolver().delete(DB_Uri, COLUMN_USER_ID + "='" + userId + "'", null);
        try {
            for (int j = 0; j < songs.size(); j++) {
                LocalSong mSong = songs.get(j);

                try {
                    String song_title = mSong.getTitle();
                    String song_artist = mSong.getArtist();

                    //Add songs in database
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(DBAdapter.COLUMN_TITLE, song_title);
                    initialValues.put(DBAdapter.COLUMN_ARTIST, song_artist);
                    initialValues.put(DBAdapter.COLUMN_USER_ID, userId);
                    initialValues.put(DBAdapter.COLUMN_TIME_STAMP, timeStamp);

                    mContext.getContentResolver().insert(DB_Uri, initialValues);
                    // Counted after each insert call that returns. A throwing insert is printed
                    // and skipped, so the result can be below songs.size().
                    id++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "AddSongPhoneArray :: Songs.size:" + songs.size() + " insertCount:" + id);
        return id;
    }

    /**
     * Add an ArrayList of songs to local database
     *
     * @param songs
     * @return number of inserted songs
     */
    public long AddSongExistsArrs(ArrayList<LocalSong> songs, int userID) {

        long id = 0;
        // A null or empty list returns 0 with no provider call.
        if (songs == null || songs.size() < 1)
            return id;

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS_EXISTS);
        try {
            for (int j = 0; j < songs.size(); j++) {
                LocalSong lSong = songs.get(j);

                try {
                    int song_id = lSong.getID();

                    String song_title = lSong.getTitle();
                    String song_title_cleaned = lSong.getTitleEdited();

                    String song_artist = lSong.getArtist();
                    String song_artist_cleaned = lSong.getArtistEdited();

                    boolean song_deleted = lSong.isDeleted();

                    //Add songs in database
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(DBAdapter.COLUMN_ID, song_id);
                    initialValues.put(DBAdapter.COLUMN_TITLE, song_title);
                    initialValues.put(DBAdapter.COLUMN_TITLE_CLEANED, song_title_cleaned);
                    initialValues.put(DBAdapter.COLUMN_ARTIST, song_artist);
                    initialValues.put(DBAdapter.COLUMN_ARTIST_CLEANED, song_artist_cleaned);
                    initialValues.put(DBAdapter.COLUMN_USER_ID, userID);
                    initialValues.put(DBAdapter.COLUMN_DELETED, song_deleted ? 1 : 0);

                    // Inserted without a lookup, so calling again with the same songs adds another
                    // row for each. The deleted flag goes in as 1 or 0.
                    mContext.getContentResolver().insert(DB_Uri, initialValues);
                    id++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "AddSongExistsArrs :: Songs.size:" + songs.size() + " insertCount:" + id);

        // The result counts insert calls that returned without an exception, not rows confirmed by
        // the provider.
        return id;
    }

    /**
     * adds given {@link LocalSong} to the database
     *
     * @param s
     * @param userID
     * @return true if inserted
     */
    public boolean AddSongExist(LocalSong s, int userID) {

        Uri songUri = null;
        // A null song returns false at once, without any provider call.
        if (s == null)
            return false;

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS_EXISTS);
        try {
            int song_id = s.getID();

            String song_title = s.getTitle();
            String song_title_cleaned = s.getTitleEdited();

            String song_artist = s.getArtist();
            String song_artist_cleaned = s.getArtistEdited();

            boolean song_deleted = s.isDeleted();

            //Add songs in database
            ContentValues initialValues = new ContentValues();
            initialValues.put(DBAdapter.COLUMN_ID, song_id);
            initialValues.put(DBAdapter.COLUMN_TITLE, song_title);
            initialValues.put(DBAdapter.COLUMN_TITLE_CLEANED, song_title_cleaned);
            initialValues.put(DBAdapter.COLUMN_ARTIST, song_artist);
            initialValues.put(DBAdapter.COLUMN_ARTIST_CLEANED, song_artist_cleaned);
            initialValues.put(DBAdapter.COLUMN_USER_ID, userID);
            initialValues.put(DBAdapter.COLUMN_DELETED, song_deleted ? 1 : 0);

            // Inserted without a lookup. Any exception is printed and leaves songUri null, so the
            // method reports false.
            songUri = mContext.getContentResolver().insert(DB_Uri, initialValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "AddSongExists :: songUri:" + (songUri == null ? "null" : songUri.toString()));

        // True whenever the provider returned a URI for the new row.
        return (songUri != null);
    }

    /**
     * Updates a song in the database
     *
     * @param mSong
     * @return number of updated rows
     */
    public int UpdateSongArrs(Song mSong) {

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS);

        ContentValues initialValues = new ContentValues();
        initialValues.put(DBAdapter.COLUMN_ID, mSong.getID());
        initialValues.put(DBAdapter.COLUMN_TITLE, mSong.getTitle());
        initialValues.put(DBAdapter.COLUMN_TITLE_CLEANED, mSong.getTitle_cleaned());
        initialValues.put(DBAdapter.COLUMN_ALBUM, mSong.getAlbum());
        initialValues.put(DBAdapter.COLUMN_BUY_LINK_US, mSong.getBuyLink("us"));
        initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_US, mSong.get7DigigtalTrackId("us"));
        initialValues.put(DBAdapter.COLUMN_BUY_LINK_GB, mSong.getBuyLink("gb"));
        initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_GB, mSong.get7DigigtalTrackId("gb"));
        initialValues.put(DBAdapter.COLUMN_IS_HAS_SONG, mSong.isHasSong());
        initialValues.put(DBAdapter.COLUMN_IS_LIKED, mSong.isLiked());
        initialValues.put(DBAdapter.COLUMN_START_LIKE, mSong.getStartLike());
        initialValues.put(DBAdapter.COLUMN_END_LIKE, mSong.getEndLike());
        initialValues.put(DBAdapter.COLUMN_ARTIST_ID, mSong.getArtistId());
        initialValues.put(DBAdapter.COLUMN_USER_ID, mSong.getUserId());

        // Matches on song id and user only, not on artist. Every row of that song id for the user
        // receives these values, including n_ARTIST_id. Returns the count of updated rows.
        int updated = mContext.getContentResolver().update(DB_Uri, initialValues,
                COLUMN_ID + "=" + mSong.getID() + " AND " + COLUMN_USER_ID + "= " + mSong.getUserId(), null);

        return updated;
    }

    /**
     * Add an arraylist of artist to local database
     *
     * @param artists
     * @param user
     * @return number of inserted artists
     */
    public long AddArtistsArrs(ArrayList<Artist> artists, User user) {

        long id = 0;

        // artists must be non-null. An empty list returns 0 before any provider call.
        if (artists.size() == 0)
            return id;

        int updated = 0;
        int added = 0;
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ARTISTS);

        try {
            for (int j = 0; j < artists.size(); j++) {
                // Each artist has its own try, and a failure skips it without any log.
                try {
                    Artist mArt = artists.get(j);

                    ContentValues initialValues = new ContentValues();
                    initialValues.put(DBAdapter.COLUMN_ID, mArt.getID());
                    initialValues.put(DBAdapter.COLUMN_NAME, mArt.getName());
                    initialValues.put(DBAdapter.COLUMN_AVATAR, mArt.getAvatar());
                    initialValues.put(DBAdapter.COLUMN_LAST_UPDATE, mArt.getLatUpdate());
                    initialValues.put(DBAdapter.COLUMN_GLOBAL_PLAYLIST, mArt.getGlobalPlaylist());
                    initialValues.put(DBAdapter.COLUMN_HAS_ARTIST, mArt.isHasArtist());
                    initialValues.put(DBAdapter.COLUMN_IS_LIKED, mArt.isLiked());
                    initialValues.put(DBAdapter.COLUMN_START_LIKE, mArt.getStartLike());
                    initialValues.put(DBAdapter.COLUMN_END_LIKE, mArt.getEndLike());
                    initialValues.put(DBAdapter.COLUMN_USER_ID, user.getID());
                    initialValues.put(DBAdapter.COLUMN_USER_ARTIST_ID, mArt.getUserArtistId());

                    // Keyed by artist id and user id only. A row saved by addArtist under another
                    // user-artist id for the same artist is updated here, and its user-artist id
                    // is overwritten.
                    final String where = COLUMN_ID + "=" + mArt.getID() + " AND " + COLUMN_USER_ID + "=" + user.getID();

                    Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, where, null, null);
                    if (cursor.moveToFirst()) {
                        mContext.getContentResolver().update(DB_Uri, initialValues, where, null);
                        updated++;
                    } else {
                        mContext.getContentResolver().insert(DB_Uri, initialValues);
                        added++;
                    }
                    cursor.close();
                } catch (Exception ex) {
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "AddArtistsArrs :: ADDED: " + added);

        Log.i("TagSavingDB", "AddArtistsArrs :: inserted:" + added + " and updated:" + updated + " out of total:" + artists.size() + " artists");

        // Returns the inserted count only. Updates appear in the log but not in the result.
        id = added;
        return id;

    }

    /**
     * Add an ArrayList of {@link PlaylistArSong} to local database
     *
     * @param songs
     * @return number of inserted songs
     */
    public long AddPLArtSongArrs(ArrayList<PlaylistArSong> songs) {

        // songs must be non-null. An empty list returns 0 before any provider call.
        if (songs.size() == 0)
            return 0;

        int added = 0;
        int updated = 0;
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);

        try {
            for (int j = 0; j < songs.size(); j++) {
                try {
                    PlaylistArSong playlistSong = songs.get(j);

                    ContentValues initialValues = new ContentValues();
                    initialValues.put(DBAdapter.COLUMN_ID, playlistSong.getID());
                    initialValues.put(DBAdapter.COLUMN_TITLE, playlistSong.getTitle_cleaned());
                    initialValues.put(DBAdapter.COLUMN_ALBUM, playlistSong.getAlbum());
                    initialValues.put(DBAdapter.COLUMN_BUY_LINK_US, playlistSong.getBuyLink("us"));
                    initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_US, playlistSong.get7DigigtalTrackId("us"));
                    initialValues.put(DBAdapter.COLUMN_BUY_LINK_GB, playlistSong.getBuyLink("gb"));
                    initialValues.put(DBAdapter.COLUMN_7DIGITAL_TRACK_ID_GB, playlistSong.get7DigigtalTrackId("gb"));
                    initialValues.put(DBAdapter.COLUMN_IS_HAS_SONG, playlistSong.isHasSong());
                    initialValues.put(DBAdapter.COLUMN_IS_LIKED, playlistSong.isLiked());
                    initialValues.put(DBAdapter.COLUMN_START_LIKE, playlistSong.getStartLike());
                    initialValues.put(DBAdapter.COLUMN_END_LIKE, playlistSong.getEndLike());
                    initialValues.put(DBAdapter.COLUMN_ARTIST_ID, playlistSong.getArtistId());
                    initialValues.put(DBAdapter.COLUMN_ARTIST_AVATAR, playlistSong.getArtistAvatar());
                    initialValues.put(DBAdapter.COLUMN_USER_ID, playlistSong.getUserId());
                    initialValues.put(DBAdapter.COLUMN_PLAYLIST_ID, playlistSong.getPlaylistId());
                    initialValues.put(DBAdapter.COLUMN_IS_SYNC, playlistSong.getIsSynch());


                    // Keyed by song, artist, user and playlist, so the same song in two playlists
                    // keeps two rows. The update reuses this selection and rewrites every row with
                    // the key.
                    String where = DBAdapter.COLUMN_ID
                            + "=" + playlistSong.getID()
                            + " AND " + DBAdapter.COLUMN_ARTIST_ID
                            + "=" + playlistSong.getArtistId()
                            + " AND " + DBAdapter.COLUMN_USER_ID
                            + "=" + playlistSong.getUserId()
                            + " AND " + DBAdapter.COLUMN_PLAYLIST_ID
                            + "=" + playlistSong.getPlaylistId();

                    Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, where, null, null);

                    if (cursor.moveToFirst()) {
                        mContext.getContentResolver().update(DB_Uri, initialValues, where, null);
                        updated++;
                    } else {
                        mContext.getContentResolver().insert(DB_Uri, initialValues);
                        added++;
                    }
                    cursor.close();
                } catch (Exception ex) {
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "AddPLArtSongArrs :: ADDED: " + songs.size());

        Log.i("TagSavingDB", "AddPLArtSongArrs :: inserted:" + added + " and updated:" + updated + " out of total:" + songs.size() + " playlist ar songs");

        // Returns the insert count: 4 songs with 1 already present return 3.
        return added;

    }

    /**
     * Get all user artists songs from database
     *
     * @param userId
     * @return allSongs
     */
    private ArrayList<PlaylistArSong> getPlaylistArtSong(int userId) {

        ArrayList<PlaylistArSong> allSongs = new ArrayList<PlaylistArSong>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);
        // Returns all playlist songs of the user across every playlist. getPlaylistArtists then
        // splits them by artist and playlist.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + userId + "'", null, null);

        if (cursor.moveToFirst()) {
            do {
                PlaylistArSong mSong = new PlaylistArSong();
                mSong.setID(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                mSong.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                // Both title fields take n_title, matching how the playlist-song writers store the
                // cleaned title.
                mSong.setTitle_cleaned(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                mSong.setAlbum(cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM)));
                mSong.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_US)), "us");
                mSong.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_US)), "us");
                mSong.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_GB)), "gb");
                mSong.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_GB)), "gb");
                mSong.setHasSong(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_HAS_SONG)) == 1);
                mSong.setLiked(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LIKED)) == 1);
                mSong.setStartLike(cursor.getLong(cursor.getColumnIndex(COLUMN_START_LIKE)));
                mSong.setEndLike(cursor.getLong(cursor.getColumnIndex(COLUMN_END_LIKE)));
                mSong.setArtistId(cursor.getInt(cursor.getColumnIndex(COLUMN_ARTIST_ID)));
                // The artist avatar is read on this path, unlike getPlaylistSongs, so songs
                // reached through getUserPlaylists carry it.
                mSong.setArtistAvatar(cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST_AVATAR)));
                mSong.setIsSynch(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_SYNC)));
                mSong.setPlaylistId(cursor.getInt(cursor.getColumnIndex(COLUMN_PLAYLIST_ID)));
                mSong.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));

                allSongs.add(mSong);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return allSongs;
    }

    /**
     * Returns genres with given artistID and sets the distinct genre names
     * in given artist
     *
     * @param artistID
     * @return
     */
    public ArrayList<Genre> getGenre(int artistID, Artist artist) {

        ArrayList<Genre> tempGenre = new ArrayList<Genre>();
        ArrayList<String> genreNames = new ArrayList<String>();
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_GENRE);
        // Filters by artist id only, so genre rows saved under any user for that artist are
        // returned. The returned list keeps every row, duplicates included, while genreNames keeps
        // distinct names.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_GENRE_ARTIST_ID + "='" + artistID + "'", null, null);

        if (cursor.moveToFirst()) {
            do {

                Genre g = new Genre();
                g.setArtistId(cursor.getInt(cursor.getColumnIndex(COLUMN_GENRE_ARTIST_ID)));
                String gName = cursor.getString(cursor.getColumnIndex(COLUMN_GENRE_NAME));

                // Stored names are non-empty because addGenre refuses blank ones, which keeps
                // charAt(0) valid on the next line.
                if (!Artist.hasGenreName(genreNames, gName))
                    genreNames.add(Character.toUpperCase(gName.trim().charAt(0)) + gName.trim().substring(1));
                g.setGenreName(gName);

                tempGenre.add(g);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // As a side effect, the artist gets the distinct names found here, using the same
        // duplicate test and capitalisation as getAllGenres.
        artist.setGenreNames(genreNames);

        return tempGenre;
    }


    /**
     * Gets all genres.
     *
     * @return
     */
    public ArrayList<Genre> getAllGenres() {

        ArrayList<Genre> tempGenre = new ArrayList<Genre>();
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_GENRE);
        // Reads the whole genre table with no filter, across all users and artists. Names are kept
        // exactly as stored, with no trimming or capitalising.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {

                Genre g = new Genre();
                g.setArtistId(cursor.getInt(cursor.getColumnIndex(COLUMN_GENRE_ARTIST_ID)));
                String gName = cursor.getString(cursor.getColumnIndex(COLUMN_GENRE_NAME));
                g.setGenreName(gName);

                tempGenre.add(g);
            } while (cursor.moveToNext());
        }
        cursor.close();


        return tempGenre;
    }


    /**
     * Gets all songs with the given userID
     *
     * @param userID
     * @return
     */
    public ArrayList<Song> getUserSongs(int userID) {

        ArrayList<Song> allSongs = new ArrayList<Song>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS);
        // Returns every song row of the user, across all artists.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_USER_ID + "='" + userID + "'", null, null);

        if (cursor.moveToFirst()) {
            do {
                // A failure in the core fields drops only that row after printing the stack trace.
                try {
                    int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    String title_cleaned = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE_CLEANED));
                    // A null or blank cleaned title falls back to the raw title, so the cleaned
                    // field is blank only when the raw title is.
                    if (title_cleaned == null || title_cleaned.trim().isEmpty())
                        title_cleaned = title;
                    String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM));
                    int artistID = cursor.getInt(cursor.getColumnIndex(COLUMN_ARTIST_ID));

                    Song mSongTemp = new Song();
                    mSongTemp.setID(id);
                    mSongTemp.setTitle(title);
                    mSongTemp.setTitle_cleaned(title_cleaned);
                    mSongTemp.setAlbum(album);
                    mSongTemp.setArtistId(artistID);

                    // The optional columns are read in separate try blocks. A failure in one group
                    // leaves those fields unset, and the song is still added.
                    try {
                        mSongTemp.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_US)), "us");
                        mSongTemp.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_US)), "us");
                    } catch (Exception ex) {
                    }
                    try {
                        mSongTemp.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_GB)), "gb");
                        mSongTemp.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_GB)), "gb");
                    } catch (Exception ex) {
                    }
                    try {
                        mSongTemp.setHasSong(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_HAS_SONG)) == 1);
                        mSongTemp.setLiked(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LIKED)) == 1);
                    } catch (Exception ex) {
                    }

                    try {
                        mSongTemp.setStartLike(cursor.getLong(cursor.getColumnIndex(COLUMN_START_LIKE)));
                        mSongTemp.setEndLike(cursor.getLong(cursor.getColumnIndex(COLUMN_END_LIKE)));
                    } catch (Exception ex) {
                    }

                    allSongs.add(mSongTemp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return allSongs;
    }


    /**
     * Gets all songs of an artist
     *
     * @param A
     * @param userID
     * @return
     */
    public ArrayList<Song> getSongs(Artist A, int userID) {

        ArrayList<Song> allSongs = new ArrayList<Song>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS);
        // Uses the same row mapping as getUserSongs, narrowed to this artist's id and the given
        // user, both quoted into the selection.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null,
                COLUMN_ARTIST_ID + "='" + A.getID() + "' AND " + COLUMN_USER_ID + "='" + userID + "'", null, null);


        if (cursor.moveToFirst()) {
            do {
                try {
                    int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    String title_cleaned = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE_CLEANED));
                    if (title_cleaned == null || title_cleaned.trim().isEmpty())
                        title_cleaned = title;
                    String album = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM));
                    int artistID = cursor.getInt(cursor.getColumnIndex(COLUMN_ARTIST_ID));

                    Song mSongTemp = new Song();
                    mSongTemp.setID(id);
                    mSongTemp.setTitle(title);
                    mSongTemp.setTitle_cleaned(title_cleaned);
                    mSongTemp.setAlbum(album);
                    mSongTemp.setArtistId(artistID);

                    try {
                        mSongTemp.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_US)), "us");
                        mSongTemp.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_US)), "us");
                    } catch (Exception ex) {
                    }
                    try {
                        mSongTemp.setBuyLink(cursor.getString(cursor.getColumnIndex(COLUMN_BUY_LINK_GB)), "gb");
                        mSongTemp.set7DigigtalTrackId(cursor.getString(cursor.getColumnIndex(COLUMN_7DIGITAL_TRACK_ID_GB)), "gb");
                    } catch (Exception ex) {
                    }
                    try {
                        mSongTemp.setHasSong(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_HAS_SONG)) == 1);
                        mSongTemp.setLiked(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_LIKED)) == 1);
                    } catch (Exception ex) {
                    }
                    try {
                        mSongTemp.setStartLike(cursor.getLong(cursor.getColumnIndex(COLUMN_START_LIKE)));
                        mSongTemp.setEndLike(cursor.getLong(cursor.getColumnIndex(COLUMN_END_LIKE)));
                    } catch (Exception ex) {
                    }

                    allSongs.add(mSongTemp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return allSongs;
    }

    /**
     * Gets the {@link LocalSong} entries of the user stored with the given time stamp
     *
     * @param userID
     * @return
     */
    public ArrayList<LocalSong> getSongsPhone(int userID, long timeStamp) {

        ArrayList<LocalSong> allSongs = new ArrayList<LocalSong>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS_PHONE);
        // The query filters by user only, and the time stamp is compared in Java, so rows from
        // other batches are read and then dropped. Rows stamped 100, 100 and 90 with timeStamp 100
        // give two songs.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null,
                COLUMN_USER_ID + "='" + userID + "'", null, null);

        if (cursor.moveToFirst()) {
            do {
                try {
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST));
                    // n_time_stamp is declared real, and getLong reads it back as a whole number,
                    // comparable with the long that AddSongPhoneArray stored.
                    long timeStampNow = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_STAMP));

                    if (timeStampNow == timeStamp) {
                        LocalSong song = new LocalSong();
                        // Phone rows have no server id, so each song gets -1 as its ID. The edited
                        // title and artist start equal to the raw ones, and the deleted flag
                        // starts false.
                        song.setID(-1);
                        song.setTitle(title);
                        song.setTitleEdited(title);
                        song.setArtist(artist);
                        song.setArtistEdited(artist);
                        song.setDeleted(false);

                        allSongs.add(song);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return allSongs;
    }

    /**
     * Gets the {@link LocalSong} entries of the user stored in database
     *
     * @param userID
     * @return
     */
    public ArrayList<LocalSong> getSongsExists(int userID) {

        ArrayList<LocalSong> allSongs = new ArrayList<LocalSong>();

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SONGS_EXISTS);
        // Returns every matched-song row of the user with no filter on the deleted flag, so
        // deleted entries come back with setDeleted(true).
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null,
                COLUMN_USER_ID + "='" + userID + "'", null, null);

        if (cursor.moveToFirst()) {
            do {
                try {
                    int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));

                    String title_cleaned = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE_CLEANED));
                    if (title_cleaned == null || title_cleaned.trim().isEmpty())
                        title_cleaned = title;

                    String artist = cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST));
                    String artist_cleaned = cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST_CLEANED));

                    // As with the title, a null or blank cleaned artist falls back to the raw
                    // artist name.
                    if (artist_cleaned == null || artist_cleaned.trim().isEmpty())
                        artist_cleaned = artist;

                    boolean status = cursor.getInt(cursor.getColumnIndex(COLUMN_DELETED)) == 1 ? true : false;

                    LocalSong song = new LocalSong();
                    song.setID(id);
                    song.setTitle(title);
                    song.setTitleEdited(title_cleaned);
                    song.setArtist(artist);
                    song.setArtistEdited(artist_cleaned);
                    song.setDeleted(status);

                    allSongs.add(song);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return allSongs;
    }


    /**
     * Adds or updates friend to the database.
     *
     * @param f
     */
    public void addFriend(Friend f) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FRIENDS);
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_FBID, f.getFbid());
        initialValues.put(COLUMN_NAME, f.getName());
        initialValues.put(COLUMN_FBID_F, f.getFbidF());

        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null,
                COLUMN_FBID + "=? AND "
                        + COLUMN_FBID_F + "=?",
                new String[]{String.valueOf(f.getFbid()), String.valueOf(f.getFbidF())}, null);

        // The existing friend is found by both the owner fbid and the friend fbid; the name and
        // both fbids are written, and a new row gets an empty avatar.
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO));
            mContext.getContentResolver().update(DB_Uri, initialValues, COLUMN_ID_AUTO + "=?", new String[]{id + ""});
        } else {
            // n_avatar is declared blob not null, so a zero-length array fills it for new rows.
            // The update branch leaves the stored avatar untouched because its values hold no
            // avatar.
            initialValues.put(COLUMN_AVATAR, new byte[0]);
            mContext.getContentResolver().insert(DB_Uri, initialValues);
        }

        if (cursor != null)
            cursor.close();

    }

    /**
     * Updates {@link Friend} details.
     *
     * @param f
     * @return true if rows were updated
     */
    public boolean updateFriend(Friend f) {

        // The initial true is always overwritten by the update's outcome below.
        boolean result = true;

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FRIENDS);
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_FBID, f.getFbid());
        initialValues.put(COLUMN_NAME, f.getName());

        // Writes only fbid and name, keyed by the friend's n_id_auto, so n_fbid_f and the avatar
        // keep their stored values. The result is true when the provider counts an updated row.
        int status = mContext.getContentResolver().update(DB_Uri, initialValues, "n_id_auto=" + f.getIdAuto(), null);
        result = status > 0;

        return result;
    }

    /**
     * Deletes user playlist from given playlistId
     *
     * @param playlistId
     */
    public void deleteUserPlaylist(User user, int playlistId) {

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        // Removal cascades in order, each step running only if the previous one deleted something:
        // playlist row, then its artists, then its songs. Nothing is removed when the playlist row
        // is absent, and a playlist with no artist rows keeps any song rows filed under its id.
        int result = mContext.getContentResolver().delete(DB_Uri, COLUMN_USER_ID + "= ? AND "
                + COLUMN_ID + "= ?", new String[]{user.getID() + "", playlistId + ""});
        if (result > 0) {
            DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_ARTISTS);
            result = mContext.getContentResolver().delete(DB_Uri, COLUMN_USER_ID + "= ? AND "
                    + COLUMN_PLAYLIST_ID + "= ?", new String[]{user.getID() + "", playlistId + ""});

            if (result > 0) {
                DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST_AR_SONGS);
                mContext.getContentResolver().delete(DB_Uri, COLUMN_USER_ID + "= ? AND "
                        + COLUMN_PLAYLIST_ID + "= ?", new String[]{user.getID() + "", playlistId + ""});
            }
        }

    }

    /**
     * Deletes all playlists of the user
     *
     * @param user
     * @return number of deleted rows
     */
    public int deleteUserPlaylists(User user) {

        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_PLAYLIST);
        // Deletes only the user's playlist rows; their playlist artists and songs are not touched
        // by this call. Returns the provider's row count.
        int result = mContext.getContentResolver().delete(DB_Uri, COLUMN_USER_ID + "=?", new String[]{user.getID() + ""});
        return result;
    }

    /**
     * Deletes user friend.
     *
     * @param id
     * @return number of deleted rows
     */
    public int deleteFriend(long id) {
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FRIENDS);
        // Deletes by local n_id_auto, the value getFriends passes first to each Friend. Returns
        // the provider's count, 0 when no row had that id.
        int result = mContext.getContentResolver().delete(DB_Uri, COLUMN_ID_AUTO + "=?", new String[]{id + ""});
        return result;
    }

    /**
     * Gets friends of a user.
     *
     * @param fbid
     * @return
     */
    public ArrayList<Friend> getFriends(String fbid) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        Uri DB_Uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FRIENDS);
        // Returns every friend row whose n_fbid matches the argument. Each Friend gets n_id_auto,
        // fbid, name and fbid_f in that order, and avatars are not read. No match gives an empty
        // list.
        Cursor cursor = mContext.getContentResolver().query(DB_Uri, null, COLUMN_FBID + "=?",
                new String[]{String.valueOf(fbid)}, null);

        if (cursor.moveToFirst()) {
            do {
                Friend f = new Friend(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_AUTO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_FBID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_FBID_F)));
                friends.add(f);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return friends;
    }
}
