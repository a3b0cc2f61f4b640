/*
 * Shows one user's profile: picture, name, track and artist counts, a follow button and a list of
 * the user's artists in two sorted groups. onActivityCreated wires the views and either starts a
 * lazy-loading task for the artists or renders at once. Task callbacks, follow toggles and
 * updateUser all end in updateView, which calls showData to rebuild or refresh the grouped
 * adapter. The user object is swapped several times for its entry in the shared Statics user map.
 * setUser or newInstance must supply the user before the activity is created, unless it is
 * restored from saved state.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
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
import com.selderia.playlist.providers.GetUserArtistListLazyLoadingTask;
import com.selderia.playlist.utils.ArtistSort;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnShareListener so MainActivity's share action, enabled through
 * showShareAction(this), calls back into onShare.
 */
public class UserArtistsFragment extends Fragment implements MainActivity.OnShareListener {

	private TextView tvUserName;
	private TextView tvNoSong;
	private TextView tvLastUDArtist;
	private TextView tvFollowMsg;
	private TextView tv_update;
	private ImageView ivThumb;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ListView list;
	private ProgressDialog pd;
	private QuickScroll quickscroll;
	private ArtistGroupedListAdapter mAdapter;
	private Button btn_follow;
	private SharedPreferences prefs;
	/**
	 * Follow state captured when the views are set up; onStop compares it with the current state
	 * to decide whether MainActivity must reload.
	 */
	private boolean lastVal;
	private User user;
	private GetUserArtistListLazyLoadingTask getUserArtistsTask;
	private Activity mContext;
	private FollowUserTask followUserTask;
	/**
	 * List position last tapped; showData scrolls back to it after returning from ArtistFragment,
	 * then resets it to 0, so position 0 is never restored.
	 */
	private int itemClickPosition;
	/**
	 * Reused containers: each showData clears and refills them, so an existing adapter can be
	 * refreshed with notifyDataSetChanged.
	 */
	private ArrayList<Artist> matchArtist, otherArtist;
	String[] _methodStrings = {"Sort", "A - Z"};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is later cast to MainActivity in onFollow, onResume and onStop, so this
		// fragment needs a MainActivity host.
		mContext = activity;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Re-reads the shared copy by fbid and redraws; does nothing when no user is set or the map
	 * has no entry.
	 */
	public void updateUser() {
		if (user != null) {
			User tempUser = Statics.getUserFromHashUsers(user.getFbid());
			if (tempUser != null) {
				this.user = tempUser;
				updateView();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onActivityCreated reads this back and then swaps it for the map entry with the same
		// fbid.
		outState.putSerializable("user", user);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.activity_user_detail, container, false);
	}
	
	/**
	 * Updates the UI and both user copies first, then sends the request; the follow branch passes
	 * 1 to FollowUserTask and the unfollow branch passes 0.
	 */
	private void onFollow()
	{
		if (!Statics.isNetworkConnected(mContext)) return;
		if (Statics.getCurrentUser() == null) return;
		// Cancels a still-running request so that fast repeated taps leave only the latest toggle
		// running.
		if(followUserTask != null) {
			followUserTask.cancel(true);
		}
		if (user.isFollowed()) {
			btn_follow.setText(" Follow ");
			user.setFollowed(false);
			if (Statics.containsKeyInHashUsers(user.getFbid()))
				Statics.getUserFromHashUsers(user.getFbid()).setFollowed(false);
			followUserTask = new FollowUserTask(mContext, Statics.getCurrentUser().getID(), user.getID(), 0, true) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					DBAdapter adapter = DBAdapter.getDbInstance(mContext);
					// On completion the user, as it is at that moment, is written to the local
					// database.
					adapter.addUser(user, false);
				}
			};
			// On HONEYCOMB and later the thread pool runs the task in parallel with other
			// AsyncTasks instead of on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				followUserTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				followUserTask.execute();
			}
		} else {
			btn_follow.setText("Unfollow");
			user.setFollowed(true);
			((MainActivity)mContext).showShareAction(this);
			if (Statics.containsKeyInHashUsers(user.getFbid()))
				Statics.getUserFromHashUsers(user.getFbid()).setFollowed(true);
			followUserTask = new FollowUserTask(mContext, Statics.getCurrentUser().getID(), user.getID(), 1, true) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					DBAdapter adapter = DBAdapter.getDbInstance(mContext);
					adapter.addUser(user, false);
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				followUserTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				followUserTask.execute();
			}
		}
		updateView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (user != null && (user.getFbid().equals(Statics.curUserFbId) || user.isFollowed()))
			((MainActivity)mContext).showShareAction(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recreation the saved user is replaced by the map entry; if the map has none, user
		// becomes null and setup stops at the check below.
		if (user == null && savedInstanceState != null){
			user = (User) savedInstanceState.getSerializable("user");
			if (user != null)
				user = Statics.getUserFromHashUsers(user.getFbid());
		}
		if (mContext == null) return;
		if (user == null) return;
		prefs = Statics.getMusicMapPrefs(mContext);
		quickscroll = (QuickScroll) getView().findViewById(R.id.quickscroll);
		quickscroll.setVisibility(View.GONE);
		pd = new ProgressDialog(mContext);
		pd.setMessage("Loading Artists ...");
		pd.setCancelable(false);
		// Non-cancelable; dismissed by showData or by the loader's onPostExecute.
		pd.show();

		// Imageloader
		imageLoader = ImageLoader.getInstance();

		// One placeholder covers loading, empty URI and failure; RGB_565 uses 2 bytes per pixel
		// instead of 4, and results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ivThumb = (ImageView) getView().findViewById(R.id.ivThumb);

		// The picture URL is built from the user's fbid.
		imageLoader.displayImage(
				Statics.url("https://graph.facebook.com/") + user.getFbid()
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
		// end Imageloader

		tvUserName = (TextView) getView().findViewById(R.id.tvUserName);
		tvUserName.setText(user.getFullName());
		tvNoSong = (TextView) getView().findViewById(R.id.tvNumSong);
		// Only counts above 1 take the plural string, so 0 and 1 both use the singular: 1 gives
		// the track form, 5 the tracks form.
		String shortTxt = user.getNoSong() > 1 ? getString(R.string.user_details_tracks,
				user.getNoSong()) : getString(R.string.user_details_track,
				user.getNoSong());
		shortTxt += ", ";
		shortTxt += user.getArtistcount() > 1 ? getString(R.string.user_details_artists,
				user.getArtistcount()) : getString(R.string.user_details_artist,
				user.getArtistcount());

		tvNoSong.setText(shortTxt);

		tvLastUDArtist = (TextView) getView().findViewById(R.id.tvLastUDArtist);
		// Both branches start with "Added: "; the last update is appended only when the user has
		// artists.
		String add = user.getArtistcount() == 0 ? "Added: " : "Added: "
				+ user.getLastUpdate();
		// With getNoLastAdd() of 4 the text gains " & 3 other tracks"; 1 or less adds nothing.
		add = user.getNoLastAdd() > 1 ? add + " & "
				+ (user.getNoLastAdd() - 1) + " other tracks" : add;
		tvLastUDArtist.setText(add);

		tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A marquee only scrolls while the view is selected.
		tvLastUDArtist.setSelected(true);

		tv_update = (TextView) getView().findViewById(R.id.update_time);
		tv_update.setText(user.getLastUDString());
		list = (ListView) getView().findViewById(R.id.list_you_follow_detail);
		if(mAdapter!=null) list.setAdapter(mAdapter);

		btn_follow = (Button) getView().findViewById(R.id.btn_follow);

		// Make the spannable substring clickable
		String text = getString(R.string.user_follow_user);
		// The span below covers the last text.length() characters of fullText, so the format must
		// place text at the very end: with fullText 30 chars and text 6, the span is 24 to 30.
		String fullText = getString(R.string.user_follow_msg, text);
		tvFollowMsg = (TextView) getView().findViewById(R.id.tv_follow_msg);

		tvFollowMsg.setMovementMethod(LinkMovementMethod.getInstance());
		tvFollowMsg.setText(fullText, TextView.BufferType.SPANNABLE);
		Spannable mySpannable = (Spannable) tvFollowMsg.getText();

		// Hidden for now; updateView and showData decide its final visibility.
		tvFollowMsg.setVisibility(View.GONE);

		// The span's own onClick is empty; taps reach onFollow through the view's click listener.
		ClickableSpan myClickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
			}
		};
		mySpannable.setSpan(myClickableSpan, fullText.length()
				- text.length(), fullText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvFollowMsg.setClickable(true);
		tvFollowMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFollow();
			}
		});

		// The logged-in user cannot follow themselves
		if (user.getFbid().equals(prefs.getString("FB_ID", ""))) {
			btn_follow.setVisibility(View.GONE);
			tvFollowMsg.setVisibility(View.GONE);
		}
		else if (user.getFbid().equals(Statics.curUserFbId)) {
			btn_follow.setVisibility(View.GONE);
			tvFollowMsg.setVisibility(View.GONE);
		} else {
			btn_follow.setVisibility(View.VISIBLE);
			tvFollowMsg.setVisibility(View.VISIBLE);
		}
		
		// Update
		lastVal = user.isFollowed();
		if (user.isFollowed()) {
			btn_follow.setText("Unfollow");
		} else {
			btn_follow.setText(" Follow ");
		}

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
		// Drops any loader left from an earlier setup so two loaders never update the same view.
		if (getUserArtistsTask != null) {
			getUserArtistsTask.cancel(true);
		}
		
		// Load the user's artists when they are not loaded yet
		if ((user.getArtists() == null || user.getArtists().size() < 1)) {
			getUserArtistsTask = new GetUserArtistListLazyLoadingTask(
					mContext, user.getFbid(), user.getID(), true, true) {
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					if (user != null) {
						// Update from hashmap
						user = Statics.getUserFromHashUsers(user.getFbid());
						updateView();
					}
				}

				@Override
				protected void onPostExecute(User result) {
					pd.dismiss();
					super.onPostExecute(result);
					// The task's returned user replaces the field before the redraw.
					user = result;
					updateView();
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getUserArtistsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getUserArtistsTask.execute();
			}
		} else {
			updateView();
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ArtistFragment fr = new ArtistFragment();
				Artist artist = mAdapter.getItem(pos);
				fr.setArtist(artist);
				fr.setUser(user);
				// The tapped position is stored after the transaction so showData can scroll back
				// to it when this view is rebuilt.
				loadArtistFragment(fr);
				itemClickPosition = pos;

			}
		});
	}
	
	private void loadArtistFragment(final ArtistFragment fr) {
		FragmentManager fm = getActivity().getSupportFragmentManager(); 
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.frame_content, fr, "ArtistFragment");
		// With the back stack entry, Back returns here and onActivityCreated runs again on the new
		// view.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	/**
	 * Picks the visible artists, splits them by isHasArtist into two groups, sorts each with
	 * ArtistSort and hands them to the adapter.
	 */
	public void showData() {
		pd.dismiss();
		
		// Followed user or current user: show all artists; otherwise only the top 10
		List<Artist> data = null;
		// A non-followed user with 25 artists, all loaded, shows only the first 10 plus the follow
		// message; with 10 or fewer, all are shown.
		if (user.isFollowed() || user.getFbid().equals(Statics.curUserFbId)) {
			data = user.getArtists();
			tvFollowMsg.setVisibility(View.GONE);
			tvFollowMsg.findViewById(R.id.tv_follow_msg).setVisibility(View.GONE);
		} else {
			//TOP 10
			if (user.getArtistcount() > 10 && user.getArtists().size() > 10) {
				data = user.getArtists().subList(0, 10);
				tvFollowMsg.findViewById(R.id.tv_follow_msg).setVisibility(View.VISIBLE);
			} else {
				data = user.getArtists();
				tvFollowMsg.findViewById(R.id.tv_follow_msg).setVisibility(View.GONE);
			}
		}
		
		// Becomes true when either group list or the ListView is newly created, which forces a new
		// adapter.
		boolean bListLoaded = false;

		if (matchArtist == null) {
			matchArtist = new ArrayList<Artist>();
			bListLoaded = true;
		}				
		matchArtist.clear();
			
		if (otherArtist == null) {
			otherArtist = new ArrayList<Artist>();
			bListLoaded = true;			
		}
			
		otherArtist.clear();
			
		if (data != null) {
			for ( int i=0 ; i< data.size(); ++i) {
				Artist artist = data.get(i);
				if (artist.isHasArtist()) {					
					matchArtist.add(artist);
				} else {
					otherArtist.add(artist);
				}
			}
		}
		
		if (list == null) {
			list			= (ListView) getView().findViewById(R.id.list_you_follow_detail);
			bListLoaded		= true;
		}
		
		if (matchArtist.size() > 0) {						
			Collections.sort(matchArtist, new ArtistSort());
		}
		
		if (otherArtist.size() > 0) {			
			Collections.sort(otherArtist, new ArtistSort());
		}
		
		// Set data to mAdapter		
		if (mAdapter != null && ! bListLoaded) {			
			mAdapter.notifyDataSetChanged();
		} else {
			
			Pair<List<Artist>, List<Artist>> pairList = new Pair<List<Artist>, List<Artist>> (matchArtist, otherArtist);			
			mAdapter 		= new ArtistGroupedListAdapter(mContext, pairList, false);			
			list.setAdapter(mAdapter);

		}
		
		// The selection is restored after a 1000 ms delay, and only if the position still exists
		// in the adapter.
		if (list != null && itemClickPosition > 0 && mAdapter.getCount() > itemClickPosition) {
			list.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					list.setSelection(itemClickPosition);
					itemClickPosition = 0;
					
				}
			}, 1000);
		}
	}
	
	/**
	 * Sets the button text; for non-followed users the follow message is shown here and showData
	 * may hide it again.
	 */
	public void updateView() {
		if (user != null) {
			if (user.isFollowed()) {
				btn_follow.setText("Unfollow");
			} else {
				btn_follow.setText(" Follow ");
				tvFollowMsg.setVisibility(View.VISIBLE);
			}
	
			showData();
		}
	}

	@Override
	public void onStop() {
		// Ask the main list to reload when the follow state changed
		if (user != null && lastVal != user.isFollowed())
		{
			if (mContext != null)
				((MainActivity) mContext)
					.setHasReload(true);
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Detaches the view from its parent before the framework destroys it.
		if (getView() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		if (getUserArtistsTask != null) {
			getUserArtistsTask.cancel(true);
		}
		// Cleared so the next showData builds a new adapter for the new ListView.
		mAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// A follow request outlives the view, so that it ends and saves the user
		if (followUserTask != null) {
			followUserTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onShare() {
		// The body is the share text followed by a newline and the profile URL built from the user
		// name.
		String shareBody = "";
		String url = "http://selderia.me/web/"+user.getUserName();
		if (user.getArtists() == null || user.getArtists().isEmpty())
			shareBody = ""; // no artist loaded: the link alone
		else if (TextUtils.equals(Statics.curUserFbId, user.getFbid())) {
			// The singular string depends on getArtistcount() being 1, while the plural count uses
			// the loaded list: 4 loaded artists give the first name and 3.
			if (user.getArtistcount() == 1)
				shareBody = getString(R.string.share_user_current_user_, user.getArtists().get(0).getName());
			else shareBody = getString(R.string.share_user_current_user,
					user.getArtists().get(0).getName(), user.getArtists().size() - 1);
		} else {
			if (user.getArtistcount() == 1)
				shareBody = getString(R.string.share_user_other_user_, user.getFirstName(),
						user.getArtists().get(0).getName());
			else shareBody = getString(R.string.share_user_other_user,
					user.getFirstName(), user.getArtists().get(0).getName(),
					user.getArtists().size() - 1);
		}
		shareBody += "\n"+url;
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		// Shows the system chooser so the user picks the target app.
		startActivity(Intent.createChooser(sharingIntent, "Share"));
	}
	
	/**
	 * Needs an adapter, which exists only after showData has run and until onDestroyView.
	 */
	public void sortAscending(){
		mAdapter.sortAscending();
	}
	
	/**
	 * Sets the user directly; it is saved into the instance state only later, by
	 * onSaveInstanceState.
	 */
	public static Fragment newInstance(User user){
		UserArtistsFragment fragment = new UserArtistsFragment();
		fragment.setUser(user);
		return fragment;
	}

}
