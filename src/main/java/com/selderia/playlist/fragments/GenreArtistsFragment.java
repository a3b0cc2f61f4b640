/*
 * Shows one user's profile header and a list of that user's artists tagged with a chosen genre,
 * and lets the viewer follow or unfollow the user. setUser and setGenre (or the saved state)
 * supply the data; onActivityCreated binds the header, loads the artist list if none is present,
 * and then calls updateView, which syncs the follow button and runs showData to filter, group and
 * sort the artists into the adapter. onFollow changes the follow flag locally first and then sends
 * it to the server, saving the user to the local database when the request ends. onStop asks
 * MainActivity to reload when the follow state changed while this screen was up.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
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
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.ArtistGroupedListAdapter;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.providers.FollowUserTask;
import com.selderia.playlist.providers.GetUserArtistListTask;
import com.selderia.playlist.utils.ArtistSort;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GenreArtistsFragment extends Fragment implements
		MainActivity.OnShareListener {
	/**
	 * The profile on display; the artist-list task replaces it with its fetched result, and on
	 * recreation it is restored from the cache by fbid.
	 */
	private User user;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageView ivThumb;
	private TextView tvUserName, tvNoSong, tvLastUDArtist, tv_update;
	/**
	 * Loading dialog shown in onActivityCreated; showData, the artist-task callback and
	 * onDestroyView each dismiss it.
	 */
	private ProgressDialog pd;
	private QuickScroll quickscroll;
	private SharedPreferences prefs;
	private TextView tvFollowMsg;
	/**
	 * Follow state captured when the view is bound, compared in onStop to detect a change.
	 */
	private boolean lastVal;
	private ListView list;
	private Activity mContext;
	private Button btn_follow;
	/**
	 * The latest follow request; a new tap cancels the previous one and onDestroy cancels whatever
	 * is left.
	 */
	private FollowUserTask followUserTask;
	private ArtistGroupedListAdapter mAdapter;
	/**
	 * Genre name that showData matches, ignoring case, against each artist's genre names; set
	 * through setGenre and kept in saved state.
	 */
	private String genre;
	String[] _methodStrings = {"Sort", "A - Z"};

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are saved so onActivityCreated can rebuild the screen when setUser and
		// setGenre were not called again.
		outState.putSerializable("user", user);
		outState.putString("genre", genre);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflation happens here; every view lookup and binding waits for onActivityCreated,
		// when getView() returns this layout.
		return inflater.inflate(R.layout.activity_user_detail, container, false);

	}

	/**
	 * Toggles the follow state; it does nothing when offline or with no signed-in user. The label,
	 * the user flag and any cached user with the same fbid change before the server answers;
	 * action code 1 follows and 0 unfollows, and the finished task saves the user to the database.
	 */
	private void onFollow() {
		if (!Statics.isNetworkConnected(mContext))
			return;
		if (Statics.getCurrentUser() == null)
			return;
		// Cancelling the pending request leaves only the newest one to reach onPostExecute and
		// save the user.
		if(followUserTask != null){
			followUserTask.cancel(true);
		}
		if (user.isFollowed()) {
			btn_follow.setText(" Follow ");
			user.setFollowed(false);
			if (Statics.containsKeyInHashUsers(user.getFbid()))
				Statics.getUserFromHashUsers(user.getFbid()).setFollowed(false);
			followUserTask = new FollowUserTask(mContext, Statics.getCurrentUser().getID(),
					user.getID(), 0,true){
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					DBAdapter adapter = DBAdapter.getDbInstance(mContext);
					adapter.addUser(user, false);
				}
				
			};
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
			// executor lets this request run beside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				followUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				followUserTask.execute();
			}
			
		} else {
			btn_follow.setText("Unfollow");
			user.setFollowed(true);
			((MainActivity) mContext).showShareAction(this);
			if (Statics.containsKeyInHashUsers(user.getFbid()))
				Statics.getUserFromHashUsers(user.getFbid()).setFollowed(true);
			followUserTask = new FollowUserTask(mContext, Statics.getCurrentUser().getID(),
					user.getID(), 1,true){
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					DBAdapter adapter = DBAdapter.getDbInstance(mContext);
					adapter.addUser(user, false);
				}
				
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				followUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				followUserTask.execute();
			}
		}
		updateView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sharing is offered only for the signed-in user's own profile or a followed user.
		if(user != null && (TextUtils.equals(user.getFbid(), Statics.curUserFbId) || user.isFollowed())) {
			((MainActivity) mContext).showShareAction(this);
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the fragment is recreated without setUser, the user and genre are read from saved
		// state. The user is then swapped for the cached instance with the same fbid.
		if (user == null) {
			if (savedInstanceState != null) {
				user = (User) savedInstanceState.getSerializable("user");
				if (user != null)
					user = Statics.getUserFromHashUsers(user.getFbid());
				genre = savedInstanceState.getString("genre");
			}
		}
		// With no activity or no user there is nothing to bind, and the screen stays empty.
		if(mContext == null) return;
		if(user == null) return;
		
		prefs = Statics.getMusicMapPrefs(mContext);
		quickscroll = (QuickScroll) getView().findViewById(R.id.quickscroll);
		// The dialog cannot be cancelled, so it blocks input until the list is built.
		pd = new ProgressDialog(mContext);
		pd.setMessage("Loading...");
		pd.setCancelable(false);
		pd.show();

		imageLoader = ImageLoader.getInstance();
		// The same placeholder covers loading, an empty URI and failure; RGB_565 uses 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ivThumb = (ImageView) getView().findViewById(R.id.ivThumb);
		// The picture comes from the Graph picture URL for the user's fbid; only completion is
		// handled, and it sets the bitmap directly.
		imageLoader.displayImage(Statics.url("https://graph.facebook.com/") + user.getFbid()
				+ "/picture?type=large", ivThumb, options,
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
						ivThumb.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		tvUserName = (TextView) getView().findViewById(R.id.tvUserName);
		tvUserName.setText(user.getFullName());
		tvNoSong = (TextView) getView().findViewById(R.id.tvNumSong);
		String noSong = "";
		// Counts above 1 pick the plural template and 0 or 1 the singular one, so 1 track and 3
		// artists give the track form, ", " and the artists form.
		if (user.getNoSong() > 1) {
			noSong = getString(R.string.user_details_tracks, user.getNoSong());
		} else {
			noSong = getString(R.string.user_details_track, user.getNoSong());
		}

		noSong += ", ";
		noSong += user.getArtistcount() > 1 ? getString(
				R.string.user_details_artists, user.getArtistcount())
				: getString(R.string.user_details_artist, user.getArtistcount());
		tvNoSong.setText(noSong);

		tvLastUDArtist = (TextView) getView().findViewById(R.id.tvLastUDArtist);
		String addedArtist;
		// With no artists only the label is shown; a last-added count of 4 appends " & 3 other
		// tracks".
		if (user.getArtistcount() == 0)
			addedArtist = "Added: ";
		else
			addedArtist = "Added: " + user.getLastUpdate();
		if (user.getNoLastAdd() > 1) {
			addedArtist += " & " + (user.getNoLastAdd() - 1) + " other tracks";
		}
		tvLastUDArtist.setText(addedArtist);
		// A marquee only scrolls while its view is selected.
		tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tvLastUDArtist.setSelected(true);
		
		tv_update = (TextView) getView().findViewById(R.id.update_time);
		tv_update.setText(user.getLastUDString());
		

		list = (ListView) getView().findViewById(R.id.list_you_follow_detail);

		btn_follow = (Button) getView().findViewById(R.id.btn_follow);
		String username = getString(R.string.user_follow_user);
		String msg = getString(R.string.user_follow_msg, username);
		tvFollowMsg = (TextView) getView().findViewById(
				R.id.tv_follow_msg);
		tvFollowMsg.setMovementMethod(LinkMovementMethod.getInstance());
		tvFollowMsg.setText(msg, TextView.BufferType.SPANNABLE);
		Spannable mySpannable = (Spannable) tvFollowMsg.getText();
		tvFollowMsg.setVisibility(View.GONE);

		// The span's own click does nothing; taps on the message reach onFollow through the view's
		// click listener.
		ClickableSpan myClickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
			}
		};

		// Make the trailing user name part of the message clickable
		mySpannable.setSpan(myClickableSpan, msg.length() - username.length(),
				msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvFollowMsg.setClickable(true);
		tvFollowMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFollow();
			}
		});

		// Follow controls are hidden for the signed-in user's own profile, checked against both
		// the fbid in preferences and Statics.curUserFbId.
		if (user.getFbid().equals(prefs.getString("FB_ID", ""))) {
			btn_follow.setVisibility(View.GONE);
			tvFollowMsg.setVisibility(View.GONE);
		}
		else if(user.getFbid().equals(Statics.curUserFbId)) {
			btn_follow.setVisibility(View.GONE);
			tvFollowMsg.setVisibility(View.GONE);
		}else {
			btn_follow.setVisibility(View.VISIBLE);
			tvFollowMsg.setVisibility(View.VISIBLE);
		}

		lastVal = user.isFollowed();

		if (user.isFollowed())
			btn_follow.setText("Unfollow");
		else
			btn_follow.setText(" Follow ");

		btn_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFollow();
			}
		});
		if (user.getArtistcount() > 0) {
			list.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.GONE);
		}
		// Artists are fetched only when none are loaded; the callback swaps in the fetched user
		// before rebuilding the list, and otherwise the list is built at once.
		if (user.getArtists() == null || user.getArtists().size() < 1) {
			new GetUserArtistListTask(mContext, user.getFbid(), user.getID()
					+ "", true,false) {

				@Override
				protected void onPostExecute(User result) {
					pd.dismiss();
					super.onPostExecute(result);
					user = result;
					updateView();

				}

			}.execute();
		} else {
			updateView();
		}

		// The tapped artist is read from the current adapter and opened with this user.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				ArtistFragment fr = new ArtistFragment();
				Artist artist = mAdapter.getItem(pos);
				fr.setArtist(artist);
				fr.setUser(user);
				loadArtistFragment(fr);
			}

		});

	}

	private void loadArtistFragment(ArtistFragment fr) {
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		// Replacing frame_content and adding to the back stack lets Back return to this list.
		fragmentTransaction.replace(R.id.frame_content, fr, "ArtistFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	
	/**
	 * Needs genre and the user's artist list to be set. Because of the break, an artist with
	 * several matching genre names is added only once. The matches are then split by isHasArtist,
	 * each group is sorted with ArtistSort, and the pair (matching, other) is given to the grouped
	 * adapter in that order.
	 */
	public void showData() {
		pd.dismiss();

		// Keep only the artists tagged with the selected genre
		List<Artist> artists = new ArrayList<Artist>();
		List<Artist> userArtists = user.getArtists();
		for (int i = 0; i < userArtists.size(); i++) {
			Artist userArtist = userArtists.get(i);
			ArrayList<String> genreNames = userArtist.getGenreNames();
			if(genreNames != null)
			for(String genreName : genreNames){
				if (genreName.toLowerCase(Locale.getDefault()).equals(genre.toLowerCase(Locale.getDefault()))){
					artists.add(userArtist);
					break;
				}
			}
				
		}
		

		tvFollowMsg.setVisibility(View.GONE);
		tvFollowMsg.findViewById(R.id.tv_follow_msg).setVisibility(
				View.GONE);

		ArrayList<Artist> matchArtist = new ArrayList<Artist>();
		ArrayList<Artist> otherArtist = new ArrayList<Artist>();
		for (Artist artist : artists) {
			if (artist.isHasArtist()) {
				matchArtist.add(artist);
			} else {
				otherArtist.add(artist);
			}
		}

		// If the field is unset, the list is looked up from the current view.
		if (list == null)
			list = (ListView) getView().findViewById(R.id.list_you_follow_detail);
		Collections.sort(matchArtist, new ArtistSort());
		Collections.sort(otherArtist, new ArtistSort());

		mAdapter = new ArtistGroupedListAdapter(mContext, new Pair<List<Artist>, List<Artist>>(
				matchArtist, otherArtist), false);
		
		if (list != null){
			list.setAdapter(mAdapter);
		}

		// The fast-scroll bar is bound again to each new adapter, with its indicator text at 48dp.
		quickscroll.init(3, list, mAdapter, 1);
		quickscroll.setFixedSize(1);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
	}

	/**
	 * Returns when no user is set; otherwise it sets the button label from isFollowed and rebuilds
	 * the list.
	 */
	public void updateView() {
		if (user == null)
			return;
		if (user.isFollowed()) {
			btn_follow.setText("Unfollow");
		} else {
			btn_follow.setText(" Follow ");
			tvFollowMsg.setVisibility(View.VISIBLE);
		}
		showData();
	}

	@Override
	public void onStop() {
		// MainActivity is told to reload only if the follow state differs from the one captured
		// when the view was bound.
		if (user != null)
			if (lastVal != user.isFollowed() && mContext != null)
				((MainActivity) mContext).setHasReload(true);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// The view is removed from its parent and the loading dialog closed with it. A follow
		// request still running ends and saves the user; it is cancelled in onDestroy.
		if (getView() != null) {
			ViewGroup parentView = (ViewGroup) getView().getParent();
			parentView.removeView(getView());
		}
		if(pd != null){
			pd.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// A request that is still running is cancelled, so its save to the database does not
		// happen.
		if(followUserTask != null){
			followUserTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onShare() {
		// The profile link is built from the user name and always comes after a newline at the end
		// of the text.
		String sharedUrl = "http://share-site.example/web/" + user.getUserName();
		String shareBody;
		if (user.getArtists() == null || user.getArtists().isEmpty())
			shareBody = ""; // no artist loaded: the link alone
		else if(TextUtils.equals(Statics.curUserFbId, user.getFbid())){
			// A count of 1 uses the single-artist template. Otherwise the first artist is named
			// along with the number of others, so 5 artists give the first name and 4.
			if (user.getArtistcount() == 1) {
				shareBody = getString(R.string.share_user_current_user_, user
						.getArtists().get(0).getName());
			} else {
				shareBody = getString(R.string.share_user_current_user,
						user.getArtists().get(0).getName(),
						user.getArtists().size() - 1);
			}
		} else {
			// The single-artist template is chosen from getArtistcount, but the count of others
			// comes from the loaded list size: 4 loaded artists give the first name, the first
			// artist and 3.
			if (user.getArtistcount() == 1) {
				shareBody = getString(R.string.share_user_other_user_,
						user.getFirstName(), user.getArtists().get(0).getName());
			} else {
				shareBody = getString(R.string.share_user_other_user, user.getFirstName(),
						user.getArtists().get(0).getName(), user.getArtists()
								.size() - 1);
			}

		}

		shareBody += "\n" + sharedUrl;
		// Plain text is sent through ACTION_SEND behind a chooser.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share"));
	}

	/**
	 * Relies on mAdapter, which exists only after showData has run.
	 */
	public void sortAscending() {
		mAdapter.sortAscending();
	}

	/**
	 * Only the user is set here; setGenre must still be called before the list is built.
	 */
	public  static Fragment newInstance(User user) {
		GenreArtistsFragment fragment = new GenreArtistsFragment();
		fragment.setUser(user);
		return fragment;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

}
