/*
 * Shows one artist's songs in a list and plays a chosen song through one of three sources picked
 * in a popup: a YouTube video in a box that slides up, a SoundCloud file cached on disk, or a
 * 7digital preview clip played by a MediaPlayer. A row click comes back from SongAdapter's
 * OnClickSong callback and goes to startYoutubeVideo, loadSoundCloud or loadSong. Each of these
 * starts background tasks, and their UI-thread callbacks either begin playback or mark the row as
 * failed. The shared fields mSong, pause, the Boolean tag on imv_player and the adapter's play-all
 * flag link these paths. Every failure or completion moves on to mSong + 1 in play-all mode, or
 * shows the play-all button again after the last row. setUser and setArtist must be called before
 * the view is created, unless the values can be restored from the saved bundle.
 */
package com.selderia.playlist.fragments;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.MainActivity.OnShareListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Song;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.SongAdapter;
import com.selderia.playlist.adapters.SongAdapter.OnBuySong;
import com.selderia.playlist.adapters.SongAdapter.OnClickSong;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The instance is retained across activity recreation, so its fields and running tasks are kept.
 * MainActivity calls onShare from its share action, and the YouTube player reports fullscreen
 * changes through onFullscreen.
 */
public class ArtistFragment extends Fragment implements OnShareListener, OnFullscreenListener {
	private final String TAG = "ArtistFragment";
	private ListView expListView;
	private User mUser;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private byte[] mPreview;
	private SongAdapter sAdapter;
	/**
	 * Set to true when a SoundCloud or 7digital track starts loading and cleared only by
	 * hiddenPlayer. isPlayerShowed reports it.
	 */
	private boolean showed = false;
	/**
	 * Holds at most one live preview download. Any unfinished one is cancelled before a new one is
	 * created.
	 */
	private TrackDetailAsync mTaskPlaySong;
	/**
	 * Adapter index of the current row, or -1 when none. The next and previous buttons, play-all
	 * and every failure path step from this value.
	 */
	private int mSong = -1;
	private View mBtnPlayAll;
	private LinearLayout loading_video_layout;
	/**
	 * Each background task is kept in a field so that a newer request can cancel the older one and
	 * onDestroy can cancel them all.
	 */
	private GetTrackPreview getTrackPreviewTask;
	private GetTrackBuyLink getTrackBuyLink;
	private Artist artist;
	private GetTrackFromYoutubeTask getTrackFromYoutubeTask;
	private GetSoundCloudSearchTask getSoundCloudSearchTask;
	private GetSoundCloudFileTask getSoundCloudFileTask;

	/**
	 * The tag holds a Boolean, true while a SoundCloud or 7digital track is meant to be playing.
	 * The click handler passes its negation to playPause.
	 */
	private ImageView imv_player;
	private ImageView imv_player_next;
	private ImageView imv_player_prev;
	private TextView spinnerTitle;
	/**
	 * Both fields refer to the activity given to onAttach; one is typed as Activity and the other
	 * as FragmentActivity.
	 */
	private Activity mContext;
	private FragmentActivity mActivity;
	private View spinner;
	/**
	 * A new player is built by initMedia for every SoundCloud or preview track. The field is null
	 * when nothing has been loaded or after the view is destroyed.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Only ever set to true, by the play-all button. The YouTube failure path reads it to decide
	 * whether to move to the next row.
	 */
	private boolean isPlayAllSelected;

	/**
	 * While true, onPrepared does not start playback. playPause sets it, and every new SoundCloud
	 * or 7digital request sets it back to false.
	 */
	private boolean pause = false;

	/** Container holding the YouTube player. */
	private View videoBox;

	/**
	 * A new VideoFragment replaces this one each time a YouTube song starts. stopYoutubeVideo and
	 * layout call into whichever one is current.
	 */
	private VideoFragment videoFragment;
	/** Whether the player is in fullscreen mode. */
	private boolean isFullscreen;
	/**
	 * Filled on a background thread by GetTrackFromYoutubeTask and read in that task's
	 * onPostExecute on the UI thread.
	 */
	private ArrayList<Video> youTubeVideos = null;
	/**
	 * Duration of the slide animation for the video box, in milliseconds.
	 */
	private static final int ANIMATION_DURATION_MILLIS = 300;
	/**
	 * In landscape, this many dp are taken off the video width.
	 */
	private static final int LANDSCAPE_VIDEO_PADDING_DP = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, onCreate and onDestroy are not run again when the
		// activity is recreated. onCreateView still runs each time, which is why it restores the
		// user and artist only when the fields are null.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored so that getFragmentActivity still has an activity to return when getActivity
		// returns null.
		mContext = activity;
		mActivity = (FragmentActivity) activity;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public void setArtist(Artist artist) {
		this.artist = artist;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saved so that onCreateView can restore both values if this fragment is rebuilt without
		// setUser and setArtist being called first.
		outState.putSerializable("artist", artist);
		outState.putSerializable("user", mUser);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mUser != null) {
			// The share action is shown only on the current user's own page (same Facebook id) or
			// on the page of a user they follow.
			if (mUser.getFbid().equals(Statics.curUserFbId) || mUser.isFollowed()) {
				((MainActivity) mContext).showShareAction(this);
			}
		}
	}

	/**
	 * Sorts in place by title with String.compareTo, which is case-sensitive, so "Bcd" sorts
	 * before "abc". Every element must be a Song, or the cast throws ClassCastException.
	 */
	static void sortListAscending(ArrayList<?> list) {
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				Song p1 = (Song) o1;
				Song p2 = (Song) o2;
				return p1.getTitle().compareTo(p2.getTitle());
			}
		});
	}

	/**
	 * Same comparison with the operands swapped, giving reverse title order.
	 */
	static void sortListDescending(ArrayList<?> list) {
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				Song p1 = (Song) o1;
				Song p2 = (Song) o2;
				return p2.getTitle().compareTo(p1.getTitle());
			}
		});
	}

	@SuppressLint("NewApi")
	private void startYoutubeVideo(int pos) {
		Log.d("TagYouTube", TAG + " :: startYoutubeVideo :: pos:" + pos);

		mSong = pos;

		if (videoBox.getVisibility() != View.VISIBLE) {
			// In portrait, the hidden box is first moved down by its own height, so the animation
			// below slides it up into place instead of it appearing at once.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				videoBox.setTranslationY(videoBox.getHeight());
			}
			videoBox.setVisibility(View.VISIBLE);
			loading_video_layout.setVisibility(View.VISIBLE);
		}

		// Sends the box back to its resting offset of 0 whenever it is at or below it.
		if (videoBox.getTranslationY() >= 0) {
			videoBox.animate()
					.translationY(0)
					.setDuration(ANIMATION_DURATION_MILLIS);
		}

		// A fresh list for this search. The task clears and fills it in the background.
		youTubeVideos = new ArrayList<Video>();

		videoFragment = new VideoFragment(this);

		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Replaces whatever fragment is in the container under the tag "Youtube".
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state.
		fragmentTransaction.replace(R.id.video_fragment_container, videoFragment, "Youtube");
		fragmentTransaction.commitAllowingStateLoss();

		// The row is marked PLAYING at once, before the search finishes. The error path resets it.
		sAdapter.setSongStateInList(Song.ListStauts.PLAYING, pos);

		Song song = sAdapter.getItem(pos);
		if (song != null && artist != null) {
			String title = song.getTitle_cleaned();

			// The earlier search is cancelled so that only the latest song's results reach the
			// player.
			if (getTrackFromYoutubeTask != null) {
				getTrackFromYoutubeTask.cancel(true);
			}
			getTrackFromYoutubeTask = new GetTrackFromYoutubeTask(title, artist.getName());
			// From Honeycomb on, the pool executor runs this task in parallel instead of queuing
			// it behind other AsyncTasks on the default serial executor.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getTrackFromYoutubeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getTrackFromYoutubeTask.execute();
			}
		}

	}

	/**
	 * Builds the player picker. The chosen item's title is written into spinnerTitle, and
	 * OnClickSong reads that text to route each click, so the titles must keep containing
	 * "Download MP3", "Youtube" and "Soundcloud". The icon starts as YouTube; the title text comes
	 * from the layout.
	 */
	public void CreateSpinner() {

		ActionItem sevenDigitalItem = new ActionItem(1, "7Digital Download MP3", getResources().getDrawable(R.drawable.seven_d));
		ActionItem youtubeItem = new ActionItem(2, "Youtube", getResources().getDrawable(R.drawable.youtubeicon));
		ActionItem soundCloudItem = new ActionItem(3, "Soundcloud", getResources().getDrawable(R.drawable.soundcloudicon));

		final QuickAction quickAction = new QuickAction(getActivity(), QuickAction.VERTICAL);

		quickAction.addActionItem(sevenDigitalItem);
		quickAction.addActionItem(youtubeItem);
		quickAction.addActionItem(soundCloudItem);

		spinnerTitle = (TextView) spinner.findViewById(R.id.tv_title);
		final ImageView icon = (ImageView) spinner.findViewById(R.id.iv_icon);
		icon.setImageDrawable(youtubeItem.getIcon());

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Switching source first stops whatever is playing, so two sources never play
				// together.
				stopAllPlayers();

				ActionItem actionItem = quickAction.getActionItem(pos);

				spinnerTitle.setText(actionItem.getTitle());
				icon.setImageDrawable(actionItem.getIcon());

			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		spinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});
	}

	/**
	 * Hides the video box if it is visible. The MediaPlayer is stopped and released only while it
	 * is actually playing; a paused player is left as it is.
	 */
	protected void stopAllPlayers() {
		stopYoutubeVideo();

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	public void loadNextSong() {
		// Has an effect only in play-all mode. It resets the current row, then either clicks the
		// next row or, after the last one, shows the play-all button again.
		if (sAdapter.isPlayAll()) {
			sAdapter.setCurrentSongState();
			if (mSong < sAdapter.getCount() - 1) {
				sAdapter.clickItem(mSong + 1);
			} else {
				mBtnPlayAll.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Turns an adapter position into an index among the visible child views. Example: with first
	 * visible position 10, position 12 gives child 2, and position 9 gives null because that row
	 * is off screen.
	 */
	public static View getChildAtPosition(final AdapterView view, final int position) {
		final int index = position - view.getFirstVisiblePosition();
		if (index >= 0 && index < view.getChildCount()) {
			return view.getChildAt(index);
		} else {
			return null;
		}
	}

	/**
	 * Brings the row at position to the top of the list in two steps: a smooth scroll, then a
	 * setSelection once scrolling has stopped, which snaps it exactly.
	 */
	public void smoothScrollToPositionFromTop(final AbsListView view, final int position) {

		final View child = getChildAtPosition(view, position);
		// Nothing happens when the row is already at the top (top == 0), or when it is visible
		// lower down but the list cannot scroll any further down. In every other case, including
		// an off-screen row, the scroll runs.
		if (child == null || (child.getTop() != 0 && ((child.getTop() <= 0) || ViewCompat.canScrollVertically(view, 1)))) {
			// Call smoothScrollToPosition to bring the position item onscreen
			view.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The listener removes itself the first time scrolling becomes idle, so later
					// user scrolls do not call setSelection again.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						// Scrolling is finished
						view.setOnScrollListener(null);
						// Let it settle with 0 scroll, then scroll to the right place
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								view.setSelection(position);
							}
						});
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			// Posted so that the smooth scroll begins only after the listener above is installed.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					view.smoothScrollToPositionFromTop(position, 0);
				}
			});
		}
	}

	/**
	 * Called by the YouTube branch of OnClickSong to bring the chosen row into view.
	 */
	public void updateListViewPosition(int position) {
		smoothScrollToPositionFromTop(expListView, position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Saved values are used only when the setters have not already supplied them. A retained
		// instance keeps its fields, so they win.
		if (savedInstanceState != null) {
			if (mUser == null) {
				mUser = (User) savedInstanceState.getSerializable("user");
			}

			if (artist == null) {
				artist = (Artist) savedInstanceState.getSerializable("artist");
			}
		}

		// The view is inflated without attaching; the framework adds it to container.
		View v = inflater.inflate(R.layout.activity_musician, container, false);

		loading_video_layout = ((LinearLayout) v.findViewById(R.id.loading_video_layout));

		videoBox = v.findViewById(R.id.video_box);
		// The video box stays hidden until the first YouTube song starts.
		videoBox.setVisibility(View.GONE);

		spinner = v.findViewById(R.id.spinner1);
		// spinner must be found before CreateSpinner runs, because CreateSpinner reads its
		// children.
		CreateSpinner();
		// When no activity is attached yet, only the picker and the video box are set up, and
		// sAdapter is left unassigned.
		if (mContext != null) {
			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_no_image).showImageForEmptyUri(R.drawable.img_no_image).showImageOnFail(R.drawable.img_no_image)
					.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			expListView = (ListView) v.findViewById(R.id.list_song_of_musician);
			mBtnPlayAll = v.findViewById(R.id.btn_playall);
			mBtnPlayAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The play-all flag is always set, but playback starts only when the list has
					// rows. mSong is reset to -1, so clickItem(0) starts from the first row.
					sAdapter.setPlayAll(true);
					if (sAdapter.getCount() > 0) {
						isPlayAllSelected = true;
						mSong = -1;
						sAdapter.clickItem(mSong + 1);
					}
				}
			});

			// Every view that depends on the artist is wired only when an artist is available.
			if (artist != null) {
				sAdapter = new SongAdapter(getActivity(), artist.getSongs(), mUser, artist.getName(), artist, expListView);
				expListView.setAdapter(sAdapter);
				final ImageView imv_like = (ImageView) v.findViewById(R.id.imv_like);
				final ImageView imv_av = (ImageView) v.findViewById(R.id.imv_musician_av);
				TextView tv = (TextView) v.findViewById(R.id.tv_name_musician);
				TextView tvNos = (TextView) v.findViewById(R.id.tvNoSong);

				TextView tvGlobalPlaylist = (TextView) v.findViewById(R.id.tvGlobalNoSong);

				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "open_sans_regular.ttf");
				tv.setTypeface(tf);
				tv.setText(artist.getName());

				tvGlobalPlaylist.setTypeface(tf);
				// The plural string is used only for counts above 1. Example: 3 gives
				// artist_detail_playlists, while 1 and 0 both give artist_detail_playlist.
				tvGlobalPlaylist.setText(artist.getGlobalPlaylist() > 1 ? getString(R.string.artist_detail_playlists, artist.getGlobalPlaylist()) : getString(
						R.string.artist_detail_playlist, artist.getGlobalPlaylist()));
				v.findViewById(R.id.layout_artist_detail).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onGlobalUser(v);
					}
				});

				tvNos.setTypeface(tf);
				// The song count is converted to text by string concatenation.
				tvNos.setText(artist.getSongs().size() + "");

				// A non-blank avatar URL is loaded unless it contains "unknow_avatar", in which
				// case the layout's own image stays. A blank one is fetched by artist id and name,
				// and the result is saved on the artist so the next visit loads it directly.
				if (artist.getAvatar().trim().length() > 0) {
					if (!artist.getAvatar().toLowerCase(Locale.getDefault()).contains("unknow_avatar")) {
						loadAvatar(imv_av, artist.getAvatar().trim());
					}
				} else {
					new GetArtistAvatarTask(mContext) {
						@Override
						public void onSuccess(String result) {
							artist.setAvatar(result);
							loadAvatar(imv_av, result);
						}
					}.execute(artist.getID() + "", artist.getName());
				}

				// Liked artists show btn_dislike and other artists show btn_like. The click
				// handler swaps the images the same way.
				if (artist.isLiked()) {
					imv_like.setImageResource(R.drawable.btn_dislike);
				}
				else
					imv_like.setImageResource(R.drawable.btn_like);

				imv_like.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tap does nothing without a network or a signed-in user. Otherwise
						// the local flag and the icon change first, then LikeArtist sends liked as
						// 1 or 0 for this user and the artist's user_artist_id.
						if (Statics.isNetworkConnected(mContext) && Statics.getCurrentUser() != null)
							if (artist.isLiked()) {
								artist.setLiked(false);
								imv_like.setImageResource(R.drawable.btn_like);

								new LikeArtist(mContext).execute(Statics.getCurrentUser().getID(), artist.getUserArtistId(), 0);
							} else {
								artist.setLiked(true);
								imv_like.setImageResource(R.drawable.btn_dislike);
								new LikeArtist(mContext).execute(Statics.getCurrentUser().getID(), artist.getUserArtistId(), 1);
							}
					}
				});

				imv_player = (ImageView) v.findViewById(R.id.imv_stop);
				// false means nothing is playing yet.
				imv_player.setTag(false);
				imv_player.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Besides the pause, every row's status is reset, and a visible video box
						// slides away.
						playPause(!(Boolean) imv_player.getTag());

						sAdapter.resetSongStatus();

						if (videoBox.getVisibility() == View.VISIBLE) {
							stopYoutubeVideo();
						}

					}
				});
				// Routes a row click by the text of the picker title. Any MediaPlayer that is
				// playing is stopped first, in every branch.
				sAdapter.setOnClickSong(new OnClickSong() {
					@Override
					public void onClick(final Song song, int position, boolean isPlayAll) {
						// Name of the player selected in the spinner.
						String spinnerStr = spinnerTitle.getText().toString();
						Log.i("Tag7Digital", "ArtistFragment :: OnClickSong :: song:" + song.getTitle() + " spinnerTitle:" + spinnerStr);

						// Check if the player is playing something.
						if (mMediaPlayer != null) {
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
								mMediaPlayer.release();
								mMediaPlayer = null;
							}
						}

						// "Select Player" is the text shown before any choice is made, so a first
						// click with no choice goes to YouTube.
						if (spinnerStr.contains("Youtube") || spinnerStr.contains("Select Player")) {
							startYoutubeVideo(position);
							// If the last row is already on screen with its bottom inside the
							// list, the list only re-selects the last visible row. Otherwise it
							// scrolls the clicked row to the top.
							if (expListView.getLastVisiblePosition() == expListView.getAdapter().getCount() - 1 && expListView.getChildAt(expListView.getChildCount() - 1) != null
									&& expListView.getChildAt(expListView.getChildCount() - 1).getBottom() <= expListView.getHeight()) {
								expListView.setSelection(expListView.getLastVisiblePosition());
							} else {
								updateListViewPosition(position);
							}
						} else if (spinnerStr.contains("Soundcloud")) { // load soundcloud
							// For SoundCloud, pause is cleared and the tag set to true before
							// loading, so onPrepared will start playback. mSong is set here
							// because the failure callbacks step from it.
							stopAllPlayers();

							sAdapter.dismissLoading(true);
							mSong = position;
							pause = false;
							imv_player.setTag(true);
							loadSoundCloud(song);
							sAdapter.setSelectedSongPosition(position);
							showed = true;
						} else if (spinnerStr.contains("Download MP3")) { // load song (7digital API)
							// Same state setup as SoundCloud, but here no other player is stopped
							// first.
							sAdapter.dismissLoading(true);
							mSong = position;
							pause = false;
							imv_player.setTag(true);
							loadSong(song);
							sAdapter.setSelectedSongPosition(position);
							showed = true;
						}
					}
				});

				// A buy tap stops all playback before buySong looks up or opens the purchase page.
				sAdapter.setOnClickBuySong(new OnBuySong() {

					@Override
					public void onBuyClick(Song song, int position) {
						Log.i("Tag7Digital", "ArtistFragment :: onBuyClick :: song:" + song.getTitle());
						stopAllPlayers();
						buySong(song);
					}
				});

				imv_player_next = (ImageView) v.findViewById(R.id.imv_player_next);
				imv_player_next.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Moves on only when mSong is a valid row before the last one. The current
						// row is set back to NORMAL first, so only one row is marked.
						if (mSong >= 0 && mSong < artist.getSongs().size() - 1) {
							sAdapter.setSongStateInList(Song.ListStauts.NORMAL, mSong);
							sAdapter.clickItem(mSong + 1);
						}
					}
				});

				imv_player_prev = (ImageView) v.findViewById(R.id.imv_player_prev);
				imv_player_prev.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Going back needs mSong to be at least 1, so the first row and the no-row
						// value -1 are ignored.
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

	public void sortAscending() {
		// Sorts the artist's song list in place by title, then asks the adapter to redraw.
		sortListAscending(artist.getSongs());
		sAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a new MediaPlayer and releases any earlier one, so only one native player exists at a
	 * time. Both listeners read the shared fields mSong, pause and sAdapter.
	 */
	private void initMedia() {
		// Init the MediaPlayer.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// playPause(false) sets pause and clears the tag. The next row's request sets
				// pause back to false before it loads.
				playPause(false);
				if (sAdapter.isPlayAll()) {
					if (mSong < sAdapter.getCount() - 1) {
						sAdapter.setSongStateInList(Song.ListStauts.NORMAL, mSong);
						sAdapter.clickItem(mSong + 1);
					} else {
						mBtnPlayAll.setVisibility(View.VISIBLE);
					}
				} else {
					// Without play-all, the finished row only has its state reset.
					sAdapter.setCurrentSongState();
				}
			}
		});
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				// A pause requested while the track was still preparing keeps it from starting.
				// The loading indicator is dismissed either way.
				if (!pause)
					mMediaPlayer.start();
				if (sAdapter != null) {
					sAdapter.dismissLoading(true);
				}
			}
		});
	}

	/**
	 * With YouTube selected it does nothing, since the video fragment controls its own playback.
	 * Otherwise it marks the state as paused, clears the tag, and pauses the player if it is
	 * playing.
	 */
	private void playPause(boolean play) {

		if (spinnerTitle.getText().toString().contains("Youtube")) {

		} else {
			imv_player.setTag(false);
			pause = true;

			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				}
			}
		}
	}

	/**
	 * Tries, in order: the cached file for a known SoundCloud id, which works offline; a network
	 * check; a download of the known id; and, when there is no id, a search by title and artist
	 * followed by a download. Every failure resets the row, shows "Track not found!" and moves on
	 * in play-all mode.
	 */
	private void loadSoundCloud(final Song song) {
		Log.i("TagSoundCloud", TAG + " :: loadSoundCloud :: song:" + song.getTitle() + " soundCloudTrackId:" + song.getSoundCloudTrackId());

		// The cached file is checked before the network test, so a track downloaded earlier plays
		// without a connection.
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

		// When offline, the play-all button is shown again and the row is reset, without moving to
		// the next row.
		if (!Statics.isNetworkConnected(mContext)) {
			mBtnPlayAll.setVisibility(View.VISIBLE);
			sAdapter.dismissLoading(false);
			sAdapter.setCurrentSongState();
			Toast.makeText(mContext, "Network unavailable!", Toast.LENGTH_SHORT).show();
			pause = false;
			imv_player.setTag(false);
			return;
		}

		// The literal text "null" also counts as a missing id and sends the song to the search
		// branch.
		if (song.getSoundCloudTrackId() != null && !song.getSoundCloudTrackId().trim().isEmpty() && !song.getSoundCloudTrackId().equals("null")) {
			try {

				String filePath = UtilTask.getSoundCloudFilePath(mContext, song.getSoundCloudTrackId());
				File file = new File(filePath);
				if (playSoundCloudFile(file)) {
					Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
					song.setListStatus(Song.ListStauts.PLAYING);
					sAdapter.notifyDataSetChanged();
				} else {
					// An unfinished download for an earlier song is cancelled, so only the newest
					// file can start playing.
					if (getSoundCloudFileTask != null && getSoundCloudFileTask.getStatus() != Status.FINISHED) {
						getSoundCloudFileTask.cancel(true);
					}
					getSoundCloudFileTask = new GetSoundCloudFileTask(mContext, song.getSoundCloudTrackId(), true) {

						@Override
						protected void onPostExecute(String filePath) {
							super.onPostExecute(filePath);

							// A null path and a file that fails to play are both handled as a
							// track not found.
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
							imv_player.setTag(false);
							sAdapter.setCurrentSongState();
							Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();

							if (sAdapter.isPlayAll()) {
								if (mSong < sAdapter.getCount() - 1) {
									sAdapter.clickItem(mSong + 1);
								} else {
									mBtnPlayAll.setVisibility(View.VISIBLE);
								}
							}
						}

					};

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						getSoundCloudFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						getSoundCloudFileTask.execute();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, "Cannot play!", Toast.LENGTH_SHORT).show();
				if (sAdapter.isPlayAll()) {
					if (mSong < sAdapter.getCount() - 1) {
						sAdapter.clickItem(mSong + 1);
					} else {
						mBtnPlayAll.setVisibility(View.VISIBLE);
					}
				}
			}

		} else {

			// No usable id: an unfinished search is cancelled and a new one runs on title and
			// artist name.
			if (getSoundCloudSearchTask != null && getSoundCloudSearchTask.getStatus() != Status.FINISHED) {
				getSoundCloudSearchTask.cancel(true);
			}
			getSoundCloudSearchTask = new GetSoundCloudSearchTask(mContext, song.getTitle(), artist.getName(), false) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					if (result != null && !result.trim().isEmpty()) {
						// The found id is stored on the song, so the next click takes the
						// cached-file or download branch.
						song.setSoundCloudTrackId(result);

						String filePath = UtilTask.getSoundCloudFilePath(mContext, song.getSoundCloudTrackId());
						File file = new File(filePath);
						if (playSoundCloudFile(file)) {
							Log.i("TagSoundCloud", "playSoundCloudFile :: returns true :: filePath:" + filePath);
							song.setListStatus(Song.ListStauts.PLAYING);
							sAdapter.notifyDataSetChanged();
						} else {
							if (getSoundCloudFileTask != null && getSoundCloudFileTask.getStatus() != Status.FINISHED) {
								getSoundCloudFileTask.cancel(true);
							}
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
									imv_player.setTag(false);
									sAdapter.setCurrentSongState();
									Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();

									if (sAdapter.isPlayAll()) {
										if (mSong < sAdapter.getCount() - 1) {
											sAdapter.clickItem(mSong + 1);
										} else {
											mBtnPlayAll.setVisibility(View.VISIBLE);
										}
									}
								}

							};

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								getSoundCloudFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								getSoundCloudFileTask.execute();
							}
						}

					} else {
						sAdapter.dismissLoading(false);
						pause = false;
						imv_player.setTag(false);
						sAdapter.setCurrentSongState();
						Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();

						if (sAdapter.isPlayAll()) {
							if (mSong < sAdapter.getCount() - 1) {
								sAdapter.clickItem(mSong + 1);
							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);
							}
						}
					}

				}
			};

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getSoundCloudSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getSoundCloudSearchTask.execute();
			}
		}
	}

	private void loadSong(Song song) {
		if (!Statics.isNetworkConnected(mContext)) {
			mBtnPlayAll.setVisibility(View.VISIBLE);
			sAdapter.dismissLoading(false);
			sAdapter.setCurrentSongState();
			Toast.makeText(mContext, "Network unavailable!", Toast.LENGTH_SHORT).show();
			pause = false;
			imv_player.setTag(false);
			return;
		}

		Log.i("Tag7Digital", "ArtistFragment :: loadSong :: song:" + song.getTitle());

		// Only the "us" storefront is kept as it is; every other country maps to "gb". Example:
		// locale country "DE" gives "de", which becomes "gb". That code picks which per-country
		// track id and buy link are used.
		String countryStr = getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
		if (!countryStr.equals("us")) {
			countryStr = "gb";
		}
		final String country = countryStr;

		// A stored track id for this country goes straight to the preview download. Otherwise
		// GetTrackPreview first looks the track up by title and artist.
		if (song.get7DigigtalTrackId(country) != null && !song.get7DigigtalTrackId(country).isEmpty() && !song.get7DigigtalTrackId(country).equals("null")) {
			if (song.get7DigigtalTrackId(country).length() > 0) {
				Log.i("Tag7Digital", "ArtistFragment :: loadSong :: song7DigigtalTrackId:" + song.get7DigigtalTrackId(country));
				try {
					song.set7DigigtalTrackId(song.get7DigigtalTrackId(country), country);
					// Cancels an unfinished preview download so that only the newest song's bytes
					// get played.
					if (mTaskPlaySong != null && mTaskPlaySong.getStatus() != Status.FINISHED) {
						mTaskPlaySong.cancel(true);
					}
					mTaskPlaySong = new TrackDetailAsync(song, song.get7DigigtalTrackId(country));
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						mTaskPlaySong.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mTaskPlaySong.execute();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "Can't not play!", Toast.LENGTH_SHORT).show();
					if (sAdapter.isPlayAll()) {
						if (mSong < sAdapter.getCount() - 1) {
							sAdapter.clickItem(mSong + 1);
						} else {
							mBtnPlayAll.setVisibility(View.VISIBLE);
						}
					}
				} catch (IllegalStateException e) {
					Toast.makeText(mContext, "Can't not play!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					if (sAdapter.isPlayAll()) {
						if (mSong < sAdapter.getCount() - 1) {
							sAdapter.clickItem(mSong + 1);
						} else {
							mBtnPlayAll.setVisibility(View.VISIBLE);
						}
					}
				}

			} else {
				sAdapter.dismissLoading(false);
				pause = false;
				imv_player.setTag(false);
				sAdapter.setCurrentSongState();
				Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();
				if (sAdapter.isPlayAll()) {
					if (mSong < sAdapter.getCount() - 1) {
						sAdapter.clickItem(mSong + 1);
					} else {
						mBtnPlayAll.setVisibility(View.VISIBLE);
					}
				}
			}

		} else {

			Log.e("Tag7Digital", "ArtistFragment :: loadSong :: song7DigigtalTrackId:" + song.get7DigigtalTrackId(country));

			// GetTrackPreview reports a pair of (track id, buy link). onSucess stores both for
			// this country before it starts the download.
			if (getTrackPreviewTask != null && getTrackPreviewTask.getStatus() != Status.FINISHED) {
				getTrackPreviewTask.cancel(true);
			}
			getTrackPreviewTask = new GetTrackPreview(mContext, song.getTitle(), artist.getName(), false) {

				@Override
				public void onSucess(Pair<String, String> trackDetail) {
					try {

						song.set7DigigtalTrackId(trackDetail.first, country);
						song.setBuyLink(trackDetail.second, country);

						if (mTaskPlaySong != null && mTaskPlaySong.getStatus() != Status.FINISHED) {
							mTaskPlaySong.cancel(true);
						}
						mTaskPlaySong = new TrackDetailAsync(song, song.get7DigigtalTrackId(country));
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							mTaskPlaySong.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mTaskPlaySong.execute();
						}

						// Once the download has started, the id is saved for this user through
						// Save7digitalIdTask and the buy link is sent with SubmitSongBuyLink.
						// mUser must not be null here.
						song.set7DigigtalTrackId(trackDetail.first, country);
						song.setBuyLink(trackDetail.second, country);
						song.setUserId(mUser.getID());
						new Save7digitalIdTask(mContext, song, false).execute();

						new SubmitSongBuyLink().execute(song.getID() + "", trackDetail.first, trackDetail.second, country);

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "Can't not play!", Toast.LENGTH_SHORT).show();
						if (sAdapter.isPlayAll()) {
							if (mSong < sAdapter.getCount() - 1) {
								sAdapter.clickItem(mSong + 1);
							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);
							}
						}
					} catch (IllegalStateException e) {
						Toast.makeText(mContext, "Can't not play!", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
						if (sAdapter.isPlayAll()) {
							if (mSong < sAdapter.getCount() - 1) {
								sAdapter.clickItem(mSong + 1);
							} else {
								mBtnPlayAll.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				@Override
				public void onError(String error) {
					Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
					playPause(false);
					Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
					sAdapter.setCurrentSongState();
					sAdapter.dismissLoading(false);
					imv_player.setTag(false);
					if (sAdapter.isPlayAll()) {
						if (mSong < sAdapter.getCount() - 1) {
							sAdapter.clickItem(mSong + 1);
						} else {
							mBtnPlayAll.setVisibility(View.VISIBLE);
						}
					}
				}
			};
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getTrackPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getTrackPreviewTask.execute();
			}
		}
	}

	/**
	 * Opens the 7digital purchase page for song. With an id and a link for this country it opens
	 * DigitalTrackFragment at once; with an id but no link it runs GetTrackBuyLink; with neither
	 * it looks the track up first.
	 */
	public void buySong(final Song song) {

		if (!Statics.isNetworkConnected(mContext)) {
			sAdapter.setCurrentSongState();

			sAdapter.dismissLoading(false);
			// notify the user that there is no network connection
			Toast.makeText(mContext, "Cannot connect to network!", Toast.LENGTH_SHORT).show();
			return;
		}

		Log.i("Tag7Digital", "ArtistFragment :: buySong :: song:" + song.getTitle());

		String countryStr = getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
		if (!countryStr.equals("us")) {
			countryStr = "gb";
		}
		final String country = countryStr;

		if (song.get7DigigtalTrackId(country) != null && !song.get7DigigtalTrackId(country).isEmpty() && !song.get7DigigtalTrackId(country).equals("null")) {
			if (song.getBuyLink(country) != null && song.getBuyLink(country).length() != 0) {
				// The row's state and loading indicator are reset before this screen is replaced.
				sAdapter.setCurrentSongState();

				sAdapter.dismissLoading(false);
				((MainActivity) mContext).hideSpinnerForSort();
				DigitalTrackFragment fragment = new DigitalTrackFragment();
				fragment.setUrl(song.getBuyLink(country));
				// Added to the back stack, so Back returns to this artist screen.
				FragmentTransaction fragmentTransaction = getFragmentActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.frame_content, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			} else {
				// Any earlier buy-link task is cancelled whatever its status.
				if (getTrackBuyLink != null) {
					getTrackBuyLink.cancel(true);
				}
				getTrackBuyLink = new GetTrackBuyLink(mContext, song);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					getTrackBuyLink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getTrackBuyLink.execute();
				}
			}
		} else {
			Log.e("Tag7Digital", "ArtistFragment :: buySong :: song7DigigtalTrackId:" + song.get7DigigtalTrackId(country));

			if (getTrackPreviewTask != null && getTrackPreviewTask.getStatus() != Status.FINISHED) {
				getTrackPreviewTask.cancel(true);
			}
			getTrackPreviewTask = new GetTrackPreview(mContext, song.getTitle(), artist.getName(), false) {
				@Override
				public void onSucess(Pair<String, String> trackDetail) {
					sAdapter.setCurrentSongState();
					sAdapter.dismissLoading(false);
					song.set7DigigtalTrackId(trackDetail.first, country);
					song.setBuyLink(trackDetail.second, country);
					Log.i("Tag7Digital", "ArtistFragment :: GetTrackPreview :: onSucess :: song7DigigtalTrackId:" + song.get7DigigtalTrackId(country) + " songBuyLink:"
							+ song.getBuyLink(country));
					// A non-empty link opens the page and is also sent with SubmitSongBuyLink. An
					// empty one falls back to GetTrackBuyLink with the id just stored.
					if (trackDetail.second != null && trackDetail.second.length() != 0) {
						((MainActivity) mContext).hideSpinnerForSort();
						DigitalTrackFragment fragment = new DigitalTrackFragment();
						fragment.setUrl(trackDetail.second);
						FragmentTransaction fragmentTransaction = getFragmentActivity().getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.frame_content, fragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();

						new SubmitSongBuyLink().execute(song.getID() + "", trackDetail.first, trackDetail.second, country);
					} else {
						if (getTrackBuyLink != null) {
							getTrackBuyLink.cancel(true);
						}
						getTrackBuyLink = new GetTrackBuyLink(mContext, song);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							getTrackBuyLink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							getTrackBuyLink.execute();
						}
					}
				}

				@Override
				public void onError(String error) {
					// The id for this country is cleared to "", which fails the isEmpty test, so
					// the next buy attempt searches again.
					song.set7DigigtalTrackId("", country);
					sAdapter.setCurrentSongState();
					sAdapter.dismissLoading(false);
					Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();
				}
			};
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getTrackPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getTrackPreviewTask.execute();
			}
		}
	}

	/**
	 * Prefers the live activity and falls back to the one stored in onAttach. Returns null only if
	 * neither is available.
	 */
	public FragmentActivity getFragmentActivity() {
		if (getActivity() != null)
			return getActivity();
		else if (mActivity != null)
			return mActivity;
		return null;
	}

	/**
	 * True from the moment a SoundCloud or 7digital song is requested until hiddenPlayer is
	 * called.
	 */
	public boolean isPlayerShowed() {
		return showed;
	}

	/**
	 * Mirrors the last value given to onFullscreen or handleFullScreen.
	 */
	public boolean isFullVideoScreen() {
		return isFullscreen;
	}

	/**
	 * Only clears the flag; no player is stopped.
	 */
	public void hiddenPlayer() {
		showed = false;
	}

	/**
	 * Displays url in imv through the shared ImageLoader. While loading, for an empty URI and on
	 * failure, the img_no_image placeholder from options is shown; when loading completes, the
	 * bitmap is set on the view again explicitly.
	 */
	private void loadAvatar(final ImageView imv, String url) {
		imageLoader.displayImage(url, imv, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imv.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * Cancels every background task so that their callbacks do not act on this screen later.
	 * Because the instance is retained, this runs only when the fragment is finally destroyed, not
	 * on rotation.
	 */
	@Override
	public void onDestroy() {
		if (getTrackPreviewTask != null)
			getTrackPreviewTask.cancel(true);

		if (mTaskPlaySong != null)
			mTaskPlaySong.cancel(true);

		if (getTrackBuyLink != null)
			getTrackBuyLink.cancel(true);

		if (getTrackFromYoutubeTask != null)
			getTrackFromYoutubeTask.cancel(true);

		if (getSoundCloudSearchTask != null)
			getSoundCloudSearchTask.cancel(true);

		if (getSoundCloudFileTask != null)
			getSoundCloudFileTask.cancel(true);

		sAdapter.resetSongStatus();

		// -1 means no current row, so next, previous and play-all start fresh.
		mSong = -1;

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		// The view is removed from its parent by hand before the player is stopped and released.
		if (getView() != null)
			((ViewGroup) getView().getParent()).removeView(getView());
		// The player is released on every view teardown, including rotation, and the field is
		// cleared so initMedia starts from null next time.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		super.onDestroyView();
	}

	@Override
	public void onShare() {
		if (mUser != null) {
			String sharedUrl = "http://share.example/web/" + mUser.getUserName() + "/" + artist.getID();
			String shareBody;
			if (Statics.curUserFbId.equals(mUser.getFbid())) {
				shareBody = getString(R.string.share_artist_current_user, artist.getName());
			} else {
				shareBody = getString(R.string.share_artist_other_user, mUser.getFirstName(), artist.getName());
			}
			shareBody += "\n" + sharedUrl;
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share"));
		}
	}

	/**
	 * Opens GlobalUserFragment for this artist in frame_content. It is added to the back stack, so
	 * Back returns here.
	 */
	public void onGlobalUser(View v) {
		GlobalUserFragment frg = new GlobalUserFragment();
		frg.setArtist(artist);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.frame_content, frg);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Locks the screen to portrait, tells the video fragment to leave player fullscreen, stores
	 * the flag, then lays the screen out again.
	 */
	public void handleFullScreen(boolean isFull) {
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		videoFragment.setPlayerFullScreen(false);
		isFullscreen = isFull;
		layout();
	}

	/**
	 * Downloads the 7digital preview bytes for trackId in the background. It marks the row LOADING
	 * before the download, then PLAYING when there are bytes to play or NORMAL when not, and
	 * NORMAL again if cancelled.
	 */
	private class TrackDetailAsync extends AsyncTask<Void, Void, TrackDetails> {
		private Song currentSong;
		private String trackId;

		private TrackDetailAsync(Song song, String trackId) {
			Log.d("Tag7Digital", TAG + " :: TrackDetailAsync(" + song.getTitle() + ", " + trackId + ")");

			currentSong = song;
			this.trackId = trackId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			currentSong.setListStatus(Song.ListStauts.LOADING);
			sAdapter.notifyDataSetChanged();
		}

		@Override
		protected TrackDetails doInBackground(Void... args) {
			byte[] preview = UtilTask.get7digitalPreview(trackId);
			return new TrackDetails(preview);
		}

		@Override
		protected void onPostExecute(TrackDetails track) {
			super.onPostExecute(track);

			// A result that arrives after the fragment is detached is dropped, so no views or
			// toasts are touched.
			if (isAdded()) {

				mPreview = track.getPreview();

				// Null and zero-length previews are both handled as a track not found.
				if (mPreview != null && mPreview.length > 0) {
					playMp3(mPreview);
					currentSong.setListStatus(Song.ListStauts.PLAYING);
					sAdapter.notifyDataSetChanged();
				} else {
					sAdapter.dismissLoading(false);
					pause = false;
					imv_player.setTag(false);
					currentSong.setListStatus(Song.ListStauts.NORMAL);
					sAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, "Track not found!", Toast.LENGTH_SHORT).show();

					if (sAdapter.isPlayAll()) {
						if (mSong < sAdapter.getCount() - 1) {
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

			currentSong.setListStatus(Song.ListStauts.NORMAL);
			sAdapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("NewApi")
	public boolean stopYoutubeVideo() {

		// This local shadows the field of the same name, so the field is left untouched.
		boolean showed = false;
		if (videoBox.getVisibility() == View.VISIBLE) {
			showed = true;
		}

		if (showed) {
			sAdapter.setCurrentSongState();
			sAdapter.notifyDataSetChanged();
			expListView.clearChoices();
			// Undoes the stack-from-bottom setting that GetTrackFromYoutubeTask may have applied.
			expListView.setStackFromBottom(false);
			expListView.requestLayout();
			videoFragment.pause();
			int dstY = videoBox.getHeight();
			videoBox.animate()
					.translationYBy(dstY)
					.setDuration(ANIMATION_DURATION_MILLIS)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							videoBox.setVisibility(View.GONE);
						}
					});
		}

		return showed;
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
		this.isFullscreen = isFullscreen;
		layout();
	}

	@SuppressLint("NewApi")
	private void layout() {
		// Loads the respective layout
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		expListView.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
		if (isFullscreen) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			videoBox.setTranslationY(0);
			setLayoutSize(videoFragment.getView(), MATCH_PARENT, MATCH_PARENT);
			setLayoutSizeAndGravity(videoBox, MATCH_PARENT, MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
		} else if (isPortrait) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setLayoutSize(expListView, MATCH_PARENT, 0);
			setLayoutSize(videoFragment.getView(), MATCH_PARENT, MATCH_PARENT);
			setLayoutSizeAndGravity(videoBox, MATCH_PARENT, 0, Gravity.BOTTOM | Gravity.LEFT);
		} else {
			sAdapter.setCurrentSongState();
			sAdapter.notifyDataSetChanged();
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			videoBox.setTranslationY(0);
			int screenWidthDp = getResources().getConfiguration().screenWidthDp;
			int screenHeightDp = getResources().getConfiguration().screenHeightDp;
			setLayoutSize(expListView, dpToPx(screenWidthDp), dpToPx(screenHeightDp) / 2);
			int videoWidthPx = dpToPx(screenWidthDp) - dpToPx(LANDSCAPE_VIDEO_PADDING_DP);
			setLayoutSize(videoFragment.getView(), videoWidthPx, dpToPx(screenHeightDp) / 2);
			setLayoutSizeAndGravity(videoBox, videoWidthPx, dpToPx(screenHeightDp) / 2, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. Example: at density 1.5, 3 dp
	 * is 4.5, plus 0.5 gives 5 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Changes the view's existing layout params, so the view must already have them.
	 */
	private static void setLayoutSize(View view, int width, int height) {
		LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * The view's params must be LinearLayout.LayoutParams, or the cast throws ClassCastException.
	 */
	private static void setLayoutSizeAndGravity(View view, int width, int height, int gravity) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		params.height = height;
		params.gravity = gravity;
		view.setLayoutParams(params);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any exception here, including one from a null player, is caught and ignored.
		try {
			mMediaPlayer.isPlaying();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the preview bytes to preview.mp3 in the cache directory, overwriting the last one,
	 * and plays that file. The bytes go through an ISO-8859-1 string, which maps each byte 0-255
	 * to one character and back, so the file holds exactly those bytes.
	 */
	private void playMp3(byte[] mp3SoundByteArray) {
		Log.d("Tag7Digital", TAG + " :: " + "playMp3()");
		try {
			initMedia();

			// create temp file that will hold byte array
			String previewPath = getActivity().getCacheDir() + "/preview.mp3";
			File path = new File(previewPath);
			writeFile(path, new String(mp3SoundByteArray, "ISO-8859-1"));

			FileInputStream fis = new FileInputStream(path);
			// The player is given the file descriptor. The stream is closed once setDataSource
			// returns, which the MediaPlayer contract allows.
			mMediaPlayer.setDataSource(fis.getFD());
			fis.close();

			// prepare runs synchronously on the calling thread, here the UI thread, before
			// playback starts. Any failure is only logged.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the file exists and a new player has been prepared and started
	 * without an exception. Callers treat false as a sign to download the file or report it
	 * missing.
	 */
	private boolean playSoundCloudFile(File soundCloudFile) {
		boolean result = false;
		Log.d("TagSoundCloud", TAG + " :: " + "playSoundCloudFile()");
		try {
			if (soundCloudFile != null && soundCloudFile.exists()) {
				initMedia();

				FileInputStream fis = new FileInputStream(soundCloudFile);
				mMediaPlayer.setDataSource(fis.getFD());
				fis.close();

				mMediaPlayer.prepare();
				mMediaPlayer.start();

				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Throws IllegalArgumentException for a null file or null contents. Each character is written
	 * as one ISO-8859-1 byte, replacing any earlier file, and the writer is closed even if the
	 * write fails.
	 */
	public static void writeFile(File file, String contents) throws FileNotFoundException, UnsupportedEncodingException {
		if (file == null || contents == null)
			throw new IllegalArgumentException();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"), true);
		try {
			out.write(contents);
		} finally {
			out.close();
		}
	}

	/**
	 * Searches YouTube for the song and fills youTubeVideos in the background. On the UI thread,
	 * onPostExecute hides the loading layout and either passes the video ids to videoFragment or
	 * runs the error path.
	 */
	private class GetTrackFromYoutubeTask extends AsyncTask<Void, Void, String> {

		private String songTitlesToSearch;

		/**
		 * Titles longer than 20 characters are cut to their first 20. The artist name is added
		 * after " - " unless it contains "unknown". Example: "A Very Long Song Title" becomes "A
		 * Very Long Song Tit - " followed by the artist.
		 */
		public GetTrackFromYoutubeTask(String songTitleBase, String artistName) {
			String songTitle = songTitleBase;
			int maxTitleLength = 20;
			if (songTitle.length() > maxTitleLength)
				songTitle = songTitleBase.substring(0, maxTitleLength);

			if (!artistName.toLowerCase(Locale.getDefault()).contains("unknown")) {
				songTitlesToSearch = songTitle + " - " + artistName;
			} else {
				songTitlesToSearch = songTitle;
			}
			Log.i("TagYouTube", TAG + " :: GetTrackFromYoutubeTask() :: songTitlesToSearch:" + songTitlesToSearch);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {

			// Fetch search results tracks.
			List<Video> lst = null;
			try {
				// A YouTubeException returns null, which onPostExecute handles as an error.
				lst = new YouTube().getVideos(songTitlesToSearch);
			} catch (YouTubeException e) {
				e.printStackTrace();
				return null;
			}

			if (lst != null) {
				// add Youtube Videos to ArrayList
				youTubeVideos.clear();
				for (int i = 0; i < lst.size(); i++) {
					youTubeVideos.add(lst.get(i));
				}
			}
			// Returns the query as a non-null sign of success. An empty result list is still
			// caught by the size check.
			return songTitlesToSearch;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {

			loading_video_layout.setVisibility(View.GONE);

			// Close the loading dialog and play the track if found.

			if (result == null || youTubeVideos.size() == 0 || videoFragment == null) {
				Toast.makeText(mContext, "Error While loading Song, Try Again Later..!", Toast.LENGTH_SHORT).show();
				sAdapter.setCurrentSongState();
				sAdapter.notifyDataSetChanged();
				stopYoutubeVideo(); // stop youtubeVideo on error

				if (isPlayAllSelected) {
					sAdapter.clickItem(mSong+1);
				}
				return;// If YouTube Video is not found then it simply
						// returns.
			}

			// The ids are copied into an array in search-result order for
			// VideoFragment.setVideoIds.
			String[] videoIds = new String[youTubeVideos.size()];
			for (int i = 0; i < videoIds.length; i++) {
				videoIds[i] = youTubeVideos.get(i).getId();
			}

			// This is the gap between the last and first visible positions. Stack-from-bottom is
			// turned on when that gap is smaller than mSong. It is left unchanged when the row is
			// near the bottom of the view and the gap is not smaller. Example: rows 5 to 12 are
			// visible, so the gap is 7; mSong 12 turns it on, and mSong 3 turns it off.
			int totalChildCount = expListView.getLastVisiblePosition() - expListView.getFirstVisiblePosition();

			if (mSong == expListView.getLastVisiblePosition() || mSong == expListView.getLastVisiblePosition() - 1) {
				if (totalChildCount < mSong)
					expListView.setStackFromBottom(true);
			} else {
				if (mSong == expListView.getLastVisiblePosition() || mSong == expListView.getLastVisiblePosition() - 1 || totalChildCount < mSong) {
					expListView.setStackFromBottom(true);
				} else {
					expListView.setStackFromBottom(false);
				}
			}

			if (videoFragment == null) {
				return;
			}

			videoFragment.setVideoIds(videoIds);
		}
	}

	/** artists.php likeArtist; the playlist screen's heart sends it too. */
	static class LikeArtist extends AsyncTask<Integer, Void, String> {
		/**
		 * Used only for the network check.
		 */
		private Activity mContext;

		LikeArtist(Activity context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(Integer... params) {
			String res = "";

			try {
				if (!Statics.isNetworkConnected(mContext)) {
					res = "No internet conneciton!";
				} else {
					HttpClient httpclient = new DefaultHttpClient();
					// Prepare a request object
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("function", "likeArtist"));
					nameValuePairs.add(new BasicNameValuePair("user_id", params[0] + ""));
					nameValuePairs.add(new BasicNameValuePair("user_artist_id", params[1] + ""));
					nameValuePairs.add(new BasicNameValuePair("liked", params[2] + ""));
					String paramString = "";
					if (nameValuePairs != null) {
						// Joins the pairs with '&' and URL-encodes them as UTF-8, for example
						// function=likeArtist&user_id=7&user_artist_id=3&liked=1.
						paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");
					}
					final HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);
					final HttpResponse response = httpclient.execute(httpget);
					res = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			} catch (UnsupportedEncodingException e1) {
				Log.e("ArtistFragment", "UnsupportedEncodingException: " + e1.getMessage());
			} catch (ClientProtocolException e1) {
				Log.e("ArtistFragment", "ClientProtocolException: " + e1.getMessage());
			} catch (IOException e1) {
				Log.e("ArtistFragment", "IOException: " + e1.getMessage());
				e1.printStackTrace();
			}
			return res;
		}

	}

	/**
	 * Declares a single method that supplies a track id.
	 */
	public interface TrackDetailListener {
		public String getTrackId();
	}

	/**
	 * Carries the preview bytes from TrackDetailAsync.doInBackground to onPostExecute. The array
	 * is stored as given and may be null.
	 */
	public static class TrackDetails {
		private byte[] mPreview;

		public TrackDetails(byte[] preview) {
			super();
			this.mPreview = preview;
		}

		public byte[] getPreview() {
			return mPreview;
		}

	}
}
