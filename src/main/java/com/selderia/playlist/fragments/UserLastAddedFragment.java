/*
 * Shows one user's profile: photo, track and artist counts, last-added line, a follow toggle, and
 * a list of at most ten recently updated artists that merges the user's artists with artists from
 * their playlists. onActivityCreated binds every view, starts a lazy artist load when none are
 * cached, and fills playlists from the local database. It then calls showData once with local data
 * and again when GetUserPlaylistsTracksTask finishes. onFollow, updateUser and the task callbacks
 * all go through updateView, which needs the views bound first. The host must be MainActivity,
 * since mContext is cast to it for the share action and reload flags.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.adapters.SimpleArtistListAdapter;
import com.selderia.playlist.providers.FollowUserTask;
import com.selderia.playlist.providers.GetUserArtistListLazyLoadingTask;
import com.selderia.playlist.providers.GetUserPlaylistsTracksTask;
import com.selderia.playlist.utils.ArtistSortByDate;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Collections;

public class UserLastAddedFragment extends Fragment implements MainActivity.OnShareListener{
	private final String TAG = "UserLastAddedFragment";
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private SharedPreferences prefs;
	/**
	 * Host activity, stored in onAttach; every cast to MainActivity relies on it.
	 */
	private Activity mContext;


	private TextView tvUserName; 
	private TextView tvNoSong;
	private TextView tvLastUDArtist;
	private TextView tvFollowMsg;
	private TextView tv_update;
	private ListView list;
	private Button btn_follow;
	private ImageView ivThumb;
	/**
	 * Often swapped for the copy in the Statics user hash (restore, updateUser, lazy-load
	 * progress), so later reads see whichever object was stored last.
	 */
	private User user;
	/**
	 * Rebuilt by every showData call; the list click handler reads items from whichever adapter is
	 * current.
	 */
	private SimpleArtistListAdapter mAdapter;
	/**
	 * Follow state when the views were bound; onStop compares it with the current state to decide
	 * whether MainActivity must reload.
	 */
	private boolean lastVal;
	/**
	 * Each task is kept so a rerun can cancel the earlier one and so onDestroyView or onDestroy
	 * can cancel it.
	 */
	private GetUserArtistListLazyLoadingTask getUserArtistsTask;
	private FollowUserTask followUserTask;
	private GetUserPlaylistsTracksTask getUserPlaylistsTracksTask;
	private QuickScroll quickscroll;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Call before the fragment reaches onActivityCreated; otherwise the user comes only from saved
	 * state.
	 */
	public void setUser(User user){
		this.user = user;
	}

	/**
	 * Re-reads the user from the shared hash by fbid; if the hash has no entry, the current user
	 * and view are left as they are.
	 */
	public void updateUser(){
		if (user != null){
			User tempUser = Statics.getUserFromHashUsers(user.getFbid()); 
			if (tempUser != null){
				user = tempUser;
				updateView();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated when the fragment is recreated without setUser.
		outState.putSerializable("user", user);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.activity_user_detail, container, false);
	}


	/**
	 * Does nothing offline or with no signed-in user. The button text, the local user and any hash
	 * copy change before the server answers, so the screen flips at once. The fourth task argument
	 * is 0 in the unfollow branch and 1 in the follow branch.
	 */
	private void onFollow(){
		if(Statics.isNetworkConnected(mContext) && Statics.getCurrentUser() != null){
			// Cancelling the earlier request keeps a stale callback from writing the user to the
			// database after a newer toggle.
			if(followUserTask != null){
				followUserTask.cancel(true);
			}
			// The hash copy is updated too, because updateUser and other screens read follow state
			// from the hash rather than from this object.
			if(user.isFollowed()){
				btn_follow.setText(" Follow ");
				user.setFollowed(false);
				((MainActivity)mContext).hideShareAction();
				if (Statics.containsKeyInHashUsers(user.getFbid())){
					Statics.getUserFromHashUsers(user.getFbid()).setFollowed(false);
				}
				((MainActivity)mContext).refreshHashUsersList();
				followUserTask = new FollowUserTask(mContext, Statics.getCurrentUser().getID(), user.getID(), 0, true){
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						DBAdapter adapter = DBAdapter.getDbInstance(UserLastAddedFragment.this.mContext);
						adapter.addUser(UserLastAddedFragment.this.user, false);
					}
				};
				// From Honeycomb on, AsyncTask.execute runs tasks one at a time; the thread pool
				// lets this request run beside the artist and track loads.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					followUserTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					followUserTask.execute();
				}
			}
			else {
				btn_follow.setText("Unfollow");
				user.setFollowed(true);
				((MainActivity)mContext).showShareAction(UserLastAddedFragment.this);
				if (Statics.containsKeyInHashUsers(user.getFbid())){
					Statics.getUserFromHashUsers(user.getFbid()).setFollowed(true);
				}
				followUserTask = new FollowUserTask(mContext, Statics.getCurrentUser().getID(), user.getID(), 1, true){
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						DBAdapter adapter = DBAdapter.getDbInstance(UserLastAddedFragment.this.mContext);
						adapter.addUser(UserLastAddedFragment.this.user, false);
					}
				};
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					followUserTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					followUserTask.execute();
				}
			}
			updateView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The share action appears only on the signed-in user's own profile or on a followed user.
		if (user != null && (TextUtils.equals(user.getFbid(), Statics.curUserFbId) || user.isFollowed()))
			((MainActivity)mContext).showShareAction(UserLastAddedFragment.this);
		else{
			((MainActivity)mContext).hideShareAction();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After process recreation, the bundled user is replaced by the hash copy with the same
		// fbid; if the hash lacks it, user becomes null and no view below is bound.
		if (user == null && savedInstanceState != null) {
			user = (User) savedInstanceState.getSerializable("user");
			if (user != null)
				user = Statics.getUserFromHashUsers (user.getFbid());
		}

		if (mContext != null){	
			if(user!=null){	
				prefs = Statics.getMusicMapPrefs(mContext);
				imageLoader = ImageLoader.getInstance();
				// Every loading, empty or failed image shows the same placeholder; RGB_565 uses
				// two bytes per pixel instead of four, at the cost of alpha.
				options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

				ivThumb = (ImageView)getView().findViewById(R.id.ivThumb);
				// The picture URL is built from the user's fbid with a fixed size parameter.
				imageLoader.displayImage(Statics.url("https://graph.facebook.com/") + user.getFbid() + "/picture?type=large", ivThumb, options, new ImageLoadingListener(){

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						ivThumb.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}         

				});

				quickscroll = (QuickScroll) getView().findViewById(R.id.quickscroll);

				tvUserName =(TextView)getView().findViewById(R.id.tvUserName);
				tvUserName.setText(user.getFullName());

				// Number of songs
				tvNoSong = (TextView)getView().findViewById(R.id.tvNumSong);
				String text;
				// Only counts above one take the plural string, so 0 and 1 both use the singular
				// form: 0 gives the track string with 0, 3 gives the tracks string with 3.
				if (user.getNoSong()> 1)
					text = getString(R.string.user_details_tracks, user.getNoSong());
				else
					text = getString(R.string.user_details_track, user.getNoSong());
				text += ", ";
				text += user.getArtistcount() > 1 ? getString(R.string.user_details_artists, user.getArtistcount()) :
					getString(R.string.user_details_artist, user.getArtistcount());
				tvNoSong.setText(text);

				// Last updated artist and date
				tvLastUDArtist = (TextView)getView().findViewById(R.id.tvLastUDArtist);
				// A user with no artists shows only the label; otherwise the last update follows
				// it.
				text = "Added: ";
				if(user.getArtistcount() == 0)
					text = "Added: ";
				else {
					text += user.getLastUpdate();
				}

				// For example, getNoLastAdd() of 3 appends " & 2 other tracks"; 1 or less appends
				// nothing.
				if(user.getNoLastAdd()>1){
					text += " & " + (user.getNoLastAdd() - 1) +" other tracks";
				}

				tvLastUDArtist.setText(text);
				tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// A MARQUEE ellipsis scrolls only while the view is selected.
				tvLastUDArtist.setSelected(true);

				tv_update = (TextView)getView().findViewById(R.id.update_time);
				tv_update.setText(user.getLastUDString());

				list= (ListView) getView().findViewById(R.id.list_you_follow_detail);
				btn_follow = (Button) getView().findViewById(R.id.btn_follow);

				String followName = getString(R.string.user_follow_user);
				String followMsg = getString(R.string.user_follow_msg, followName);

				tvFollowMsg = (TextView) getView().findViewById(R.id.tv_follow_msg);
				tvFollowMsg.setMovementMethod(LinkMovementMethod.getInstance());
				tvFollowMsg.setText(followMsg, TextView.BufferType.SPANNABLE);

				Spannable mySpannable = (Spannable) tvFollowMsg.getText();

				tvFollowMsg.setVisibility(View.GONE);

				ClickableSpan myClickableSpan = new ClickableSpan() {

					@Override
					public void onClick(View widget) {
					}
				};

				// The span covers the last followName.length() characters, so it assumes the
				// message ends with followName; for a 30-character message and a 6-character name
				// it covers 24 to 30.
				mySpannable.setSpan(myClickableSpan, followMsg.length() - followName.length(), followMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 

				tvFollowMsg.setClickable(true);
				tvFollowMsg.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						onFollow();
					}

				});

				// The follow button is hidden when the profile matches either the stored FB_ID
				// preference or Statics.curUserFbId, so a user never follows themselves.
				if(user.getFbid().equals(prefs.getString("FB_ID", "")))
					btn_follow.setVisibility(View.GONE);
				else if(user.getFbid().equals(Statics.curUserFbId))
					btn_follow.setVisibility(View.GONE);
				else
					btn_follow.setVisibility(View.VISIBLE);

				tvFollowMsg.setVisibility(View.GONE);

				lastVal = user.isFollowed();
				if(user.isFollowed())
					btn_follow.setText("Unfollow");
				else btn_follow.setText(" Follow ");

				btn_follow.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						onFollow();
					}

				});

				if(user.getArtistcount() >0){
					list.setVisibility(View.VISIBLE);
				}
				else {
					list.setVisibility(View.GONE);
				}

				// With no cached artists, a lazy load starts. Each progress step swaps in the hash
				// copy and redraws; the final result replaces user outright. If either gives null,
				// updateView skips the redraw.
				if(user.getArtists() == null || user.getArtists().size() < 1){
					if(getUserArtistsTask != null){
						getUserArtistsTask.cancel(true);
					}
					getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, user.getFbid(), user.getID(), false, true){
						@Override
						protected void onProgressUpdate(Integer... values) {
							super.onProgressUpdate(values);
							UserLastAddedFragment.this.user = Statics.getUserFromHashUsers(UserLastAddedFragment.this.user.getFbid());
							updateView();
						}

						@Override
						protected void onPostExecute(User result) {
							super.onPostExecute(result);
							UserLastAddedFragment.this.user = result;
							updateView();
						}
					};
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getUserArtistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						getUserArtistsTask.execute();
					}
				}
				else
					updateView();

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// The artist comes from the adapter at that position, so it matches the
						// list as last drawn by showData.
						ArtistFragment fr = new ArtistFragment();
						Artist artist = mAdapter.getItem(pos);
						fr.setArtist(artist);
						fr.setUser(user);
						loadArtistFragment(fr);
					}
				});

				DBAdapter dbAdapter = DBAdapter.getDbInstance(mContext);

				// Playlists come from the local database only when none are on the user already.
				if (user.getPlaylists() == null || user.getPlaylists().size() < 1)
					user.setPlaylists(dbAdapter.getUserPlaylists(user.getID()));

				if (user.getPlaylists() != null){
					// All playlist artists for the user are read once, then shared out by playlist
					// ID.
					ArrayList<PlaylistArtist> playlistArtists = dbAdapter.getPlaylistArtists(user.getID());
					// Fill playlists that have no artists yet from the locally stored playlist artists
					for (int i = 0; i < user.getPlaylists().size(); i++){
						Playlist playlist = user.getPlaylists().get(i);
						if (playlist.getArtists() == null || playlist.getArtists().size() < 1){

							ArrayList<PlaylistArtist> artists = new ArrayList<PlaylistArtist>();
							for (int j = 0; j < playlistArtists.size(); j++)
							{
								PlaylistArtist artist = playlistArtists.get(j);
								if (artist.getPlaylistId() == playlist.getID()){
									artists.add(artist);
								}
							}
							playlist.setArtists(artists);
						}
					}

					// The rest of this block and the hash check below only log playlist artist
					// counts; they change no state.
					if (user.getPlaylists() == null || user.getPlaylists().size() < 1){
						Log.e("TagLastAdded", "UserLastAddedFragment :: "+ "user has no playlist");
					}else{
						Log.e("TagLastAdded", "UserLastAddedFragment :: "+ "user has no last added playlist artists");
						for (int i = 0; i < user.getPlaylists().size(); i++){
							Playlist playlist = user.getPlaylists().get(i);
							int artistsCount = 0;
							if (playlist.getArtists() != null){
								artistsCount = playlist.getArtists().size();
							}
							Log.i("TagLastAdded", "UserLastAddedFragment :: "+ "playlist: " + playlist.getPlaylistName() + " has " + artistsCount + " artists");
						}
					}

					User hashUser = Statics.getUserFromHashUsers(user.getFbid());
					if (hashUser != null){
						if (hashUser.getPlaylists() == null || hashUser.getPlaylists().size() < 1){
							Log.e("TagLastAdded", "UserLastAddedFragment :: "+ "hashUser has no playlist");
						}else{
							for (int i = 0; i < hashUser.getPlaylists().size(); i++){
								Playlist playlist = hashUser.getPlaylists().get(i);
								int artistsCount = 0;
								if (playlist.getArtists() != null){
									artistsCount = playlist.getArtists().size();
								}
								Log.i("TagLastAdded", "UserLastAddedFragment :: "+ "hashUser's playlist: " + playlist.getPlaylistName() + " has " + artistsCount + " artists");
							}
						}
					}

					// The first pass uses local data; the task's callback draws again but ignores
					// its result, since showData reads this.user.
					showData();

					getUserPlaylistsTracksTask = new GetUserPlaylistsTracksTask(mContext, user, false){
						@Override
						protected void onPostExecute(User result) {
							super.onPostExecute(result);

							showData();
						}
					};
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getUserPlaylistsTracksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						getUserPlaylistsTracksTask.execute();
					}
				}
			}
		}
	}

	/**
	 * Added to the back stack, so Back returns from the artist screen to this profile.
	 */
	private void loadArtistFragment(ArtistFragment fr){
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();

		fragmentTransaction.replace(R.id.frame_content, fr, "ArtistFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Builds the recent-artists list. The first ten of the sorted user artists form the base.
	 * Playlist artists newer than a cutoff are then pushed to the front, replacing same-ID entries
	 * that are older. The list is cut back to ten, and the head is flagged when it came from a
	 * playlist.
	 */
	public void showData() {
		long lastUpdateTime = 0;
		int lastUpdateArtistsCount = 0;
		Artist lastUpdatedArtist = null;

		ArrayList<Artist> artists = user.getArtists();
		// A null list is replaced with an empty one stored on the user, so later reads, including
		// onShare, see an empty list rather than null.
		if (artists == null){
			artists = new ArrayList<Artist>();
			user.setArtists(artists);
		}

		Collections.sort(artists, new ArtistSortByDate());

		// Clears both top flags on every artist before the list is rebuilt. The latest time and
		// the tie count found here feed only the log line.
		for (int i = 0; i < artists.size(); i++)
		{
			Artist artist = artists.get(i);
			artist.setTopLastAddedPlaylist(false);
			artist.setTopLastAddedSong(false);
			if (artist.getLatUpdate() > lastUpdateTime)
			{
				lastUpdateTime = artist.getLatUpdate();
				lastUpdatedArtist	 = artist;
			}
			else if (artist.getLatUpdate() == lastUpdateTime)
			{
				lastUpdateArtistsCount++;
			}
		}

		if (lastUpdatedArtist != null)
			Log.i("UserLastAddedFragment", "Last update artist:" + lastUpdatedArtist.getName() + " with time:" + lastUpdateTime + " and other artists count with same time:" + lastUpdateArtistsCount);

		// The cutoff is the smallest positive update time among the first ten; non-positive times
		// never set it.
		long leastUpdateTime = Long.MAX_VALUE;
		ArrayList<Artist> artistsArray = new ArrayList<Artist>();
		for (int i = 0; i < artists.size() && i < 10; i++)
		{
			Artist artist = artists.get(i);
			if (artist.getLatUpdate() > 0 && artist.getLatUpdate() < leastUpdateTime)
				leastUpdateTime = artist.getLatUpdate();

			artistsArray.add(artist);
		}

		// With fewer than ten artists the list has room, so the cutoff drops to -1 and any
		// playlist artist with a time of 0 or more qualifies; 7 base artists give -1.
		if (artistsArray.size() < 10)
			leastUpdateTime = -1;

		if (artistsArray.size() > 0){			
			artistsArray.get(0).setTopLastAddedSong(true);
		}

		// Merge in playlist artists that were updated more recently than the current top ten
		boolean bPlaylistArtistsAdded = false;
		if (user.getPlaylists() != null){
			for (int i = 0; i < user.getPlaylists().size(); i++)
			{
				Playlist playlist = user.getPlaylists().get(i);
				if (playlist.getArtists() != null){
					for (int j = 0; j < playlist.getArtists().size(); j++)
					{
						PlaylistArtist playlistArtist = playlist.getArtists().get(j);
						if (playlistArtist.getLatUpdate() > leastUpdateTime)
						{
							boolean bArtistAlreadyAdded = false;
							// A same-ID entry older than the playlist artist is removed and the
							// scan goes on; a same-ID entry that is as new or newer blocks the
							// insert.
							for (int k = 0; k < artistsArray.size(); k++){
								if (artistsArray.get(k).getID() == (playlistArtist.getID()))
								{
									if (artistsArray.get(k).getLatUpdate() < playlistArtist.getLatUpdate())
									{
										artistsArray.remove(k);
										continue;
									}

									bArtistAlreadyAdded = true;
									break;
								}
							}

							if (!bArtistAlreadyAdded)
							{						
								// New entries go to index 0, so the last one inserted ends up at
								// the head.
								artistsArray.add(0, Statics.getArtistFromPlaylistArtist(playlistArtist));	
								bPlaylistArtistsAdded = true;
							}
							else {
								continue;
							}

							// After an insert the cutoff is the time at index 9 when ten or more
							// entries exist. For example, an eleventh entry with time 500 over a
							// cutoff of 300 makes index 9's time the new cutoff; below ten entries
							// it stays at -1.
							if (artistsArray.size() >= 10)
								leastUpdateTime = artistsArray.get(9).getLatUpdate();
							else
								leastUpdateTime = -1;
						}
					}
				}
			}
		}

		// Trimming from index 10 drops entries from the end and keeps the newest insertions.
		while (artistsArray.size() > 10)
			artistsArray.remove(10);


		if (artistsArray.size() > 0){			
			artistsArray.get(0).setTopLastAddedSong(false);
			// The head is flagged as a playlist addition only when at least one playlist artist
			// was inserted during this call.
			if (bPlaylistArtistsAdded)
				artistsArray.get(0).setTopLastAddedPlaylist(true);
			else{
				if (user.getPlaylists() == null || user.getPlaylists().size() < 1){
					Log.e("TagLastAdded", "UserLastAddedFragment :: "+ "showData :: user has no playlist");
				}else{
					Log.e("TagLastAdded", "UserLastAddedFragment :: "+ "showData :: user has no last added playlist artists");
					for (int i = 0; i < user.getPlaylists().size(); i++){
						Playlist playlist = user.getPlaylists().get(i);
						int artistsCount = 0;
						if (playlist.getArtists() != null){
							artistsCount = playlist.getArtists().size();
						}
						Log.i("TagLastAdded", "UserLastAddedFragment :: "+ "showData :: playlist: " + playlist.getPlaylistName() + " has " + artistsCount + " artists");
					}
				}
			}
		}

		// A new adapter is built on every call, so the list always shows exactly artistsArray.
		mAdapter = new SimpleArtistListAdapter(mContext, artistsArray, false);

		// The list is looked up again if it is not bound yet; quickscroll is set only in
		// onActivityCreated.
		if(list == null){
			list = (ListView) getView().findViewById(R.id.list_you_follow_detail);
		}
		if(list != null){
			list.setAdapter(mAdapter);
		}


		// The scroller is re-initialised against each new adapter.
		quickscroll.init(3, list, mAdapter, 1);
		quickscroll.setFixedSize(1);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
	}

	/**
	 * Refreshes the button text and rebuilds the list; it needs btn_follow and quickscroll from
	 * onActivityCreated.
	 */
	public void updateView(){
		if(user != null){
			if(user.isFollowed()){
				btn_follow.setText("Unfollow");
			}
			else{
				btn_follow.setText(" Follow ");
			}
			showData();
		}
	}

	/**
	 * The user is set before the fragment is attached, so onActivityCreated finds it without saved
	 * state.
	 */
	public static Fragment newInstance(User user){
		UserLastAddedFragment fragment = new UserLastAddedFragment();
		fragment.setUser(user);
		return fragment;
	}	

	@Override
	public void onStop() {
		// Only a change in follow state since the views were bound asks MainActivity to reload.
		if(user != null && lastVal != user.isFollowed() && mContext != null)
			((MainActivity)mContext).setHasReload(true);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Detaches the view from its parent and cancels the loading tasks, so no callback updates
		// a view that is gone. A follow request still running ends and saves the user; it is
		// cancelled only when the fragment itself goes, in onDestroy.
		if (getView() != null)
			((ViewGroup) getView().getParent()).removeView(getView());
		if(getUserArtistsTask != null){
			getUserArtistsTask.cancel(true);
		}
		if(getUserPlaylistsTracksTask != null){
			getUserPlaylistsTracksTask.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if(followUserTask != null){
			followUserTask.cancel(true);
		}
		super.onDestroy();
	}

	String[] _methodStrings = { "Sort", "A - Z" };

	@Override
	public void onShare() {
		// The first artist in getArtists() names the share; with none, the link alone is shared. For
		// example, four artists gives the first name and "3" others, while an artist count of 1
		// picks the singular string.
		String sharedUrl = "http://music-share.example/web/" + user.getUserName();
		String shareBody;
		if (user.getArtists() == null || user.getArtists().isEmpty())
			shareBody = ""; // no artist loaded: the link alone
		else if (TextUtils.equals(Statics.curUserFbId, user.getFbid())){
			if (user.getArtistcount() == 1)
				shareBody = getString(R.string.share_user_current_user_, user.getArtists().get(0).getName());
			else
				shareBody = getString(R.string.share_user_current_user, user.getArtists().get(0).getName(), user.getArtists().size() - 1);
		}
		else {
			if (user.getArtistcount() == 1)
				shareBody = getString(R.string.share_user_other_user_, user.getFirstName(), user.getArtists().get(0).getName());
			else
				shareBody = getString(R.string.share_user_other_user, user.getFirstName(), user.getArtists().get(0).getName(), user.getArtists().size() - 1);
		}
		// With no artists the text is a newline followed by the link.
		shareBody += "\n" + sharedUrl;
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

		// A chooser lets the user pick the receiving app each time.
		startActivity(Intent.createChooser(sharingIntent, "Share"));
	}
}
