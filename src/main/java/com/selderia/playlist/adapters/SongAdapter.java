/*
 * Binds a list of Song objects to ListView rows and lets the user file a song into one of the
 * current user's playlists. getView sets up each row from the song's list status, optional artist
 * header and title. It wires three clicks: the row selects the song and reports it through
 * OnClickSong, the buy icon reports through OnBuySong, and the like icon opens the playlist
 * chooser. The chooser and the create-playlist dialog write to the local DBAdapter first. When the
 * network is up, they then start background tasks for the server. The current user's playlist list
 * in Statics is shared state that both dialogs read and extend.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.Song.ListStauts;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.providers.AddSongToUserPlaylistTask;
import com.selderia.playlist.providers.AddUserPlaylistsListTask;
import com.selderia.playlist.providers.LikeSongTask;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {

	/**
	 * Keeps only the context, song list and inflater. The mUser argument is not stored, so
	 * isCurrentUser stays false and the like icon stays visible. fromPlaylists stays false, so
	 * getView hides every header and never touches the image loader.
	 */
	public SongAdapter(Activity cxt, ArrayList<Song> songs, User mUser){
		this.cxt = cxt;
		this.songs = songs;
		this.inflat = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Also stores the artist, whose ID and avatar addSongToPlaylistDB copies into each saved song.
	 * Headers stay hidden because fromPlaylists is false.
	 */
	public SongAdapter(Activity cxt, ArrayList<Song> songs, User mUser, String artistName, Artist artist, ListView listView){
		this.cxt = cxt;
		this.songs = songs;
		this.artistName = artistName;
		this.artist = artist;
		this.listView = listView;
		this.inflat = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The only constructor that can turn on artist headers and that sets up the image loader. Its
	 * options use one image for loading, empty URI and failure, cache in memory and on disk, and
	 * decode to RGB_565, which uses two bytes per pixel instead of four.
	 */
	public SongAdapter(Activity cxt, ArrayList<Song> songs, User mUser, String artistName, Artist artist, ListView listView, boolean fromPlaylists, ArrayList<PlaylistArtist> artists) {
		this.cxt = cxt;
		this.songs = songs;
		this.artistName = artistName;
		this.artist = artist;
		this.fromPlaylists = fromPlaylists;
		this.playlistArtists = artists;
		this.listView = listView;
		this.inflat = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// True when the list belongs to the signed-in user; getView then hides the like icon.
		isCurrentUser = (mUser.getID() == Statics.getCurrentUser().getID());
		
	      imageLoader = ImageLoader.getInstance();
	      
	        options = new DisplayImageOptions.Builder()
	        		.showImageOnLoading(R.drawable.img_no_image) // resource or
																// drawable
				.showImageForEmptyUri(R.drawable.img_no_image) // resource or
																// drawable
				.showImageOnFail(R.drawable.img_no_image) // resource or drawable
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public boolean isPlayAll() {
		return isPlayAll;
	}

	public void setPlayAll(boolean isPlayAll) {
		this.isPlayAll = isPlayAll;
	}
	
	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, so ids carry no meaning; this adapter identifies rows by
		// position throughout.
		return -1L;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		final Song songDataModel = getItem(pos);

		// Reuses a recycled row when the ListView passes one; otherwise it inflates item_song
		// without attaching it to parent.
		if (v == null)
			v = inflat.inflate(R.layout.item_song, null);	
		
		View headerView = v.findViewById(R.id.layout_section);
		// A header appears only when this adapter was built for playlists with a non-empty artist
		// list, and only on songs whose header text is not empty.
		if (fromPlaylists && playlistArtists != null && playlistArtists.size() > 0) {
			if(songDataModel.getHeaderText().equals("")){
				headerView.setVisibility(View.GONE);
			}else{
				headerView.setVisibility(View.VISIBLE);
				TextView artistNameTv = (TextView) v.findViewById(R.id.artistName);
				artistNameTv.setText(songDataModel.getHeaderText());
				
				final ImageView avatar = (ImageView) v.findViewById(R.id.ivThumb);
				// The listener also sets the bitmap itself once loading completes; the other three
				// callbacks do nothing.
				imageLoader.displayImage(songDataModel.getArtistAvatar(),
						avatar, options,
	    				new ImageLoadingListener() {
						    @Override
						    public void onLoadingStarted(String imageUri, View view) {
						 
						    }
						 
						    @Override
						    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						 
						    }
						 
						    @Override
						    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						        avatar.setImageBitmap(loadedImage);
						    }
						 
						    @Override
						    public void onLoadingCancelled(String imageUri, View view) {
						 
						    }
					});
			}

		} else {
			headerView.setVisibility(View.GONE);
		}
		
		View imv_like = v.findViewById(R.id.imv_like);
		// On the user's own list the like icon is made INVISIBLE, so it keeps its space in the
		// row.
		if (isCurrentUser)
			imv_like.setVisibility(View.INVISIBLE);

		TextView tv_name = (TextView) v.findViewById(R.id.tv_songName);
        // The font is loaded from assets again on every bind of every row.
        Typeface tf = Typeface.createFromAsset(cxt.getAssets(), "open_sans_regular.ttf");
        tv_name.setTypeface(tf);
		tv_name.setText(songDataModel.getTitle_cleaned());

		// Liking a song means choosing a playlist for it; pos is captured so the dialog works on
		// this row's song.
		imv_like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePlaylistDialog(pos);
			}
		});

		ImageView imv_play = (ImageView) v.findViewById(R.id.imv_play);

		ImageView imv_buy = (ImageView) v.findViewById(R.id.imv_buy);

		ProgressBar progLoading = (ProgressBar) v
				.findViewById(R.id.progLoading);

		// Each status shows exactly one of three widgets: LOADING shows the spinner, PLAYING the
		// buy icon, and NORMAL the play icon.
		if (ListStauts.LOADING == songDataModel.getListStatus()) {
			progLoading.setVisibility(View.VISIBLE);
			imv_buy.setVisibility(View.GONE);
			imv_play.setVisibility(View.GONE);
		} else if (ListStauts.PLAYING == songDataModel.getListStatus()) {
			progLoading.setVisibility(View.GONE);
			imv_buy.setVisibility(View.VISIBLE);
			imv_play.setVisibility(View.GONE);
		} else if (ListStauts.NORMAL == songDataModel.getListStatus()) {
			progLoading.setVisibility(View.GONE);
			imv_buy.setVisibility(View.GONE);
			imv_play.setVisibility(View.VISIBLE);
		}

		imv_buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until setOnClickBuySong has supplied a listener.
				if (oBS != null) {
					oBS.onBuyClick(getItem(pos), pos);
				}
			}
		});

		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens without an OnClickSong listener. Otherwise this row becomes
				// LOADING and all others NORMAL, curSelected remembers the position, and the
				// listener gets the song with status true. For example, tapping row 2 of 4 leaves
				// the statuses NORMAL, NORMAL, LOADING, NORMAL.
				if (oCS != null) {
					resetSongStatusOfOthers(pos);
					setSelected(pos);
					oCS.onClick(songDataModel, pos, true);
				}
			}
		});

		return v;
	}
	
	/**
	 * Stores the song in the local playlist DB.
	 * @return the stored song, or null if it could not be added
	 */
	private PlaylistArSong addSongToPlaylistDB(int playlistId, int playlistDbId,
			Song song, Playlist playlist) {

		// saving the song to local cache
		DBAdapter adapter = DBAdapter.getDbInstance(cxt);

		PlaylistArSong plSong = new PlaylistArSong();
		plSong.setID( song.getID());
		plSong.setTitle( song.getTitle_cleaned() );
		plSong.setAlbum( song.getAlbum() );
		// Buy links and track IDs are copied for the us and gb regions only.
		plSong.setBuyLink(song.getBuyLink("us"),"us");
		plSong.set7DigigtalTrackId(song.get7DigigtalTrackId("us"),"us");
		plSong.setBuyLink(song.getBuyLink("gb"),"gb");
		plSong.set7DigigtalTrackId(song.get7DigigtalTrackId("gb"),"gb");
		plSong.setHasSong( song.isHasSong() );
		plSong.setLiked( song.isLiked() );
		plSong.setStartLike( song.getStartLike());
		plSong.setEndLike( song.getEndLike() );
		// The artist ID and avatar come from the adapter's artist field, not from the song.
		plSong.setArtistId(artist.getID());
		plSong.setArtistAvatar(artist.getAvatar());
		plSong.setUserId(Statics.getCurrentUser().getID());
		plSong.setIsSynch(-1);
		plSong.setPlaylistId(playlistId);

		// An empty string from the DB means the insert worked. Any other text is shown as a toast
		// and makes this method return null.
		String output = adapter.addSongToPlaylist(plSong);
		if (output.equals("")){
			//The song was added
			//Here we should also check if the artist already exists for the playlist
			adapter.addPlaylistArtist(artist, Statics.getCurrentUser(), playlistId);
			//One more track in the playlist
			int trackCount = playlist.getNumberOfTracks();
			// For example, a playlist holding 4 tracks becomes 5 and is written back to the DB for
			// the current user.
			playlist.setNumberOfTracks(trackCount+1);
			adapter.updatePlaylist(playlist, Statics.getCurrentUser());
		}
		else {
			Toast.makeText(
					cxt.getApplicationContext(),
					output,
					Toast.LENGTH_SHORT).show();
			plSong = null;
		}

		return plSong;
	}
	
	/**
	 * Shows a dialog listing the current user's playlists plus a create button. Picking a playlist
	 * saves the song at pos into it, and create hands over to addPlaylistDialog for the same pos.
	 * Touching outside does not close the dialog.
	 */
	@SuppressLint("InflateParams")
	public void choosePlaylistDialog(final int pos) {
		
		// choose playlist dialog
		final Dialog dialog = new Dialog(cxt);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.choose_playlist_dialog);
		dialog.setCanceledOnTouchOutside(false);

		// bind the views
		LinearLayout playListContainer = (LinearLayout) dialog
				.findViewById(R.id.existing_playlists_container);
		
		View no_data = dialog.findViewById(R.id.no_data);

		// set the playlist container based on current user playlist data
		ArrayList<Playlist> playlists = Statics.getCurrentUser()
				.getPlaylists();
		// When the user has no playlist list at all, no_data keeps the visibility set in the
		// layout. An empty list shows no_data instead of rows.
		if (playlists!=null){
			no_data.setVisibility(View.GONE);
			if (playlists.size() > 0) {
	
				for (int i = 0; i < playlists.size(); i++) {
					View childLayout = inflat.inflate(
							R.layout.custom_textview, null);
					final TextView customText = (TextView) childLayout
							.findViewById(R.id.customText);
					final Playlist currentIterationPlaylist = playlists.get(i);
					customText.setText(currentIterationPlaylist.getPlaylistName());
					childLayout.setTag(i); //just a reference to playlists index that we take from the statical users
					childLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag index is looked up again in the current user's list at click
							// time, so that list must still be in the order the rows were built
							// from.
							int tag = (Integer)v.getTag();
		
							ArrayList<Playlist> playlists = Statics
									.getCurrentUser().getPlaylists();
							Playlist selectedPlaylist = playlists.get(tag);
		
							int playlistId = selectedPlaylist.getID(); // online id
							int playlistDbId = selectedPlaylist.getDB_id(); // local id
		
							// Saves locally first; song is null if the DB answered with a message
							// instead of an empty string.
							PlaylistArSong song = addSongToPlaylistDB(playlistId, playlistDbId,
									songs.get(pos), selectedPlaylist);
		
							if (Statics.isNetworkConnected(cxt)) {
								
								// The dialog closes and the in-memory playlist gets the track only
								// when the local save worked. The server upload and the like with
								// value 1 below run either way.
								if( song != null ) {
									dialog.dismiss();
									selectedPlaylist.addTrack(song,artist);
								}
		
								AddSongToUserPlaylistTask addSongToPlaylistTask = new AddSongToUserPlaylistTask(
										cxt, Statics.getCurrentUser(),
										selectedPlaylist) {
									protected void onPostExecute(String result) {
										super.onPostExecute(result);
										
										if(!result.equals("")){
											Toast.makeText(
													cxt.getApplicationContext(),
													result,
													Toast.LENGTH_SHORT).show();
										}
									};
								};
								// From API 11 onward AsyncTask.execute runs tasks one at a time,
								// so the thread pool executor is used to let this task run
								// alongside others.
								if (android.os.Build.VERSION.SDK_INT >= 11) {
									addSongToPlaylistTask.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[] {});
								} else
									addSongToPlaylistTask.execute();
								
								// Send the like to backend
								new LikeSongTask(cxt).execute(Statics.getCurrentUser().getID(), 
										songs.get(pos).getID(), 1);
		
							} else {
								// Offline, the local save has already happened and the dialog
								// stays open.
								Toast.makeText(cxt.getApplicationContext(),
										"Network not available, Information saved locally..",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		
					playListContainer.addView(childLayout);
				}
			}
			else no_data.setVisibility(View.VISIBLE);
		}

		View create_playlist = dialog.findViewById(R.id.create_playlist);
		create_playlist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// close this dialog and open the add playlist dialog
				dialog.dismiss();
				// The chooser is dismissed first, so only the create dialog remains on screen.
				addPlaylistDialog(pos);
			}
		});

		dialog.show();
	}
	
	/**
	 * Asks for a new playlist name; on add it creates the playlist and then files the song at pos
	 * into it.
	 */
	private void addPlaylistDialog(final int pos) {

		final Dialog dialog = new Dialog(cxt);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.create_playlist_dialog);
		dialog.setCanceledOnTouchOutside(false);

		// bind the views
		final EditText playlistName = (EditText) dialog
				.findViewById(R.id.et_playlist_name);

		Button add = (Button) dialog
				.findViewById(R.id.btn_addplaylist);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = playlistName.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if (!text.equals(""))
				{
					dialog.dismiss();
					if (Statics.isNetworkConnected(cxt)) {
	
						// The server call starts only if the local insert succeeded, so a
						// duplicate name stops here after the toast from addPlaylistToDB.
						if (addPlaylistToDB(text)) {
	
							// Add the playlist to server
							AddUserPlaylistsListTask addPlaylistTask = new AddUserPlaylistsListTask(
									cxt, Statics.getCurrentUser(), true) {
								protected void onPostExecute(
										User result) {
									super.onPostExecute(result);
									// the add is finished, add the song to the newly created playlist
									ArrayList<Playlist> playlists = Statics.getCurrentUser().getPlaylists();
									// The new playlist is taken as the last entry of the current
									// user's list, which is where addPlaylistToDB appended it. The
									// size checks skip the add when that list is empty or the
									// songs list has fewer than pos+1 entries.
									if (playlists.size()>0 && songs.size() > pos)	addSongToPlaylist(playlists.get(playlists.size()-1), songs.get(pos));
								};
							};
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								addPlaylistTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[] {});
							} else
								addPlaylistTask.execute();
						}
	
					} else if (addPlaylistToDB(text)) {
						// Offline, the playlist is only stored locally and no song is added to it.
						Toast.makeText(cxt.getApplicationContext(),
								"Network not available, Information saved locally..",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		dialog.show();
	}

	// this receives a playlist and a song, and it adds the song to the playlist
	private void addSongToPlaylist(Playlist playlist, Song song) {
			
		int playlistId = playlist.getID(); // online id
		int playlistDbId = playlist.getDB_id(); // local id

		PlaylistArSong playlistArSong = addSongToPlaylistDB(
				playlistId, playlistDbId, song, playlist);


		// Follows the same order as the chooser's click handler. It saves locally first; when
		// online it then adds the in-memory track if that save worked, uploads to the server and
		// sends a like with value 1.
		if (Statics.isNetworkConnected(cxt)) {

			if( playlistArSong != null ) {
				playlist.addTrack(playlistArSong,artist);
			}
			
			final AddSongToUserPlaylistTask addSongToPlaylistTask = new AddSongToUserPlaylistTask(
					cxt,
					Statics.getCurrentUser(), playlist) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if(!result.equals("")){
						Toast.makeText(
								cxt.getApplicationContext(),
								result, Toast.LENGTH_SHORT).show();
					}

				};
			};
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				addSongToPlaylistTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
			} else
				addSongToPlaylistTask
				.execute();
			
			// Send the like to backend
			new LikeSongTask(cxt).execute(Statics.getCurrentUser().getID(), 
					song.getID(), 1);

		} else {
			// Offline, the song has still been saved locally by the call above.
			Toast.makeText(cxt.getApplicationContext(),
					"Network not available..",
					Toast.LENGTH_SHORT).show();
		}

	}

	// returns true if playlist added, false if it already exists
	private boolean addPlaylistToDB(String value) {

		DBAdapter adapter = DBAdapter
				.getDbInstance(cxt);
		// Built with ID -1, the current user's ID as a string, the current time in milliseconds as
		// the date added, a last update of 0, an empty avatar and no tracks.
		Playlist pl = new Playlist();

		pl.setID(-1);
		pl.setUserId(Statics.getCurrentUser()
				.getID() + "");
		pl.setPlaylistName(value);
		pl.setDateAdded(System.currentTimeMillis());
		pl.setLastUpdated(0);
		pl.setArtistAvatar("");
		pl.setNumberOfTracks( 0 );

		boolean success = adapter
				.addUserPlaylistIfNotExists(pl,
						Statics.getCurrentUser());

		if (success) {
			// only if the playlist has been added locally,
			// we add it in the user profile as well

			ArrayList<Playlist> userPlaylists = Statics
					.getCurrentUser().getPlaylists();

			// The in-memory list is created on first use, so the new playlist shows up in the
			// chooser without a reload.
			if (userPlaylists == null) {
				userPlaylists = new ArrayList<Playlist>();
				Statics.getCurrentUser().setPlaylists(
						userPlaylists);
			}
			userPlaylists.add(pl);
			Toast.makeText(
					cxt.getApplicationContext(),
					"Playlist Successfully Created..",
					Toast.LENGTH_SHORT).show();
		} else {

			Toast.makeText(
					cxt.getApplicationContext(),
					"Playlist with same name already exists.",
					Toast.LENGTH_SHORT).show();
		}

		return success;
	}
	
	public void dismissLoading(boolean hasData) {
		// hasData is not read; this only redraws the rows.
		notifyDataSetChanged();
	}
	
	public void setSelected(int pos) {
		// The remembered position is what setCurrentSongState later resets.
		curSelected = pos;
		notifyDataSetChanged();
	}
	
	public void setSelectedSongPosition(int pos) {
		// The position is ignored; this only triggers a redraw.
		notifyDataSetChanged();
	}
	
	@Override
	public Song getItem(int index) {
		return songs.get(index);
	}

	public void setOnClickSong(OnClickSong oCS) {
		this.oCS = oCS;
	}

	public void setOnClickBuySong(OnBuySong oBS) {
		this.oBS = oBS;
	}
	
	public interface OnBuySong {
		void onBuyClick(Song song, int position);
	}

	public interface OnClickSong {
		void onClick(Song song, int position, boolean status);
	}

	public void clickItem(int position) {
		// Works like a row tap but leaves the other songs' statuses unchanged.
		if (oCS != null) {
			setSelected(position);
			oCS.onClick(songs.get(position), position, true);
		}
	}

	public void resetSongStatusOfOthers(int pos) {
		int i = 0;
		for (Song sng : songs) {
			if (i != pos)
				sng.setListStatus(ListStauts.NORMAL);
			else
				sng.setListStatus(ListStauts.LOADING);
			i++;
		}
		notifyDataSetChanged();
	}

	public void resetSongStatus() {
		for (Song sng : songs) {
			sng.setListStatus(ListStauts.NORMAL);
		}
		notifyDataSetChanged();
	}

	public void setSongStateInList(ListStauts status, int position) {
		// Positions at or past the end are ignored.
		if (songs.size() > position) {
			Song sng = songs.get(position);
			sng.setListStatus(status);
			notifyDataSetChanged();
		}
	}

	public void setCurrentSongState() {
		// curSelected is -1 while nothing has been selected
		if (curSelected >= 0 && songs.size() > curSelected) {
			// Only the remembered song goes back to NORMAL; the others keep their state.
			Song sng = songs.get(curSelected);
			sng.setListStatus(ListStauts.NORMAL);
			notifyDataSetChanged();
		}
	}

	public String getArtistName(int pos) {
		final Song songDataModel = getItem(pos);
		// Returns the header text, which is empty for songs that show no header.
		return songDataModel.getHeaderText();
	}

	private LayoutInflater inflat;
	private Activity cxt;
	private ArrayList<Song> songs;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private boolean isCurrentUser;

	private OnClickSong oCS;

	/**
	 * Stays -1 until setSelected or clickItem records a row.
	 */
	private int curSelected = -1;

	private OnBuySong oBS;

	private boolean isPlayAll;
	private ArrayList<PlaylistArtist> playlistArtists;
	private boolean fromPlaylists;
	private Artist artist;
	String artistName;
	ListView listView;
}
