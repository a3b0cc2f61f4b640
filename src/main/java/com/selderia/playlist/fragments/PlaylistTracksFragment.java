/*
 * Shows a playlist's songs grouped by artist and plays a chosen song from one of three sources
 * picked in a pop-up menu: a YouTube video in a sliding panel, a SoundCloud file that is cached or
 * downloaded, or a 7digital preview fetched as bytes. getAllSongs flattens the artists into the
 * one songs list that the SongAdapter displays. mSong, the pause flag and the imv_player tag hold
 * the playback state shared by the click handlers, the async tasks and the MediaPlayer listeners.
 * Each source ends either in playback or in a failure path that resets the row, shows a toast and,
 * in play-all mode, clicks the next row. setPlaylist must run before onCreateView, because the
 * list is built only when artists is non-empty.
 */
package com.selderia.playlist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArSong;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.SongAdapter;
import com.selderia.playlist.providers.GetArtistAvatarTask;
import com.selderia.playlist.providers.GetSoundCloudFileTask;
import com.selderia.playlist.providers.GetSoundCloudSearchTask;
import com.selderia.playlist.providers.GetTrackBuyLink;
import com.selderia.playlist.providers.GetTrackPreview;
import com.selderia.playlist.providers.Save7digitalIdTask;
import com.selderia.playlist.providers.SubmitSongBuyLink;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UtilTask;
import com.selderia.playlist.youtube.Video;
import com.selderia.playlist.youtube.YouTube;
import com.selderia.playlist.youtube.YouTubeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * The YouTube full-screen callback lets the video player rearrange this fragment's layout, while
 * onShare is an empty implementation of the MainActivity share listener.
 */
public class PlaylistTracksFragment extends Fragment implements
		MainActivity.OnShareListener, YouTubePlayer.OnFullscreenListener {

	private final String TAG = "PlaylistTracksFragment";

	/**
	 * Both fields hold the activity given to onAttach. mActivity is never cleared in this class,
	 * so getFragmentActivity falls back to it when getActivity() returns null.
	 */
	Activity mContext;
	FragmentActivity mActivity;
	/**
	 * Artists of the current playlist. getAllSongs removes any artist with no songs from this
	 * list, so its size is the artist count shown in the header.
	 */
	private ArrayList<PlaylistArtist> artists;
	private Playlist playlist;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	ListView expListView;
	SongAdapter sAdapter;
	private View mBtnPlayAll;
	/**
	 * Flat list of every artist's songs in artist order. It is created once and refilled in place
	 * by getAllSongs, and the adapter is built on this same list, so notifyDataSetChanged is
	 * enough for changes to show.
	 */
	private ArrayList<Song> songs;
	private MediaPlayer mMediaPlayer;
	private ImageView imv_player, imv_player_next, imv_player_prev;
	private byte[] mPreview;
	private User mUser;
	/**
	 * Reported through isPlayerShowed and cleared by hiddenPlayer. It is set once SoundCloud or
	 * 7digital playback has been requested.
	 */
	private boolean showed = false;
	/**
	 * Adapter position of the song being played or loaded, or -1 when there is none. The next,
	 * previous, completion and failure handlers all step from this value.
	 */
	private int mSong = -1;
	/**
	 * When true, the OnPreparedListener leaves a prepared player unstarted. playPause sets it, and
	 * each new SoundCloud or 7digital selection clears it.
	 */
	private boolean pause = false;
	private GetTrackPreview getTrackPreviewTask;
	private GetTrackBuyLink getTrackBuyLink;
	/**
	 * Only one task of each kind is tracked. A new request cancels an older task of the same kind
	 * while it is still running, and onDestroy cancels them all.
	 */
	private TrackDetailAsync mTaskPlaySong;
	/**
	 * Results of the latest YouTube search. The list is filled on the background thread and read
	 * in onPostExecute, and startYoutubeVideo gives it a fresh list before each search.
	 */
	private ArrayList<Video> youTubeVideos = null;
	private GetTrackFromYoutubeTask getTrackFromYoutubeTask;
	private GetSoundCloudSearchTask getSoundCloudSearchTask;
	private GetSoundCloudFileTask getSoundCloudFileTask;

	/** YouTube player fields */
	private VideoFragment videoFragment;
	private View videoBox;
	/**
	 * Length in milliseconds of the slide used to show or hide the video panel.
	 */
	private static final int ANIMATION_DURATION_MILLIS = 300;
	/**
	 * Right-side gap in landscape: the video width is the screen width minus this many dp,
	 * converted by dpToPx.
	 */
	private static final int LANDSCAPE_VIDEO_PADDING_DP = 5;
	/**
	 * Read by layout() and isFullVideoScreen. It is set from the YouTube full-screen callback and
	 * from handleFullScreen.
	 */
	private boolean isFullscreen;
	private TextView tvNoSong;
	private LinearLayout loading_video_layout;

	public void setUser(User user) {
		mUser = user;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mActivity = (FragmentActivity) activity;
	}

	/**
	 * Set by the Play All button. Only the YouTube failure path reads it to move on; the other
	 * paths ask the adapter's isPlayAll() instead.
	 */
	boolean isPlayAllSelected = false;

	/**
	 * Must be called before the view is created, because onCreateView reads both playlist and
	 * artists.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		artists = playlist.getArtists();
	}

	/**
	 * Rebuilds songs from artists and refreshes the count line. tvNoSong is assigned only in
	 * onCreateView's non-empty branch, so that branch must already have run.
	 */
	public void updatePlaylist() {
		getAllSongs();

		int numberOfSongs = songs == null ? 0 : songs.size();
		int numberOfArtists = artists == null ? 0 : artists.size();

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(numberOfSongs);
		// Only counts above one take the plural. For example, 3 songs by 1 artist gives "3 Songs,
		// 1 Artist", and an empty playlist gives "0 Song, 0 Artist".
		if (numberOfSongs > 1) {
			sBuilder.append(" Songs");
		} else {
			sBuilder.append(" Song");
		}

		sBuilder.append(", " + numberOfArtists);
		if (numberOfArtists > 1) {
			sBuilder.append(" Artists");
		} else {
			sBuilder.append(" Artist");
		}

		tvNoSong.setText(sBuilder.toString());
		if (sAdapter != null) {
			sAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the artist list is written to the saved state, under the key "artist".
		outState.putSerializable("artist", artists);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) mContext).hideShareAction();
	}

	/**
	 * Sorts by Song title with String.compareTo, so the order is case-sensitive: "Zoo" comes
	 * before "apple". Every element must be a Song with a non-null title, or the cast or the
	 * comparison throws.
	 */
	static void sortListAscending(ArrayList<?> list) {
		Collections.sort(list, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				Song song_lhs = (Song) lhs;
				Song song_rhs = (Song) rhs;
				return song_lhs.getTitle().compareTo(song_rhs.getTitle());
			}
		});
	}

	/**
	 * Uses the same title comparison with the operands swapped, which gives reverse title order.
	 */
	static void sortListDescending(ArrayList<?> list) {
		Collections.sort(list, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				Song song_lhs = (Song) lhs;
				Song song_rhs = (Song) rhs;
				return song_rhs.getTitle().compareTo(song_lhs.getTitle());
			}
		});
	}

	/**
	 * Plays the song at position pos in the YouTube panel. It records the position, scrolls to the
	 * row, slides the panel in, swaps in a fresh VideoFragment and starts a search whose result
	 * passes the video ids to that fragment.
	 */
	@SuppressLint("NewApi")
	private void startYoutubeVideo(int pos) {
		Log.d("TagYouTube", "PlaylistTracksFragment :: startYoutubeVideo :: pos:" + pos);
		mSong = pos;
		updateListViewPosition(pos);
		if (videoBox.getVisibility() != View.VISIBLE) {
			// The first time the hidden panel appears in portrait, it is moved down by its own
			// height so the animation below slides it up into view.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				videoBox.setTranslationY(videoBox.getHeight());
			}
			videoBox.setVisibility(View.VISIBLE);
			loading_video_layout.setVisibility(View.VISIBLE);

		}
		// Animates back to 0 only from a downward offset, so a panel that is already in place just
		// stays there.
		if (videoBox.getTranslationY() >= 0) {
			videoBox.animate().translationY(0).setDuration(ANIMATION_DURATION_MILLIS);
		}
		youTubeVideos = new ArrayList<Video>();

		// youtube fragment
		videoFragment = new VideoFragment(PlaylistTracksFragment.this);
		FragmentManager fragmentManager = mActivity
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.video_fragment_container,
				videoFragment, "Youtube");
		fragmentTransaction.commitAllowingStateLoss();
		// Marks the row as playing straight away; the search result later either fills the video
		// or resets this state.
		sAdapter.setSongStateInList(Song.ListStauts.PLAYING, pos);

		// Cancels a search still running for an earlier song, so that song's result cannot reach
		// the new fragment.
		if (getTrackFromYoutubeTask != null) {
			getTrackFromYoutubeTask.cancel(true);
		}
		getTrackFromYoutubeTask = new GetTrackFromYoutubeTask(sAdapter.getItem(pos).getTitle_cleaned(), sAdapter.getArtistName(pos));
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
		// the thread pool lets this search run beside other tasks. Older releases lack
		// executeOnExecutor and use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getTrackFromYoutubeTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			getTrackFromYoutubeTask.execute((Void[]) null);
		}
	}

	// Finds the track on YouTube
	private class GetTrackFromYoutubeTask extends AsyncTask<Void, Void, String> {
		/**
		 * Query text built once in the constructor. doInBackground returns it as the success
		 * marker.
		 */
		private String songTitlesToSearch;

		public GetTrackFromYoutubeTask(String songTitle, String artistName) {
			// Titles are cut to their first 20 characters. A 25-character title loses its last 5
			// characters before " - " and the artist name are appended.
			if (songTitle.length() > 20) {
				songTitle = songTitle.substring(0, 20);
			}
			// When the artist name contains "unknown" in any letter case, it is left out and the
			// query is just the title.
			if (!artistName.toLowerCase(Locale.getDefault()).contains("unknown")) {
				songTitlesToSearch = songTitle + " - " + artistName;
			} else {
				songTitlesToSearch = songTitle;
			}
			Log.i("TagYouTube", "PlaylistTracksFragment :: GetTrackFromYoutubeTask() :: songTitlesToSearch:"
							+ songTitlesToSearch);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			List<Video> videos;
			try {
				videos = new YouTube().getVideos(songTitlesToSearch);
			} catch (YouTubeException e) {
				e.printStackTrace();
				return null;
			}
			if (videos != null) {
				// Clears the list first, so it holds only this search's videos.
				youTubeVideos.clear();
				for (Video video : videos)
					youTubeVideos.add(video);
			}
			return songTitlesToSearch;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			loading_video_layout.setVisibility(View.GONE);
			if (result == null || youTubeVideos.size() == 0) {
				Toast.makeText(mContext,
						"Error While loading Song, Try Again Later..!",
						Toast.LENGTH_SHORT).show();
				sAdapter.setCurrentSongState();
				sAdapter.notifyDataSetChanged();
				stopYoutubeVideo();
				if (isPlayAllSelected) {
					// Moves to the row after the failed one only when the Play All button started
					// this run.
					sAdapter.clickItem(mSong+1);
				}
			} else {
				// Only the video ids are passed to the fragment, in search order.
				String[] videosToShow = new String[youTubeVideos.size()];
				for (int i = 0; i < videosToShow.length; i++) {
					videosToShow[i] = youTubeVideos.get(i).getId();
				}
				// Keeps the list stacked from the top unless the song is within the last three
				// rows. With 10 rows, mSong 6 passes (7 > 6), while mSong 7 switches to bottom
				// stacking with transcript scrolling so the last rows stay visible above the
				// panel.
				if (expListView.getCount() - 3 > mSong) {
					expListView.setStackFromBottom(false);
				} else {
					expListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					expListView.setStackFromBottom(true);
				}
				// videoFragment can be null here only if it was never created.
				if (videoFragment != null) {
					videoFragment.setVideoIds(videosToShow);
				}
			}
		}
	}

	/**
	 * Builds the player pop-up from three items and binds it to the spinner view. The chosen
	 * item's title is copied into spinnerTitle, and the song click handler and playPause later
	 * test that text for "Youtube", "Soundcloud" or "Download MP3", so item titles must keep those
	 * words. spinner must be assigned before this is called.
	 */
	public void CreateSpinner() {
		final ActionItem sevenDigitalItem = new ActionItem(1, "7Digital Download MP3",
				getResources().getDrawable(R.drawable.seven_d));
		final ActionItem youtubeItem = new ActionItem(2, "Youtube", getResources()
				.getDrawable(R.drawable.youtubeicon));
		final ActionItem soundCloudItem = new ActionItem(3, "Soundcloud", getResources()
				.getDrawable(R.drawable.soundcloudicon));

		final QuickAction quickAction = new QuickAction(getActivity(),
				QuickAction.VERTICAL);

		quickAction.addActionItem(sevenDigitalItem);
		quickAction.addActionItem(youtubeItem);
		quickAction.addActionItem(soundCloudItem);

		spinnerTitle = (TextView) spinner.findViewById(R.id.tv_title);

		final ImageView icon = (ImageView) spinner.findViewById(R.id.iv_icon);
		// Only the icon starts as YouTube. The title text comes from the layout, and a title
		// containing "Select Player" is routed to YouTube as well.
		icon.setImageDrawable(youtubeItem.getIcon());
		// Set listener for action item clicked

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);
				// This title change is the only state that records which player was chosen.
				spinnerTitle.setText(actionItem.getTitle());
				icon.setImageDrawable(actionItem.getIcon());
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});

		// Tapping the spinner opens the pop-up anchored to the tapped view.
		spinner.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

	}

	/**
	 * Both fields are set during onCreateView, spinner before CreateSpinner and spinnerTitle
	 * inside it. playPause and the song click handler read spinnerTitle.
	 */
	private TextView spinnerTitle;
	private View spinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// mUser is filled from the saved state only when setUser has not supplied one. The key
		// read here is "user".
		if (savedInstanceState != null && mUser == null) {
			mUser = (User) savedInstanceState.getSerializable("user");
		}

		final View v = inflater.inflate(R.layout.activity_musician, container,
				false);

		loading_video_layout = (LinearLayout) v
				.findViewById(R.id.loading_video_layout);
		videoBox = v.findViewById(R.id.video_box);
		// The video panel starts hidden. startYoutubeVideo shows it and stopYoutubeVideo hides it
		// again.
		videoBox.setVisibility(View.GONE);
		spinner = v.findViewById(R.id.spinner1);

		CreateSpinner();

		// The list, buttons and listeners are built only when an activity is attached and the
		// playlist has at least one artist. Otherwise the bare view is returned and sAdapter stays
		// null.
		if (mContext != null) {
			imageLoader = ImageLoader.getInstance();
			// Loading, empty-URI and failed images all show the same placeholder. Images are
			// cached in memory and on disk and decoded as RGB_565.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_no_image)
					.showImageForEmptyUri(R.drawable.img_no_image)
					.showImageOnFail(R.drawable.img_no_image)
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			expListView = (ListView) v.findViewById(R.id.list_song_of_musician);

			mBtnPlayAll = v.findViewById(R.id.btn_playall);
			mBtnPlayAll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Does nothing until the adapter exists and has at least one row.
					if (sAdapter != null) {
						sAdapter.setPlayAll(true);
						if (sAdapter.getCount() > 0) {
							isPlayAllSelected = true;
							// mSong is set to -1 so that mSong + 1 clicks the first row, position
							// 0.
							mSong = -1;
							sAdapter.clickItem(mSong+1);
						}
					}
				}
			});
			if ((artists != null) && (artists.size() >= 1)) {
				PlaylistArtist plArtist = artists.get(0);
				// The first artist drives the avatar, the like button and the adapter's artist
				// argument.
				final Artist firstArtist = Statics.getArtistFromPlaylistArtist(plArtist);
				// songs must be filled before the adapter is created, because the adapter is
				// handed this list.
				getAllSongs();
				sAdapter = new SongAdapter(getActivity(), songs, mUser,
						playlist.getPlaylistName(), firstArtist, expListView,
						true, artists);
				expListView.setAdapter(sAdapter);

				final ImageView imv_like = (ImageView) v
						.findViewById(R.id.imv_like);

				final ImageView imv_av = (ImageView) v
						.findViewById(R.id.imv_musician_av);
				TextView tvArtistName = (TextView) v
						.findViewById(R.id.tv_name_musician);

				tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);
				TextView tvGlobalNoSong = (TextView) v
						.findViewById(R.id.tvGlobalNoSong);

				ImageView playlistImage = (ImageView) v
						.findViewById(R.id.playlistImage);
				playlistImage.setVisibility(View.GONE);

				Typeface tf = Typeface.createFromAsset(getActivity()
						.getAssets(), "open_sans_regular.ttf");

				tvArtistName.setTypeface(tf);
				tvArtistName.setText(playlist.getPlaylistName());

				tvNoSong.setTypeface(tf);
				tvNoSong.setVisibility(View.VISIBLE);

				int numberOfSongs = songs == null ? 0 : songs.size();
				int numberOfArtists = artists == null ? 0 : artists.size();

				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append(numberOfSongs);
				if (numberOfSongs > 1) {
					sBuilder.append(" Songs");
				} else {
					sBuilder.append(" Song");
				}

				sBuilder.append(", " + numberOfArtists);
				if (numberOfArtists > 1) {
					sBuilder.append(" Artists");
				} else {
					sBuilder.append(" Artist");
				}

				tvNoSong.setText(sBuilder.toString());
				tvGlobalNoSong.setVisibility(View.GONE);

				// The avatar is chosen in this order: the playlist's own avatar; then the first
				// artist's avatar, when it is non-blank and its text has no "unknow_avatar"; then,
				// for a blank avatar, a lookup whose result is stored on the artist and displayed.
				if ((playlist.getArtistAvatar() != null)
						&& (playlist.getArtistAvatar().length() > 0)) {
					loadAvatar(imv_av, playlist.getArtistAvatar().trim());
				} else if (firstArtist.getAvatar().trim().length() > 0) {
					if (!firstArtist
							.getAvatar()
							.toLowerCase(Locale.getDefault())
							.contains("unknow_avatar")) {
						loadAvatar(imv_av, firstArtist.getAvatar().trim());
					}

				} else {
					new GetArtistAvatarTask(mContext) {
						@Override
						public void onSuccess(String result) {
							firstArtist.setAvatar(result);
							loadAvatar(imv_av, result);
						}
					}.execute(
							String.valueOf(firstArtist.getID()),
							firstArtist.getName());
				}

				// The image shows the action a tap would take: dislike when the artist is already
				// liked.
				if (firstArtist.isLiked()) {
					imv_like.setImageResource(R.drawable.btn_dislike);
				} else {
					imv_like.setImageResource(R.drawable.btn_like);
				}

				imv_like.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps do nothing without a network or a signed-in user. Otherwise the
						// local state and icon flip first, and the change is sent with 1 for like
						// or 0 for unlike.
						if (Statics.isNetworkConnected(mContext)
								&& Statics.getCurrentUser() != null) {
							if (firstArtist.isLiked()) {
								firstArtist.setLiked(false);
								imv_like.setImageResource(R.drawable.btn_like);
								new LikeArtist()
										.execute(
												Statics.getCurrentUser()
														.getID(),
												firstArtist.getUserArtistId(),
												0);
							} else {
								firstArtist.setLiked(true);
								imv_like.setImageResource(R.drawable.btn_dislike);
								new LikeArtist()
										.execute(
												Statics.getCurrentUser()
														.getID(),
												firstArtist.getUserArtistId(),
												1);

							}
						}
					}
				});

				// The tag holds a Boolean for whether local playback is running. It starts false
				// and is set true when SoundCloud or 7digital playback is chosen.
				imv_player = (ImageView) v.findViewById(R.id.imv_stop);
				imv_player.setTag(Boolean.valueOf(false));
				imv_player.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// playPause marks playback as paused whatever its argument, so this button
						// stops local audio, resets the rows and closes a visible YouTube panel.
						boolean isPlaying = (Boolean) imv_player.getTag();
						playPause(!isPlaying);
						sAdapter.resetSongStatus();
						if (videoBox.getVisibility() == View.VISIBLE) {
							stopYoutubeVideo();
						}
					}
				});

				sAdapter.setOnClickSong(new SongAdapter.OnClickSong() {

					@Override
					public void onClick(Song song, int position,
							boolean isHearing) {
						// A player that is still playing is stopped and freed before any new
						// source starts. A paused one is freed later by initMedia.
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}

						// The player is chosen by substring tests on the pop-up title, not by the
						// action id.
						String playerName = spinnerTitle.getText().toString();
						if (playerName.contains("Youtube")
								|| playerName.contains("Select Player")) {
							// show YouTube video
							startYoutubeVideo(position);
						} else if (playerName.contains("Soundcloud")) {
							sAdapter.dismissLoading(true);
							mSong = position;
							// Both local sources record the position, clear pause so the prepared
							// player starts, and set the play tag to true before loading.
							pause = false;
							imv_player.setTag(Boolean.valueOf(true));
							loadSoundCloud(song);
							sAdapter.setSelectedSongPosition(position);
							showed = true;

						} else if (playerName.contains("Download MP3")) {
							// play the 7digital preview
							sAdapter.dismissLoading(true);
							mSong = position;
							pause = false;
							imv_player.setTag(Boolean.valueOf(true));
							loadSong(song);
							sAdapter.setSelectedSongPosition(position);
							showed = true;
						}
					}
				});

				sAdapter.setOnClickBuySong(new SongAdapter.OnBuySong() {

					@Override
					public void onBuyClick(Song song, int position) {
						// Closes the video panel before the purchase flow starts.
						stopYoutubeVideo();
						buySong(song);
					}
				});

				imv_player_next = (ImageView) v
						.findViewById(R.id.imv_player_next);
				imv_player_next.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Next works only from a valid current song that is not the last. With 5
						// songs and mSong 4, nothing happens.
						if ((mSong >= 0)
								&& (mSong < (songs.size() - 1))) {
							sAdapter.setSongStateInList(Song.ListStauts.NORMAL, mSong);
							sAdapter.clickItem(mSong + 1);
						}
					}
				});

				imv_player_prev = (ImageView) v
						.findViewById(R.id.imv_player_prev);
				imv_player_prev.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Previous works only when a song after the first is current, so mSong -1
						// or 0 does nothing.
						if (mSong > 0) {
							sAdapter.setSongStateInList(Song.ListStauts.NORMAL, mSong);
							sAdapter.clickItem(mSong - 1);
						}
					}
				});
			}
		}

		return v;
	}

	/**
	 * Scrolls position to the top edge of the list unless its row already sits there, or sits
	 * lower only because the list cannot scroll further down. A one-shot listener then snaps to
	 * the exact row once scrolling stops.
	 */
	public void smoothScrollToPositionFromTop(final AbsListView view,
			final int position) {
		View child = getChildAtPosition(view, position);
		if (null == child
				|| !(0 == child.getTop() || (child.getTop() > 0 && !ViewCompat.canScrollVertically(view, 1)))) {
			view.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// The listener removes itself at the first idle state and posts
						// setSelection, so the list lands exactly on position even if the smooth
						// scroll stopped short.
						view.setOnScrollListener(null);

						new Handler().post(new Runnable() {
							@Override
							public void run() {
								view.setSelection(position);
							}
						});
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			// Perform scrolling to position
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					view.smoothScrollToPositionFromTop(position, 0);
				}
			});
		}
	}

	/**
	 * Maps an adapter position to a visible child. With first visible position 5, position 7 gives
	 * child index 2, and positions off screen give null.
	 */
	public static View getChildAtPosition(final AdapterView view, final int position) {
		final int index = position - view.getFirstVisiblePosition();
		if ((index >= 0) && (index < view.getChildCount())) {
			return view.getChildAt(index);
		} else {
			return null;
		}
	}

	public void updateListViewPosition(final int position) {
		// Posted so the selection is applied after any pending layout of the list.
		expListView.post(new Runnable() {
			
			@Override
			public void run() {
				expListView.setSelection(position);
					if(expListView.getChildAt(position) != null)
						expListView.requestChildRectangleOnScreen(expListView.getChildAt(position), new Rect(0, 0,
								expListView.getChildAt(position).getRight(), expListView.getChildAt(position).getHeight()), false);
			}
		});
	}

	public boolean isFullVideoScreen() {
		return isFullscreen;
	}

	/**
	 * Reorders the shared songs list in place. The adapter shows the same list, so
	 * notifyDataSetChanged is enough to redraw it.
	 */
	public void sortAscending() {
		sortListAscending(songs);
		sAdapter.notifyDataSetChanged();
	}

	/**
	 * Always ends with a fresh MediaPlayer carrying this fragment's listeners, releasing any
	 * previous player first. Both local play paths call it before setting a data source.
	 */
	private void initMedia() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				// When a track ends, playback is marked paused. In play-all mode the next row is
				// clicked, or at the last row the Play All button is shown again; otherwise only
				// the current row is reset.
				playPause(false);
				if (sAdapter.isPlayAll()) {
					if (mSong < (sAdapter.getCount() - 1)) {
						sAdapter.setSongStateInList(Song.ListStauts.NORMAL, mSong);
						sAdapter.clickItem(mSong + 1);
					} else {
						mBtnPlayAll.setVisibility(View.VISIBLE);

					}
				} else {
					sAdapter.setCurrentSongState();
				}
			}
		});
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				// A paused fragment keeps the prepared player idle; the loading indicator is
				// dismissed either way.
				if (!pause) {
					mMediaPlayer.start();
				}

				if (sAdapter != null) {
					sAdapter.dismissLoading(true);
				}
			}
		});
	}

	private void playPause(boolean isPlaying) {
		// With YouTube chosen, nothing changes, since local playback is not in use.
		String playerName = spinnerTitle.getText().toString();
		if(playerName.contains("Youtube")){
			return;
		}
		// Whatever isPlaying holds, the tag becomes false and pause becomes true, and a running
		// player is paused rather than released.
		imv_player.setTag(Boolean.valueOf(false));
		pause = true;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}

	}

	/**
	 * Returns true only when the file exists and the player was prepared and started. A null or
	 * missing file returns false, and any exception is printed and also returns false, so callers
	 * can fall back to a download.
	 */
	private boolean playSoundCloudFile(File soundCloudFile) {
		Log.d("TagSoundCloud", "PlaylistTracksFragment :: playSoundCloudFile()");
		boolean isOK = false;
		if (soundCloudFile != null) {
			try {
				if (soundCloudFile.exists()) {
					initMedia();
					FileInputStream fis = new FileInputStream(soundCloudFile);
					// The descriptor may be closed once setDataSource returns, so the stream is
					// closed before preparing.
					mMediaPlayer.setDataSource(fis.getFD());
					fis.close();
					// prepare() blocks until the player is ready, so start() follows directly on
					// the calling thread.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					isOK = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return isOK;
	}

	/**
	 * Plays a song from SoundCloud in stages: a cached file for a known id first, then, when
	 * online, a search for a missing id or a download for a known id, each followed by another
	 * file check. Every dead end runs the same failure steps.
	 */
	private void loadSoundCloud(final Song song) {
		Log.i("TagSoundCloud", "PlaylistTracksFragment :: loadSoundCloud :: song:" + song.getTitle() + " soundCloudTrackId:" + song.getSoundCloudTrackId());
		
		// A file already on disk for a stored id plays even without a network.
		if (song.getSoundCloudTrackId() != null && !song.getSoundCloudTrackId().trim().isEmpty()) {
			String filePath = UtilTask.getSoundCloudFilePath(mContext, song.getSoundCloudTrackId());
			File file = new File(filePath);
			if (playSoundCloudFile(file)) {
				Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
				song.setListStatus(Song.ListStauts.PLAYING);
				sAdapter.notifyDataSetChanged();
				return;
			}
		}
		
		/** If no internet connection */
		if (!Statics.isNetworkConnected(mContext)) {
			// With no network and no usable file, the row and play state are reset and the Play
			// All button is shown again.
			mBtnPlayAll.setVisibility(View.VISIBLE);
			sAdapter.dismissLoading(false);
			sAdapter.setCurrentSongState();
			Toast.makeText(mContext, "Network unavailable!", Toast.LENGTH_SHORT).show();
			pause = false;
			imv_player.setTag(Boolean.valueOf(false));
			
		} else if (song.getSoundCloudTrackId() == null || song.getSoundCloudTrackId().trim().isEmpty() || song.getSoundCloudTrackId().equals("null")) {
			// No Soundcloud track id
			if (getSoundCloudSearchTask != null && getSoundCloudSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
				getSoundCloudSearchTask.cancel(true);
			}
			// A blank id, or the text "null", means the song has no SoundCloud id yet, so it is
			// searched for by title and artist first.
			getSoundCloudSearchTask = new GetSoundCloudSearchTask(mContext, song.getTitle(), song.getArtistName(), false) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result != null && !result.trim().isEmpty()) {
						// The found id is stored on the song, so later calls can use the cached
						// file or the download branch directly.
						song.setSoundCloudTrackId(result);
						String filePath = UtilTask.getSoundCloudFilePath(mContext, song.getSoundCloudTrackId());
						File file = new File(filePath);
						if (playSoundCloudFile(file)) {
							Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
							song.setListStatus(Song.ListStauts.PLAYING);
							sAdapter.notifyDataSetChanged();

						} else {
							if (getSoundCloudFileTask != null && getSoundCloudFileTask.getStatus() != AsyncTask.Status.FINISHED) {
								getSoundCloudFileTask.cancel(true);
							}
							// No file exists for the new id, so it is downloaded. The returned
							// path is played, and a null path or a failed play falls through to
							// the failure steps.
							getSoundCloudFileTask = new GetSoundCloudFileTask(mContext, song.getSoundCloudTrackId(), true) {
								@Override
								protected void onPostExecute(String filePath) {
									super.onPostExecute(filePath);
									if (filePath != null) {
										File file = new File(filePath);
										if (playSoundCloudFile(file)) {
											Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
											song.setListStatus(Song.ListStauts.PLAYING);
											sAdapter.notifyDataSetChanged();
											return;
										}
									}
									
									// Failure steps: dismiss the loading indicator, clear pause
									// and the play tag, reset the row and show a toast. In
									// play-all mode the next row is clicked, or at the end the
									// Play All button is shown.
									sAdapter.dismissLoading(false);
									pause = false;
									imv_player.setTag(Boolean.valueOf(false));
									sAdapter.setCurrentSongState();
									Toast.makeText(mContext, "Track not found!",
											Toast.LENGTH_SHORT).show();

									if (sAdapter.isPlayAll()) {
										if (mSong < (sAdapter.getCount() - 1)) {
											sAdapter.clickItem(mSong + 1);
										} else {
											mBtnPlayAll.setVisibility(View.VISIBLE);

										}
									}
								}
							};
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								getSoundCloudFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								getSoundCloudFileTask.execute((Void[]) null);
							}
						}
						
					} else {
						sAdapter.dismissLoading(false);
						pause = false;
						imv_player.setTag(Boolean.valueOf(false));
						sAdapter.setCurrentSongState();
						Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();

						if (sAdapter.isPlayAll()) {
							if (mSong < (sAdapter.getCount() - 1)) {
								sAdapter.clickItem(mSong + 1);
							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getSoundCloudSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				getSoundCloudSearchTask.execute((Void[]) null);
			}
			
		} else {
			/** SoundCloud track id present */
			try { 
				// With an id already stored, the cached file is tried again before any download
				// starts.
				String filePath = UtilTask.getSoundCloudFilePath(mContext, song.getSoundCloudTrackId());
				File file = new File(filePath);
				if (playSoundCloudFile(file)) {
					Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
					song.setListStatus(Song.ListStauts.PLAYING);
					sAdapter.notifyDataSetChanged();
				} else {
					if (getSoundCloudFileTask != null && getSoundCloudFileTask.getStatus() != AsyncTask.Status.FINISHED) {
						getSoundCloudFileTask.cancel(true);
					}
					// Same download-then-play flow as in the search branch, with the same failure
					// steps.
					getSoundCloudFileTask = new GetSoundCloudFileTask(mContext, song.getSoundCloudTrackId(), true) {
						@Override
						protected void onPostExecute(String filePath) {
							super.onPostExecute(filePath);
							if (filePath != null) {
								File file = new File(filePath);
								if (playSoundCloudFile(file)) {
									Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
									song.setListStatus(Song.ListStauts.PLAYING);
									sAdapter.notifyDataSetChanged();
									return;
								}
							}
							
							sAdapter.dismissLoading(false);
							pause = false;
							imv_player.setTag(Boolean.valueOf(false));
							sAdapter.setCurrentSongState();
							Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();
							if (sAdapter.isPlayAll()) {
								if (mSong < (sAdapter.getCount() - 1)) {
									sAdapter.clickItem(mSong + 1);
								} else {
									mBtnPlayAll.setVisibility(View.VISIBLE);
								}
							}
						}
					};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getSoundCloudFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						getSoundCloudFileTask.execute((Void[]) null);
					}
				}
				
			} catch (Exception e) {
				// Any exception in this branch is printed and reported, and play-all moves on to
				// the next row.
				e.printStackTrace();
				Toast.makeText(mContext, "Cannot play!", Toast.LENGTH_SHORT).show();
				if (sAdapter.isPlayAll()) {
					if (mSong < (sAdapter.getCount() - 1)) {
						sAdapter.clickItem(mSong + 1);
					} else {
						mBtnPlayAll.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Plays a 30-second-style 7digital preview: a stored track id for the user's region goes
	 * straight to TrackDetailAsync, and otherwise the track is looked up by title and artist and
	 * the id and buy link are saved before fetching.
	 */
	private void loadSong(final Song song) {
		if (!Statics.isNetworkConnected(mContext)) {
			mBtnPlayAll.setVisibility(View.VISIBLE);
			sAdapter.dismissLoading(false);
			sAdapter.setCurrentSongState();
			Toast.makeText(mContext, "Network unavailable!", Toast.LENGTH_SHORT).show();
			pause = false;
			imv_player.setTag(Boolean.valueOf(false));
			
		} else {
			// Only the US keeps its own code; every other country uses "gb". A Canadian locale,
			// "ca", becomes "gb".
			String country = getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
			if(!country.equals("us")) country = "gb";
			final String country_tmp = country;
			
			// An id counts as usable only when it is non-null, non-empty and not the text "null".
			if (song.get7DigigtalTrackId(country) != null
					&& !song.get7DigigtalTrackId(country).isEmpty()
					&& !song.get7DigigtalTrackId(country).equals("null")) {
				if (song.get7DigigtalTrackId(country).length() > 0) {
					try {
						song.set7DigigtalTrackId(song.get7DigigtalTrackId(country),country_tmp);
						if (mTaskPlaySong != null
								&& mTaskPlaySong.getStatus() != AsyncTask.Status.FINISHED) {
							mTaskPlaySong.cancel(true);
						}
						// The preview fetch takes the id for the same region that was checked
						// above.
						mTaskPlaySong = new TrackDetailAsync(song, song.get7DigigtalTrackId(country));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mTaskPlaySong.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									(Void[]) null);
						} else {
							mTaskPlaySong.execute((Void[]) null);
						}

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "Can't not play!",
								Toast.LENGTH_SHORT).show();
						if (sAdapter.isPlayAll()) {
							if (mSong < (sAdapter.getCount() - 1)) {
								sAdapter.clickItem(mSong + 1);
							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);

							}
						}
					} catch (IllegalStateException e) {
						Toast.makeText(mContext,
								"Can't not play!", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
						if (sAdapter.isPlayAll()) {
							if (mSong < (sAdapter.getCount() - 1)) {
								sAdapter.clickItem(mSong + 1);
							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);

							}
						}
					}

				} else {
					sAdapter.dismissLoading(false);
					sAdapter.setCurrentSongState();
					pause = false;
					imv_player.setTag(Boolean.valueOf(false));
					Toast.makeText(mContext,
							"Track not found!", Toast.LENGTH_SHORT).show();
					if (sAdapter.isPlayAll()) {
						if (mSong < (sAdapter.getCount() - 1)) {
							sAdapter.clickItem(mSong + 1);
						} else {
							mBtnPlayAll.setVisibility(View.VISIBLE);
						}
					}
				}
			} else {
				if (getTrackPreviewTask != null
						&& getTrackPreviewTask.getStatus() != AsyncTask.Status.FINISHED) {
					getTrackPreviewTask.cancel(true);
				}
				// The artist name used in the search is looked up from artists by the song's
				// artist id.
				final PlaylistArtist plArtist = Statics.getArtistById(
						artists, song.getArtistId());
				getTrackPreviewTask = new GetTrackPreview(mContext, song.getTitle(), plArtist.getName(), false) {
					@Override
					public void onSucess(Pair<String, String> trackDetail) {

						try {
							// The found id and buy link are stored for this region before the
							// preview is fetched.
							song.set7DigigtalTrackId(trackDetail.first,country_tmp);
							song.setBuyLink(trackDetail.second, country_tmp);

							if (mTaskPlaySong != null
									&& mTaskPlaySong.getStatus() != AsyncTask.Status.FINISHED) {
								mTaskPlaySong.cancel(true);
							}
							mTaskPlaySong = new TrackDetailAsync(song, song.get7DigigtalTrackId(country_tmp));
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								mTaskPlaySong.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										(Void[]) null);
							} else {
								mTaskPlaySong
										.execute((Void[]) null);
							}
							song.set7DigigtalTrackId(trackDetail.first,country_tmp);
							song.setBuyLink(trackDetail.second,country_tmp);
							// mUser must be set at this point, and the cast requires the song to
							// be a PlaylistArSong.
							song.setUserId(mUser.getID());
							new Save7digitalIdTask(mContext, (PlaylistArSong) song, true)
									.execute();
							// Sends the song id, 7digital id, buy link and region code.
							new SubmitSongBuyLink()
									.execute(
											String.valueOf(song.getID()),
											trackDetail.first,
											trackDetail.second,
											country_tmp);

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							Toast.makeText(mContext,
									"Can't not play!", Toast.LENGTH_SHORT)
									.show();
							if (sAdapter.isPlayAll()) {
								if (mSong < (sAdapter.getCount() - 1)) {
									sAdapter.clickItem(mSong + 1);
								} else {
									mBtnPlayAll.setVisibility(View.VISIBLE);

								}
							}
						} catch (IllegalStateException e) {
							Toast.makeText(mContext,
									"Can't not play!", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
							if (sAdapter.isPlayAll()) {
								if (mSong < (sAdapter.getCount() - 1)) {
									sAdapter.clickItem(mSong + 1);
								} else {
									mBtnPlayAll.setVisibility(View.VISIBLE);

								}
							}
						}
					}

					@Override
					public void onError(String error) {
						Toast.makeText(mContext, error,
								Toast.LENGTH_SHORT).show();
						playPause(false);
						Toast.makeText(mContext, error,
								Toast.LENGTH_SHORT).show();
						sAdapter.setCurrentSongState();
						sAdapter.dismissLoading(false);
						imv_player.setTag(Boolean.valueOf(false));
						if (sAdapter.isPlayAll()) {
							if (mSong < (sAdapter.getCount() - 1)) {
								sAdapter.clickItem(mSong + 1);

							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);

							}
						}
					}
				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getTrackPreviewTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					getTrackPreviewTask.execute((Void[]) null);
				}
			}
		}

	}

	/**
	 * Opens the 7digital purchase page for a song. It looks up the track id when none is stored,
	 * fetches a buy link when none is known, and otherwise shows the link in a
	 * DigitalTrackFragment placed in frame_content.
	 */
	public void buySong(final Song song) {
		if (!Statics.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, "Cannot connect to network!",
					Toast.LENGTH_SHORT).show();
			sAdapter.setCurrentSongState();
			sAdapter.dismissLoading(false);
		} else {

			String country = getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
			if(!country.equals("us")) country = "gb";
			final String country_tmp = country;
			
			// Only a null id triggers the search; an empty id goes on to the buy-link checks
			// below.
			if (song.get7DigigtalTrackId(country) == null) {
				if (getTrackPreviewTask != null
						&& getTrackPreviewTask.getStatus() != AsyncTask.Status.FINISHED) {
					getTrackPreviewTask.cancel(true);
				}
				final PlaylistArtist plArtist = Statics.getArtistById(artists,	song.getArtistId());

				getTrackPreviewTask = new GetTrackPreview(mContext,song.getTitle(), plArtist.getName(), false) {
					@Override
					public void onSucess(Pair<String, String> trackDetail) {
						sAdapter.setCurrentSongState();
						sAdapter.dismissLoading(false);
						song.set7DigigtalTrackId(trackDetail.first,country_tmp);
						song.setBuyLink(trackDetail.second,country_tmp);
						// The lookup gave an id but no link, so the link is fetched separately by
						// GetTrackBuyLink.
						if (trackDetail.second == null || trackDetail.second.length() == 0) {
							if (getTrackBuyLink != null) {
								getTrackBuyLink.cancel(true);
							}
							getTrackBuyLink = new GetTrackBuyLink(mContext, song);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								getTrackBuyLink.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,(Void[]) null);
							} else {
								getTrackBuyLink.execute((Void[]) null);
							}

						} else {
							((MainActivity) mContext).hideSpinnerForSort();
							// Replaces the main content with the purchase page. The transaction
							// goes on the back stack, so Back returns to this list.
							DigitalTrackFragment detailFragment = new DigitalTrackFragment();
							detailFragment.setUrl(trackDetail.second);
							FragmentTransaction fragmentTransaction = getFragmentActivity()
									.getSupportFragmentManager()
									.beginTransaction();
							fragmentTransaction.replace(R.id.frame_content,
									detailFragment);
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();

							new SubmitSongBuyLink()
									.execute(
											String.valueOf(song.getID()),
											trackDetail.first,
											trackDetail.second,
											country_tmp);
						}
					}

					@Override
					public void onError(String error) {
						// Storing an empty id rather than null means a later buySong call skips
						// this search and goes straight to the buy-link lookup.
						song.set7DigigtalTrackId("",country_tmp);
						sAdapter.setCurrentSongState();
						sAdapter.dismissLoading(false);
						Toast.makeText(mContext, "Track not found!",
								Toast.LENGTH_SHORT).show();
					}
				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getTrackPreviewTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					getTrackPreviewTask.execute((Void[]) null);
				}
			} else {
				// A stored id without a link for this region needs a separate link fetch; a stored
				// link opens the purchase page at once.
				if (song.getBuyLink(country) == null
						|| song.getBuyLink(country).length() == 0) {
					if (getTrackBuyLink != null) {
						getTrackBuyLink.cancel(true);
					}
					getTrackBuyLink = new GetTrackBuyLink(mContext, song);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getTrackBuyLink.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						getTrackBuyLink.execute((Void[]) null);
					}
				} else {
					sAdapter.setCurrentSongState();
					sAdapter.dismissLoading(false);
					((MainActivity) mContext).hideSpinnerForSort();
					DigitalTrackFragment detailFragment = new DigitalTrackFragment();

					detailFragment.setUrl(song.getBuyLink(country));
					FragmentTransaction fragmentTransaction = getFragmentActivity()
							.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(
							R.id.frame_content, detailFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			}
		}

	}

	/**
	 * Prefers the live activity and falls back to the one kept from onAttach. Returns null only if
	 * neither is set.
	 */
	public FragmentActivity getFragmentActivity() {
		if (getActivity() != null) {
			return getActivity();
		} else if (mActivity != null) {
			return mActivity;
		}
		return null;
	}

	/**
	 * Returns the flag set when SoundCloud or 7digital playback was requested.
	 */
	public boolean isPlayerShowed() {
		return showed;
	}

	/**
	 * Only clears the flag; playback itself is not touched.
	 */
	public void hiddenPlayer() {
		showed = false;
	}

	/**
	 * Displays url in imv_av through the shared loader and the placeholder options. The bitmap is
	 * also set directly on completion, and the other callbacks do nothing.
	 */
	private void loadAvatar(final ImageView imv_av, String url) {
		imageLoader.displayImage(url, imv_av, options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imv_av.setImageBitmap(loadedImage);

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

	/**
	 * Binds the like-artist task to this fragment's activity. Callers pass the user id, the
	 * user-artist id and 1 or 0.
	 */
	private class LikeArtist extends ArtistFragment.LikeArtist {

		private LikeArtist() {
			super(mContext);
		}
	}

	@Override
	public void onDestroy() {
		// Every tracked task is cancelled, so no callback runs against this fragment after it is
		// destroyed.
		if (getTrackPreviewTask != null) {
			getTrackPreviewTask.cancel(true);
		}
		if (mTaskPlaySong != null) {
			mTaskPlaySong.cancel(true);
		}
		if (getTrackBuyLink != null) {
			getTrackBuyLink.cancel(true);
		}
		if (getTrackFromYoutubeTask != null) {
			getTrackFromYoutubeTask.cancel(true);
		}
		if (getSoundCloudSearchTask != null) {
			getSoundCloudSearchTask.cancel(true);
		}
		if (getSoundCloudFileTask != null) {
			getSoundCloudFileTask.cancel(true);
		}
		// mSong goes back to -1 and the adapter rows are reset, so a reused adapter shows no song
		// as active.
		mSong = -1;
		if (sAdapter != null) {
			sAdapter.resetSongStatus();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Detaches the root view from its parent before teardown, then stops and frees the player.
		// mMediaPlayer is nulled in every case so later checks see no player.
		if(getView()!= null) ((ViewGroup) getView().getParent()).removeView(getView());
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		super.onDestroyView();
	}

	@Override
	public void onShare() {
	}

	/**
	 * Refills songs from artists in artist order. The first song of each artist carries the artist
	 * name as header text and the artist avatar; later songs get an empty header, and every song
	 * gets the artist name.
	 */
	private void getAllSongs() {
		if (songs == null)
			songs = new ArrayList<Song>();
		if (artists != null) {
			songs.clear();
			for (int i = 0; i < artists.size(); i++) {
				PlaylistArtist artist = artists.get(i);

				// An artist with no songs is removed and the index steps back. With [A (no songs),
				// B], A is removed at i = 0, i becomes -1, and the loop's increment brings it to
				// 0, where B now sits.
				if (artist.getSongs() != null && artist.getSongs().size() >= 1) {
					Artist nArtist = Statics.getArtistFromPlaylistArtist(artist);
					ArrayList<Song> artistSongs = nArtist.getSongs();
					for (int j = 0; j < artistSongs.size(); j++) {
						Song artistSong = artistSongs.get(j);
						if(j == 0) {
							artistSong.setHeaderText(nArtist.getName());
							artistSong.setArtistAvatar(nArtist.getAvatar());
						} else artistSong.setHeaderText("");
						
						artistSong.setArtistName(nArtist.getName());
						songs.add(artistSong);
					}
				} else {
					// artists without songs are dropped from the playlist
					artists.remove(i--);
				}
			}
		}
	}

	/**
	 * Fetches a 7digital preview as bytes for one song and plays it. The row shows LOADING while
	 * the fetch runs, then PLAYING on success or NORMAL on failure or cancellation.
	 */
	private class TrackDetailAsync extends AsyncTask<Void, Void, TrackDetails> {
		private Song currentSong;
		private String trackId;

		private TrackDetailAsync(Song song, String trackId) {
			currentSong = song;
			this.trackId = trackId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the fetch, so the loading state shows at once.
			currentSong.setListStatus(Song.ListStauts.LOADING);
			sAdapter.notifyDataSetChanged();
		}

		@Override
		protected TrackDetails doInBackground(Void... params) {
			// Network fetch on the worker thread; a null or empty result counts as not found.
			byte[] preview = UtilTask.get7digitalPreview(trackId);
			return new TrackDetails(preview);
		}

		@Override
		protected void onPostExecute(TrackDetails track) {
			super.onPostExecute(track);
			// Results are ignored once the fragment is no longer added, so no UI is touched after
			// it leaves.
			if (PlaylistTracksFragment.this.isAdded()) {
				mPreview = track.getPreview();
				if (mPreview != null && mPreview.length > 0) {
					playMp3(mPreview);
					currentSong.setListStatus(Song.ListStauts.PLAYING);
					sAdapter.notifyDataSetChanged();
				} else {
					sAdapter.dismissLoading(false);
					pause = false;
					imv_player.setTag(Boolean.valueOf(false));
					currentSong.setListStatus(Song.ListStauts.NORMAL);
					sAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, "Track not found!",
							Toast.LENGTH_SHORT).show();

					if (sAdapter.isPlayAll()) {
						if (mSong < (sAdapter.getCount() - 1)) {
							sAdapter.clickItem(mSong + 1);
						} else {
							mBtnPlayAll.setVisibility(View.VISIBLE);

						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled fetch puts the row back to NORMAL.
			currentSong.setListStatus(Song.ListStauts.NORMAL);
			sAdapter.notifyDataSetChanged();
		}
	}

	public static interface TrackDetailListener {
		String getTrackId();
	}

	/**
	 * Holds the preview bytes returned from the background fetch to onPostExecute.
	 */
	public static class TrackDetails {
		private byte[] mPreview = null;

		public TrackDetails(byte[] preview) {
			mPreview = preview;
		}

		public byte[] getPreview() {
			return mPreview;
		}
	}

	public void handleFullScreen(boolean fullScreen) {
		videoFragment.setPlayerFullScreen(false);
		// isFullscreen is stored before layout() runs, since layout() reads it.
		isFullscreen = fullScreen;
		layout();
	}

	@SuppressLint("NewApi")
	public boolean stopYoutubeVideo() {
		// Closes the video panel when it is visible and returns true; returns false when it was
		// already hidden. The list is reset to top stacking and the video is paused before the
		// slide-out.
		if (videoBox.getVisibility() == View.VISIBLE) {
			sAdapter.setCurrentSongState();
			sAdapter.notifyDataSetChanged();
			expListView.clearChoices();
			expListView.requestLayout();
			expListView.setStackFromBottom(false);
			videoFragment.pause();

			// slide the video box out, then hide it
			videoBox.animate()
					.translationYBy(videoBox.getHeight())
					.setDuration(ANIMATION_DURATION_MILLIS)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							videoBox.setVisibility(View.GONE);
						}
					});
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
		// Called by the YouTube player when it enters or leaves full screen. The new state is
		// stored and the views are rearranged.
		this.isFullscreen = isFullscreen;
		layout();
	}

	@SuppressLint("NewApi")
	private void layout() {
		// Chooses one of three arrangements. Full screen hides the list and fills the screen with
		// the video. Portrait sets the list and the panel to height 0 with the panel at the
		// bottom. Landscape gives the list half the screen height and puts a half-height video
		// panel on the right.
		boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		expListView.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
		if (isFullscreen) {
			videoBox.setTranslationY(0); // Translate to (0,0)
			setLayoutSize(videoFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.LEFT);
		} else if (isPortrait) {
			setLayoutSize(expListView, ViewGroup.LayoutParams.MATCH_PARENT, 0);
			setLayoutSize(videoFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, 0,
					Gravity.BOTTOM | Gravity.LEFT);
		} else {
			videoBox.setTranslationY(0); // Translate to (0,0)
			// Screen size from the configuration in dp, converted to px. At density 2.0, a width
			// of 640 dp becomes 1281 px, and the 5 dp padding leaves a video width of 1281 - 11 =
			// 1270.
			int screenWidth = dpToPx(this.getResources().getConfiguration().screenWidthDp);
			int screenHeight = dpToPx(this.getResources().getConfiguration().screenHeightDp);
			setLayoutSize(expListView, screenWidth, screenHeight / 2);
			int videoWidth = screenWidth
					- dpToPx(LANDSCAPE_VIDEO_PADDING_DP);
			setLayoutSize(videoFragment.getView(), videoWidth,
					screenHeight / 2);
			setLayoutSizeAndGravity(videoBox, videoWidth, screenHeight / 2,
					Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}
	}

	/**
	 * Scales by display density and adds 1 before truncating. At density 2.0, 5 dp gives (int)
	 * 11.0 = 11 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density + 1.0f);
		return px;
	}

	/**
	 * Changes the existing layout params in place and sets them again, so the view is laid out
	 * with the new size.
	 */
	private static void setLayoutSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * The view's parent must be a LinearLayout, because the cast to LinearLayout.LayoutParams
	 * throws otherwise.
	 */
	private static void setLayoutSizeAndGravity(View view, int width,
			int height, int gravity) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		params.width = width;
		params.height = height;
		params.gravity = gravity;
		view.setLayoutParams(params);
	}

	/**
	 * Moves on only in play-all mode: the current row is reset, then the next row is clicked, or
	 * at the last row the Play All button is shown.
	 */
	public void loadNextSong() {
		if (sAdapter.isPlayAll()) {
			sAdapter.setCurrentSongState();
			if (mSong < (sAdapter.getCount() - 1)) {
				sAdapter.clickItem(mSong + 1);
			} else {
				mBtnPlayAll.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Writes the preview bytes to preview.mp3 in the cache directory and plays that file. An
	 * IOException is printed and leaves nothing playing.
	 */
	private void playMp3(byte[] mp3SoundByteArray) {
		try {
			// create temp file that will hold byte array
			initMedia();
			// The same file name is used every time, so each new preview overwrites the last one.
			String filePath = getActivity().getCacheDir() + "/preview.mp3";
			final File tempMp3 = new File(filePath);
			// ISO-8859-1 maps each byte 0 to 255 to exactly one character and back, so the bytes
			// survive the trip through a String and through the writer unchanged.
			writeFile(tempMp3, new String(mp3SoundByteArray, "ISO-8859-1"));
			FileInputStream fis = new FileInputStream(tempMp3);
			mMediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			return;

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * create File form String data
	 */
	public static void writeFile(File target, String content)
			throws FileNotFoundException, UnsupportedEncodingException {
		// Null arguments throw IllegalArgumentException. A missing directory or an unopenable file
		// throws FileNotFoundException.
		if (target == null || content == null)
			throw new IllegalArgumentException();

		// Uses the same ISO-8859-1 charset as the decoding in playMp3. The writer is closed in
		// finally, which also flushes it, even if the write fails.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(target), "ISO-8859-1"), true);

		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

}
