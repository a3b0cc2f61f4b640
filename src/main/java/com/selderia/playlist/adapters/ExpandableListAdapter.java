/*
 * Drives an ExpandableListView in which every song is a group row and each group has exactly one
 * child row holding an embedded YouTube player with play, seek and full-screen controls. Group
 * rows show the cleaned title, status icons chosen by each Song's list status and, in playlist
 * mode, an artist header with an avatar loaded through Universal Image Loader. Child rows share
 * one player fragment, and each child bind overwrites the control fields, so player callbacks
 * update whichever child was bound last. Starting a song runs a search task that fills
 * youTubeVideos on a worker thread, then a second task loads the last found video id into the
 * player; with play-all on, a failed search or an ended video advances lastExpandedGroupPosition
 * to the next group. The like icon opens a dialog that saves the song into one of the current
 * user's playlists in the local database and, when online, syncs it through server tasks.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.providers.AddSongToUserPlaylistTask;
import com.selderia.playlist.providers.AddUserPlaylistsListTask;
import com.selderia.playlist.providers.LikeSongTask;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.youtube.Video;
import com.selderia.playlist.youtube.YouTube;
import com.selderia.playlist.youtube.YouTubeException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnInitializedListener so both constructors can pass this to the player fragment's
 * initialize call; the player only becomes usable once onInitializationSuccess stores it.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter implements YouTubePlayer.OnInitializedListener {
    /**
     * Passed to initialize in both constructors; if initialization fails, onInitializationFailure
     * shows a long toast.
     */
    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
    private Activity cxt;
    private ArrayList<Song> songs;
    /**
     * Index of the song last picked through a row click or clickItem; -1 means none, and
     * setCurrentSongState checks the range before using it.
     */
    private int curSelected = -1;
    float mDensity;
    private OnClickSong oCS;
    private OnBuySong oBS;
    private LayoutInflater inflat;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private Artist artist;
    private boolean isCurrentUser;
    /**
     * Replaced with fresh search results in GetTrackFromYoutubeTask.doInBackground on a worker
     * thread, then read by that task's onPostExecute and by onLoaded.
     */
    ArrayList<Video> youTubeVideos = null;
    /**
     * Null until initialization succeeds and again after clear(); nearly every path checks it for
     * null before use.
     */
    YouTubePlayer player;
    /**
     * When true, a failed search or an ended video moves playback on to the next group.
     */
    private boolean isPlayAll;
    String artistName;
    YouTubePlayerSupportFragment youTubePlayerView;
    /**
     * Stays null until VideoAsyncTask loads a first video; before that, the play button only swaps
     * its icon.
     */
    List<String> songIdList = null;
    /**
     * These control fields are reassigned on every getChildView call, so they always point at the
     * views of the most recently bound child row.
     */
    SeekBar timelineBar;
    LinearLayout youtubeVideoContainer;
    FrameLayout loadingLayout;
    ImageView play, back, forword;
    TextView title;
    TextView startTime, endTime;
    ImageButton btnFullScreen;
    /**
     * -1 means no group has been expanded yet; it also serves as the play-all cursor and is
     * incremented before startYoutubeVideo is called.
     */
    int lastExpandedGroupPosition = -1;
    /**
     * Set only by the second constructor; it hides the like icon, and together with a non-empty
     * playlistArtists it enables per-row artist headers.
     */
    private boolean fromPlaylists;
    private ArrayList<PlaylistArtist> playlistArtists;
    /**
     * Used to collapse and expand groups programmatically so that only one player row is open at a
     * time.
     */
    ExpandableListView listView;

    /**
     * Builds the adapter for a single artist's songs, leaving fromPlaylists false so headers stay
     * hidden. It creates the player fragment and starts asynchronous initialization here, while
     * attaching the fragment waits until getChildView. isCurrentUser is true when mUser has the
     * current user's ID, which hides the like icon; mUser and the current user must both be
     * non-null.
     */
    public ExpandableListAdapter(Activity cxt, ArrayList<Song> songs, User mUser, String artistName, Artist artist, ExpandableListView listView) {
        super();
        this.cxt = cxt;
        this.songs = songs;
        this.artistName = artistName;
        this.artist = artist;
        this.listView = listView;
        youTubeVideos = new ArrayList<Video>();
        youTubePlayerView = new YouTubePlayerSupportFragment();
        youTubePlayerView.initialize(YOUTUBE_API_KEY, this);
        this.mDensity = cxt.getResources().getDisplayMetrics().density;
        this.inflat = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isCurrentUser = mUser.getID() == Statics.getCurrentUser().getID();
        imageLoader = ImageLoader.getInstance();
        // Shows img_no_image while loading, for an empty URI and on failure; caches in memory and
        // on disc; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_no_image).showImageForEmptyUri(R.drawable.img_no_image).showImageOnFail(R.drawable.img_no_image).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Playlist-mode constructor: identical player and image setup, but also stores fromPlaylists
     * and the playlist artist list that enable per-row artist headers.
     */
    public ExpandableListAdapter(Activity cxt, ArrayList<Song> songs, User mUser, String artistName, Artist artist, ExpandableListView listView, boolean fromPlaylists, ArrayList<PlaylistArtist> artists) {
        super();
        this.cxt = cxt;
        this.songs = songs;
        this.artistName = artistName;
        this.artist = artist;
        this.fromPlaylists = fromPlaylists;
        this.playlistArtists = artists;
        this.listView = listView;
        youTubeVideos = new ArrayList<Video>();
        youTubePlayerView = new YouTubePlayerSupportFragment();
        youTubePlayerView.initialize(YOUTUBE_API_KEY, this);
        this.mDensity = cxt.getResources().getDisplayMetrics().density;
        this.inflat = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isCurrentUser = mUser.getID() == Statics.getCurrentUser().getID();
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_no_image).showImageForEmptyUri(R.drawable.img_no_image).showImageOnFail(R.drawable.img_no_image).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

	public boolean isPlayAll() {
		return isPlayAll;
	}

	public void setPlayAll(boolean isPlayAll) {
		this.isPlayAll = isPlayAll;
	}

	/**
	 * Each group has a single child, the player row, so the child maps to the group's own song and
	 * childPosition is ignored.
	 */
	@Override
    public Object getChild(int groupPosition, int childPosition) {
        return songs.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds the player row. A recycled convertView is reused, the shared control fields are
     * re-pointed at this row, and listeners are attached again on every bind, so each control acts
     * on the shared player rather than on a particular song.
     */
    @SuppressLint("InflateParams")
	@Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }
        youtubeVideoContainer = (LinearLayout) convertView.findViewById(R.id.youtube_video_container);
        loadingLayout = (FrameLayout) convertView.findViewById(R.id.loading_video_layout);
        // A freshly bound child shows the loading layout unless a video is playing;
        // onGroupExpanded and onPlaying swap it back to the video container.
        if (player == null || !player.isPlaying()) {
            youtubeVideoContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        startTime = (TextView) convertView.findViewById(R.id.txt_starttime);
        endTime = (TextView) convertView.findViewById(R.id.txt_endtime);
        btnFullScreen = (ImageButton) convertView.findViewById(R.id.btnFullScreen);
        // Until the player exists, the player fragment is placed into R.id.youtube_view under the
        // tag "Youtube" and both time labels are reset; once the player is set, later binds skip
        // this step and the fragment is not moved again.
        if (player == null) {
            FragmentManager fragmentManager = ((FragmentActivity) cxt).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.youtube_view, youTubePlayerView, "Youtube");
            fragmentTransaction.commit();
            startTime.setText("00:00");
            endTime.setText("00:00");
        }

        play = (ImageView) convertView.findViewById(R.id.btnPlay);
        back = (ImageView) convertView.findViewById(R.id.btnBack);
        forword = (ImageView) convertView.findViewById(R.id.btnForword);
        // Back and forward are disabled on every bind, so those buttons never respond.
        back.setEnabled(false);
        forword.setEnabled(false);
        timelineBar = (SeekBar) convertView.findViewById(R.id.songProgressBar);
        title = (TextView) convertView.findViewById(R.id.song_title);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (player != null) {
                    player.setFullscreen(true);
                }
            }
        });
        // onVideoStarted sets the bar's max to the duration in seconds, so progress is in seconds;
        // releasing the thumb at progress 75 seeks to 75000 ms.
        timelineBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = timelineBar.getProgress();
                if (player != null) {
                    player.seekToMillis(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });
        // Before any video has loaded (songIdList null), only the icon changes to pause; after
        // that, it toggles pause and play. notifyDataSetChanged rebinds the rows, and the check
        // below then redraws the icon from the player's state.
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (songIdList == null) {
                    play.setImageDrawable(cxt.getResources().getDrawable(R.drawable.pause_youtube));
                } else {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    } else if (player != null && !player.isPlaying()) {
                        player.play();
                    }
                }
                notifyDataSetChanged();
            }
        });
        // The icon follows the player's state; while the player is null, the icon keeps what the
        // layout or an earlier click set.
        if (player != null && player.isPlaying()) {
            play.setImageDrawable(cxt.getResources().getDrawable(R.drawable.pause_youtube));
        } else if (player != null && !player.isPlaying()) {
            play.setImageDrawable(cxt.getResources().getDrawable(R.drawable.play_youtube));
        }
        return convertView;
    }

    /**
     * Always one child per group: the shared player row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return songs.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return songs.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public Song getItem(int position) {
        return songs.get(position);
    }

    /**
     * Marks the row PLAYING, which shows its buy icon, then searches YouTube for the song's
     * cleaned title combined with the adapter-wide artistName.
     */
    public void startYoutube(int pos) {
        dismissLoading(true);
        setSongStateInList(Song.ListStauts.PLAYING, pos);
        GetTrackFromYoutubeTask youtubeTask = new GetTrackFromYoutubeTask(songs.get(pos).getTitle_cleaned(), artistName);
        youtubeTask.execute();
    }

    /**
     * Same as startYoutube, but in playlist mode each song carries its own artist as header text,
     * and that text is used in the search query.
     */
    public void startYoutube_forPlaylist(int pos) {
        dismissLoading(true);
        setSongStateInList(Song.ListStauts.PLAYING, pos);
        GetTrackFromYoutubeTask youtubeTask = new GetTrackFromYoutubeTask(songs.get(pos).getTitle_cleaned(),
            songs.get(pos).getHeaderText());
        youtubeTask.execute();
    }

    /**
     * Binds a song row. Header visibility, the like icon, the font and the status icons are all
     * set on every bind because views are recycled between positions.
     */
    @SuppressLint("InflateParams")
	@Override
    public View getGroupView(final int pos, boolean isExpanded, View v, ViewGroup parent) {
        final Song songDataModel = getItem(pos);
        if (v == null) {
            v = inflat.inflate(R.layout.item_song, null);
        }

        View headerView = v.findViewById(R.id.layout_section);
        // The header appears only in playlist mode with a non-empty artist list and non-empty
        // header text; every other case hides it, so a recycled row never keeps a previous
        // artist's header.
        if (fromPlaylists && playlistArtists != null && playlistArtists.size() > 0) {
            if (songDataModel.getHeaderText().equals("")) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
                TextView artistNameTv = (TextView) v.findViewById(R.id.artistName);
                artistNameTv.setText(songDataModel.getHeaderText());
                songDataModel.getArtistId();
                final ImageView avatar = (ImageView) v.findViewById(R.id.ivThumb);
                // The listener only sets the bitmap once loading completes; on start, failure or
                // cancel it does nothing, so the display options' img_no_image placeholder stays
                // in place.
                imageLoader.displayImage(songDataModel.getArtistAvatar(), avatar, options, new ImageLoadingListener() {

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
        // Users cannot like songs on their own lists or inside playlist mode.
        if (isCurrentUser || fromPlaylists) {
            imv_like.setVisibility(View.INVISIBLE);
        }
        TextView tv_name = (TextView) v.findViewById(R.id.tv_songName);
        Typeface tf = Typeface.createFromAsset(cxt.getAssets(), "open_sans_regular.ttf");
        tv_name.setTypeface(tf);
        tv_name.setText(songDataModel.getTitle_cleaned());

        // The like icon opens the playlist chooser for this position rather than liking the song
        // directly; the like request is sent only after the song is added to a playlist.
        imv_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePlaylistDialog(pos);
            }
        });

        ImageView imv_play = (ImageView) v.findViewById(R.id.imv_play);
        ImageView imv_buy = (ImageView) v.findViewById(R.id.imv_buy);
        ProgressBar progLoading = (ProgressBar) v.findViewById(R.id.progLoading);

        // LOADING shows only the spinner, PLAYING shows only the buy icon and NORMAL shows only
        // the play icon; any other status leaves the recycled visibilities unchanged.
        if (Song.ListStauts.LOADING == songDataModel.getListStatus()) {
            progLoading.setVisibility(View.VISIBLE);
            imv_buy.setVisibility(View.GONE);
            imv_play.setVisibility(View.GONE);
        } else if (Song.ListStauts.PLAYING == songDataModel.getListStatus()) {
            progLoading.setVisibility(View.GONE);
            imv_buy.setVisibility(View.VISIBLE);
            imv_play.setVisibility(View.GONE);
        } else if (Song.ListStauts.NORMAL == songDataModel.getListStatus()) {
            progLoading.setVisibility(View.GONE);
            imv_buy.setVisibility(View.GONE);
            imv_play.setVisibility(View.VISIBLE);
        }
        imv_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oBS != null)
                    oBS.onBuyClick(getItem(pos));
            }
        });

        // Row clicks are ignored until an OnClickSong is registered; otherwise the row is recorded
        // in curSelected and the listener gets the song with isScrolled true.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oCS != null) {
                    setSelected(pos);
                    oCS.onClick(songDataModel, pos, true);
                }
            }
        });

        return v;
    }

    /**
     * Lists the current user's playlists as tappable rows, and each row saves the song into that
     * playlist. The no_data view is shown only when the list exists but is empty; when the list is
     * null, no_data keeps its layout visibility. The create link closes this dialog and opens
     * addPlaylistDialog.
     */
    @SuppressLint("InflateParams")
	public void choosePlaylistDialog(final int pos) {
        final Dialog dialog = new Dialog(cxt);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.choose_playlist_dialog);
        dialog.setCanceledOnTouchOutside(false);
        final LinearLayout playListContainer = (LinearLayout) dialog.findViewById(R.id.existing_playlists_container);
        final View no_data = dialog.findViewById(R.id.no_data);
        final ArrayList<Playlist> playlists = Statics.getCurrentUser().getPlaylists();
        if (playlists != null) {
            no_data.setVisibility(View.GONE);
            if (playlists.size() > 0) {
                for (int i = 0; i < playlists.size(); i++) {
                    final int finalIndex = i;
                    final Playlist currentIterationPlaylist = playlists.get(i);
                    View childLayout = inflat.inflate(R.layout.custom_textview, null);
                    TextView customText = (TextView) childLayout.findViewById(R.id.customText);
                    customText.setText(currentIterationPlaylist.getPlaylistName());
                    childLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int playlistId = currentIterationPlaylist.getID();
                            int playlistDbId = currentIterationPlaylist.getDB_id();
                            // The song is saved locally first; a null result means the database
                            // rejected it, and a toast with the reason was already shown.
                            PlaylistArSong song = addSongToPlaylistDB(playlistId, playlistDbId, songs.get(pos),
                                currentIterationPlaylist);
                            if (song != null) {
                                dialog.dismiss();
                                // Removing the playlist and re-inserting it at finalIndex keeps
                                // its position in the user's list while replacing it with the copy
                                // that now holds the track.
                                playlists.remove(currentIterationPlaylist);
                                currentIterationPlaylist.addTrack(song, artist);
                                playlists.add(finalIndex, currentIterationPlaylist);
                                Statics.getCurrentUser().setPlaylists(playlists);
                                Toast.makeText(cxt.getApplicationContext(), "Song Added Successfully..", Toast.LENGTH_SHORT).show();
                            }
                            // When connected, the playlist is pushed to the server, and a like is
                            // sent with the user ID, the song ID and 1; offline, the user is told
                            // the change was kept locally.
                            if (Statics.isNetworkConnected(cxt)) {
                                new AddSongToUserPlaylistTask(cxt, Statics.getCurrentUser(),
                                    currentIterationPlaylist) {
                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);
                                        // A non-empty result from the server task is shown to the
                                        // user as a toast.
                                        if (!result.equals("")) {
                                            Toast.makeText(cxt.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }.execute();
                                new LikeSongTask(cxt).execute(Statics.getCurrentUser().getID(), songs.get(pos)
                                    .getID(), 1);
                            } else {
                                Toast.makeText(cxt.getApplicationContext(),
                                    "Network not available, Information saved locally..",
                                    Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    playListContainer.addView(childLayout);
                }
            } else {
                no_data.setVisibility(View.VISIBLE);
            }
        }

        View create_playlist = dialog.findViewById(R.id.create_playlist);
        create_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addPlaylistDialog();
            }
        });
        dialog.show();
    }

    /**
     * Copies the song into a PlaylistArSong, including the buy link and the set7DigigtalTrackId
     * value for both the "us" and "gb" regions, with isSynch set to -1. An empty message from
     * addSongToPlaylist counts as success: the artist is then linked to the playlist, and the
     * track count goes up by one, for example from 4 to 5, before the playlist is written back.
     * Any other message is toasted and null is returned so the caller skips updating the list.
     */
    private PlaylistArSong addSongToPlaylistDB(int playlistId, int playlistDbId,
                                               Song song, Playlist playlist) {
        DBAdapter adapter = DBAdapter.getDbInstance(cxt);
        PlaylistArSong plSong = new PlaylistArSong();
        plSong.setID(song.getID());
        plSong.setTitle(song.getTitle_cleaned());
        plSong.setAlbum(song.getAlbum());
        plSong.setBuyLink(song.getBuyLink("us"), "us");
        plSong.set7DigigtalTrackId(song.get7DigigtalTrackId("us"), "us");
        plSong.setBuyLink(song.getBuyLink("gb"), "gb");
        plSong.set7DigigtalTrackId(song.get7DigigtalTrackId("gb"), "gb");
        plSong.setHasSong(song.isHasSong());
        plSong.setLiked(song.isLiked());
        plSong.setStartLike(song.getStartLike());
        plSong.setEndLike(song.getEndLike());
        plSong.setArtistId(artist.getID());
        plSong.setUserId(Statics.getCurrentUser().getID());
        plSong.setIsSynch(-1);
        plSong.setPlaylistId(playlistId);
        String output = adapter.addSongToPlaylist(plSong);
        if (output.equals("")) {
            adapter.addPlaylistArtist(artist, Statics.getCurrentUser(), playlistId);
            int trackCount = playlist.getNumberOfTracks();
            playlist.setNumberOfTracks(trackCount + 1);
            adapter.updatePlaylist(playlist, Statics.getCurrentUser());
        } else {
            Toast.makeText(cxt.getApplicationContext(), output, Toast.LENGTH_SHORT).show();
            plSong = null;
        }
        return plSong;
    }

    /**
     * Creates a playlist with ID -1, the user ID as a string, dateAdded set to now, lastUpdated 0,
     * no avatar and 0 tracks. When addUserPlaylistIfNotExists returns false, nothing is added and
     * a duplicate-name toast is shown. On success the playlist is appended to the in-memory list,
     * which is created first if the user had none.
     */
    private void addPlaylistToDB(String name) {
        DBAdapter adapter = DBAdapter.getDbInstance(cxt);
        Playlist pl = new Playlist();
        pl.setID(-1);
        pl.setUserId(Statics.getCurrentUser().getID() + "");
        pl.setPlaylistName(name);
        pl.setDateAdded(System.currentTimeMillis());
        pl.setLastUpdated(0);
        pl.setArtistAvatar("");
        pl.setNumberOfTracks(0);
        boolean success = adapter.addUserPlaylistIfNotExists(pl, Statics.getCurrentUser());
        if (success) {
            ArrayList<Playlist> playlists = Statics.getCurrentUser().getPlaylists();
            if (playlists == null)
                playlists = new ArrayList<Playlist>();
            playlists.add(pl);
            Statics.getCurrentUser().setPlaylists(playlists);
            Toast.makeText(cxt.getApplicationContext(), "Playlist Successfully Created..",
                Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(cxt.getApplicationContext(), "Playlist with same name already exists.",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty name does nothing and leaves the dialog open. Otherwise the dialog closes, the
     * playlist is saved locally, and then, only when connected, the user's playlist list is sent
     * through AddUserPlaylistsListTask with its flag set to true.
     */
    public void addPlaylistDialog() {
        final Dialog dialog = new Dialog(cxt);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.create_playlist_dialog);
        dialog.setCanceledOnTouchOutside(false);
        final EditText playlistName = (EditText) dialog.findViewById(R.id.et_playlist_name);
        final Button add = (Button) dialog.findViewById(R.id.btn_addplaylist);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = playlistName.getText().toString();
                if (!text.equals("")) {
                    dialog.dismiss();
                    addPlaylistToDB(text);
                    if (Statics.isNetworkConnected(cxt)) {
                        new AddUserPlaylistsListTask(cxt, Statics.getCurrentUser(), true) {

                            @Override
                            protected void onPostExecute(User result) {
                                super.onPostExecute(result);
                            }
                        }.execute();
                    } else {
                        Toast.makeText(cxt.getApplicationContext(),
                            "Network not available, Information saved locally..", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Ids are plain positions, so they change whenever the song list changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setOnClickSong(OnClickSong oCS) {
        this.oCS = oCS;
    }

    public void setOnClickBuySong(OnBuySong oBS) {
        this.oBS = oBS;
    }

    /**
     * Programmatic version of a row click; it has no effect until an OnClickSong is registered.
     */
    public void clickItem(int position) {
        if (oCS != null) {
            setSelected(position);
            oCS.onClick(songs.get(position), position, true);
        }
    }

    /**
     * hasData is ignored; the call only triggers a rebind of the visible rows.
     */
    public void dismissLoading(boolean hasData) {
        notifyDataSetChanged();
    }

    public void setSelected(int pos) {
        curSelected = pos;
        notifyDataSetChanged();
    }

    /**
     * pos is ignored; the call only refreshes the list.
     */
    public void setSelectedSongPosition(int pos) {
        notifyDataSetChanged();
    }

    /**
     * Returns the selected song to NORMAL. With 5 songs, a curSelected of -1 or 5 fails the range
     * check and nothing changes.
     */
    public void setCurrentSongState() {
        if (curSelected >= 0 && songs.size() > curSelected) {
            Song selectedSong = songs.get(curSelected);
            selectedSong.setListStatus(Song.ListStauts.NORMAL);
            notifyDataSetChanged();
        }
    }

    /**
     * Both call sites in this adapter pass isScrolled as true.
     */
    public interface OnClickSong {
        public void onClick(Song song, int pos, boolean isScrolled);
    }

    public interface OnBuySong {
        public void onBuyClick(Song song);
    }

    public int getCount() {
        return songs.size();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(cxt, "Failured to Initialize!", Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the player and makes it chromeless, so the row's own buttons, seek bar and labels
     * drive it; full-screen is off at start but allowed through the player's button and
     * btnFullScreen. The state and playback listeners attached here keep the row's loading and
     * video layouts in step with the player.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        this.player = player;
        this.player.setFullscreen(false);
        this.player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
        this.player.setShowFullscreenButton(true);
        this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        this.player.setPlayerStateChangeListener(playerStateChangeListener);
        this.player.setPlaybackEventListener(playbackEventListener);
        player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean isFullscreen) {
                Log.i("check", "Video Played in full screen");
            }
        });
    }

    /**
     * Formats with at most two decimals, using US symbols so the decimal point always parses back
     * through Double.valueOf whatever the device locale is; 3.14159 becomes "3.14" and then 3.14.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Releases and drops the player, then resets every song to NORMAL. Code that runs afterwards
     * sees player as null until onInitializationSuccess sets it again.
     */
    public void clear() {
        if (player != null) {
            player.release();
        }
        player = null;
        resetSongStatus();
    }

    /**
     * Opening a different group shows the video layout on the last bound child and collapses the
     * previously open group, so only one player row is open at a time. Re-expanding the same group
     * skips all of that, and the position is recorded either way.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition != lastExpandedGroupPosition) {
            if (youtubeVideoContainer != null)
                youtubeVideoContainer.setVisibility(View.VISIBLE);
            if (loadingLayout != null)
                loadingLayout.setVisibility(View.GONE);
            listView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }

    /**
     * Looks up YouTube videos for one song and hands off to VideoAsyncTask when matches are found.
     */
    private class GetTrackFromYoutubeTask extends AsyncTask<Void, Void, String> {
        private String songTitlesToSearch;

        /**
         * The artist is added unless its name contains "unknown" in any case: ("Song A", "Band B")
         * gives "Song A - Band B", while ("Song A", "Unknown Artist") gives "Song A". artistName
         * must be non-null.
         */
        public GetTrackFromYoutubeTask(String songTitle, String artistName) {
            if (!artistName.toLowerCase(Locale.getDefault()).contains("unknown")) {
                this.songTitlesToSearch = songTitle + " - " + artistName;
            } else {
                this.songTitlesToSearch = songTitle;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            List<Video> lst;
            try {
                lst = new YouTube().getVideos(songTitlesToSearch);
            } catch (YouTubeException e) {
                e.printStackTrace();
                return null;
            }
            if (lst != null) {
                youTubeVideos.clear();
                for (Video l : lst) {
                    youTubeVideos.add(l);
                }
            }
            return this.songTitlesToSearch;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || youTubeVideos.size() == 0) {
                Toast.makeText(cxt, "Error While loading Song, Try Again Later..!", Toast.LENGTH_SHORT).show();
                if (isPlayAll) {
                    lastExpandedGroupPosition++;
                    startYoutubeVideo(lastExpandedGroupPosition);
                }
            } else {
                new VideoAsyncTask(cxt).execute();
            }
        }
    }

    /**
     * Moves playback to groupPosition. The caller has already incremented
     * lastExpandedGroupPosition, so the previous group is lastExpandedGroupPosition - 1. With 10
     * songs, position 10 collapses group 9 and ends play-all. Otherwise the previous group is
     * collapsed and the target expanded; if the target is already open, it is collapsed and the
     * player cleared instead. onGroupExpanded then finds the position unchanged and skips its own
     * collapse.
     */
    private void startYoutubeVideo(int groupPosition) {
        dismissLoading(true);
        youtubeVideoContainer.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        if (groupPosition >= songs.size()) {
            listView.collapseGroup(lastExpandedGroupPosition - 1);
            isPlayAll = false;
        } else {
            if (!listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroup(lastExpandedGroupPosition - 1);
                listView.expandGroup(groupPosition);
            } else {
                listView.collapseGroup(groupPosition);
                clear();
            }
            startYoutube(groupPosition);
        }
    }

    private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onAdStarted() {
            Log.i("check", "///onVideo AddStarted");
        }

        // Called off the UI thread, so the first search result is read inside runOnUiThread;
        // youTubeVideos must not be empty at this point.
        @Override
        public void onLoaded(String videoId) {
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Video video = youTubeVideos.get(0);
                    Log.i("check", "///onLoaded : " + video.title);
                }
            });
        }

        @Override
        public void onLoading() {
            Log.i("check", "///onVideo Loading");
        }

        // In play-all mode the next group is started; in every mode the button goes back to the
        // play icon.
        @Override
        public void onVideoEnded() {
            Log.i("check", "///onVideo Ended");
            Log.i("check", "///onVideo End");
            if (isPlayAll) {
                lastExpandedGroupPosition++;
                startYoutubeVideo(lastExpandedGroupPosition);
            }
            if (play != null)
                play.setImageDrawable(cxt.getResources().getDrawable(R.drawable.play_youtube));
        }

        @SuppressLint("NewApi")
		@Override
        public void onVideoStarted() {
            Log.i("check", "///onVideo Started");
            long duration = TimeUnit.MILLISECONDS.toSeconds(player.getDurationMillis());
            timelineBar.setMax((int) duration);
            currentTime = TimeUnit.MILLISECONDS.toSeconds(player.getCurrentTimeMillis());
            // Polls the player roughly every second to update the time labels and the seek bar,
            // until the played seconds reach the duration
            Thread t = new Thread() {
                int stTimeSec = 0;
                int stTimeMin = 0;
                int count = 0;

                @Override
                public void run() {
                    while (currentTime < duration) {
                        try {
                            Thread.sleep(900);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cxt.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (player != null) {
                                    play.setImageDrawable(cxt.getResources().getDrawable(
                                        R.drawable.pause_youtube));
                                    long durationMillis = player.getDurationMillis();

                                    SimpleDateFormat durationFormatter = new SimpleDateFormat("mm:ss",
                                        Locale.getDefault());
                                    Date durationDate = new Date(durationMillis);
                                    String durationText = durationFormatter.format(durationDate);
                                    endTime.setText("" + durationText);
                                    Log.i("", "onVideo time " + currentTime);
                                    stTimeSec = (player.getCurrentTimeMillis() / 1000) % 60;
                                    stTimeMin = ((player.getCurrentTimeMillis() / 1000) / 60);
                                    long currentMillis = player.getCurrentTimeMillis();

                                    SimpleDateFormat currentFormatter = new SimpleDateFormat("mm:ss",
                                        Locale.getDefault());
                                    Date currentDate = new Date(currentMillis);
                                    String currentText = currentFormatter.format(currentDate);
                                    startTime.setText(currentText);
                                    currentTime = player.getCurrentTimeMillis() / 1000;
                                    Log.i("", "onVideo current Time" + currentTime);
                                    count = (stTimeMin * 60) + stTimeSec;
                                    timelineBar.setProgress(count);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            };
            t.start();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            // On a player error the video layout is shown again and the play icon restored, so the
            // row no longer looks like it is loading.
            youtubeVideoContainer.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            Log.i("check", "///onError");
            if (play != null)
                play.setImageDrawable(cxt.getResources().getDrawable(R.drawable.play_youtube));
        }
    };
    /**
     * Current position in whole seconds, written by the UI runnable in onVideoStarted and read by
     * that method's polling thread as its loop condition.
     */
    long currentTime;
    /**
     * Buffering shows the loading layout and playing shows the video layout. onBuffering works out
     * the duration in minutes only for the log: 213500 ms gives 3.558, rounded to 3.56.
     */
    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onBuffering(boolean isBuffering) {
            youtubeVideoContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            double min = (player.getDurationMillis() / 1000.0) / 60.0;
            min = roundTwoDecimals(min);
            Log.i("", "///mili " + min);
            Log.i("check", "///onBuffering");
        }

        @Override
        public void onPaused() {
            Log.i("check", "///onPaused");
        }

        @Override
        public void onPlaying() {
            youtubeVideoContainer.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            Log.i("check", "///onPlaying");
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
            Log.i("check", "///onSeek " + newPositionMillis);
        }

        @Override
        public void onStopped() {
            Log.i("check", "///onStopped ");
        }
    };

    /**
     * Needs a child row to have been bound and the player to be initialized, because play and
     * player are used without null checks.
     */
    public void stopVideos() {
        play.setImageDrawable(cxt.getResources().getDrawable(R.drawable.play_youtube));
        notifyDataSetChanged();
        player.pause();
    }

    /**
     * Positions at or past the end of the list are ignored; valid ones get the new status and
     * trigger a rebind.
     */
    public void setSongStateInList(Song.ListStauts status, int position) {
        if (songs.size() > position) {
            Song song = songs.get(position);
            song.setListStatus(status);
            notifyDataSetChanged();
        }
    }

    /**
     * Sets every song back to NORMAL, so each row shows its play icon again after the rebind.
     */
    public void resetSongStatus() {
        for (Song song : songs) {
            song.setListStatus(Song.ListStauts.NORMAL);
        }
        notifyDataSetChanged();
    }

    /**
     * Loads the video found by the last search into the player; the work happens entirely in
     * onPostExecute on the UI thread.
     */
    private class VideoAsyncTask extends AsyncTask<String, String, String> {

        /**
         * The Activity argument is not stored.
         */
        public VideoAsyncTask(Activity con) {

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("check", "In do in background....");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // When the player is not ready, nothing is loaded and songIdList keeps its previous
            // value.
            if (player != null) {

                // Builds a one-element list from Video.getLastVideoId(); a non-null songIdList is
                // what lets the play button toggle playback.
                songIdList = new ArrayList<String>();
                songIdList.add(Video.getLastVideoId());
                if (songIdList != null) {
                    Log.i("check", "Video id is : " + Video.getLastVideoId());
                    player.loadVideos(songIdList);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }
}
