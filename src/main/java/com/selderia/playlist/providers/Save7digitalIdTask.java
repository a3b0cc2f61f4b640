/*
 * Writes a song's updated fields to the local database through DBAdapter on a background thread. A
 * plain Song goes through UpdateSongArrs and a PlaylistArSong through updatePlaylistSong. The
 * isFromPlayList flag picks the branch, so it must match the constructor used, or nothing is
 * saved.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Save7digitalIdTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private List<User> users;
	Song song;
    PlaylistArSong plSong;
	boolean isFromPlayList;
	User user;

	/**
	 * Leaves plSong null, so isFromPlayList must be false for this song to be saved.
	 */
	public Save7digitalIdTask(Context context, Song song, boolean isFromPlayList) {
		Log.i("check", "In Save7digitalIdTask");
		this.context = context;
		users = new ArrayList<User>();
		this.song = song;
		this.isFromPlayList = isFromPlayList; 
	}

    /**
     * Leaves song null, so isFromPlayList must be true for this playlist song to be saved.
     */
    public Save7digitalIdTask(Context context, PlaylistArSong song, boolean isFromPlayList) {
        Log.i("check", "In Save7digitalIdTask");
        this.context = context;
        users = new ArrayList<User>();
        plSong = song;
        this.isFromPlayList = isFromPlayList;
    }

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("Men", "save2");
		// Copies every non-null user in the shared map into users before saving.
		final Set<String> keySet = Statics.getHashUsers().keySet();
		for (String fbId : keySet) {

			if (Statics.getUserFromHashUsers(fbId) != null)
				users.add(Statics.getUserFromHashUsers(fbId));
		}
		saveData();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {		
		super.onPostExecute(result);
	}

	private void saveData() {

		final DBAdapter dataHelper = DBAdapter.getDbInstance(context);
		// For example, the Song constructor with isFromPlayList true matches neither branch and
		// the task writes nothing.
		if (!isFromPlayList && song != null) {
			dataHelper.UpdateSongArrs(song);
		}
		else if(isFromPlayList && plSong != null)
		{		
			dataHelper.updatePlaylistSong(plSong);			
		}			
	}
}
