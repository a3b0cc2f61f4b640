/*
 * Shows one user's playlists in a list and keeps them in step with both the local database and the
 * server. init first merges artists stored locally into each playlist of mUser and fills the list,
 * then starts a background task whose result replaces mUser and rebuilds the adapter. Tapping a
 * playlist opens a PlaylistTracksFragment, fetching its songs first when none are stored locally,
 * or opening at once and refreshing afterwards. Each kind of background task is kept in a field so
 * a new request cancels the older one and onDestroy cancels them all. setUser should run before
 * the view is created, because init, the click handlers and onShare all read mUser.
 */
package com.selderia.playlist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.Objects.PlaylistArtist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.DBAdapter;
import com.selderia.playlist.adapters.UserPlaylistsAdapter;
import com.selderia.playlist.providers.DeletePlaylistTask;
import com.selderia.playlist.providers.GetUserByTypeTask;
import com.selderia.playlist.providers.GetUserPlaylistsListTask;
import com.selderia.playlist.providers.GetUserSongsFromPlaylistsListTask;
import com.selderia.playlist.providers.RenamePlaylistTask;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment implements
	GetUserByTypeTask.GetDataListener, MainActivity.OnShareListener {

	private final String TAG = "PlaylistFragment";
	private User mUser;
	private ListView list;
	private Activity mContext;
	private GetUserByTypeTask mTask;
	private View mLoadingLayout;
	private UserPlaylistsAdapter uAdapter;
	/**
	 * Last track screen opened from this list, kept so a later background refresh can reach it
	 * through updatePlaylistTracks.
	 */
	private PlaylistTracksFragment fragment;
	private GetUserPlaylistsListTask getPlaylistsTask;
	private GetUserSongsFromPlaylistsListTask getSongsFromPlaylistTask;
	/**
	 * Set only in setUser, and only to true; init reads it to decide whether the list gets the
	 * rename/delete context menu.
	 */
	private boolean isCurrentUser;
	
	public PlaylistFragment() {
	}

	public void setUser(User user) {
		mUser = user;
		// Compares IDs by value with the logged-in user from Statics, so this flag marks the
		// user's own playlists.
		if (mUser.getID() == Statics.getCurrentUser().getID()) {
			isCurrentUser = true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the Context for database access, Toasts and the background tasks, which can
		// outlive the click that started them.
		mContext = activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the layout params on the XML root are not applied; the
		// lint warning for that is suppressed above.
		View v = inflater.inflate(R.layout.activity_you_follow, null);
		init(v);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	// Buttons for finding other users
	private Button find_similar, find_fb_friend, find_by_name;
	private LinearLayout group_find;
	

	/**
	 * A new adapter is built on each call because the server refresh replaces mUser with a new
	 * object, so the adapter must be pointed at the new playlist list; a null list is passed when
	 * there is no user.
	 */
	private void initList(View view) {
		if (mUser != null) {
			uAdapter = new UserPlaylistsAdapter(getActivity(), mUser.getPlaylists());
		} else {
			uAdapter = new UserPlaylistsAdapter(getActivity(), null);
		}
		list.setAdapter(uAdapter);		
		uAdapter.notifyDataSetChanged();
	}
	
	View emptyLayout;

	private void init(final View view) {

		// The list must be found here before initList or the item click listener use it.
		list = (ListView) view.findViewById(R.id.list_you_follow);
		mLoadingLayout = view.findViewById(R.id.loadingLayout);
		mLoadingLayout.setVisibility(View.GONE);
		
		group_find = (LinearLayout) view.findViewById(R.id.group_find);
		find_similar = (Button) group_find.findViewById(R.id.btn_find_similar);
		find_fb_friend = (Button) group_find.findViewById(R.id.btn_find_fb_friend);
		find_by_name = (Button) group_find.findViewById(R.id.btn_find_by_name);
		
		View v = view.findViewById(R.id.layout_section);
		v.setVisibility(View.VISIBLE);
		
		// Opens the user's artists inside the parent fragment, which must be a UserDetailsFragment
		// or a MainFragment because of the casts below.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserArtistsFragment fragment = new UserArtistsFragment();
				MainActivity.mainActivity
						.showToastOnUiThread("Clicekd on playlist fragment");
				fragment.setUser(mUser);
				if (mUser != null && mUser.getPlaylists() != null) {
					Log.e("check", "mUser playlist size"
							+ mUser.getPlaylists().size());
				} else {
					Log.e("check", "mUser playlist size 0");
				}
				// Exact class match, so a subclass of UserDetailsFragment would take the
				// MainFragment cast instead.
				if (getParentFragment().getClass().equals(
						UserDetailsFragment.class)) {
					((UserDetailsFragment) getParentFragment()).update(fragment, true);
				}
				else {
					((MainFragment)getParentFragment()).update(fragment, true);
				}
			}
		});
		
		// Each find button replaces the current page through MainActivity, so the host activity
		// must be a MainActivity.
		find_similar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity m = (MainActivity) getActivity();
				m.setNewPage(new SimilarUserFragment());
			}
		});
		
		find_fb_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity m = (MainActivity) getActivity();
				m.setNewPage(new InviteFriendFragment());
			}
		});
		
		find_by_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity m = (MainActivity) getActivity();
				m.setNewPage(SearchFragment.newInstance(2));
			}
		});
		
		emptyLayout = view.findViewById(R.id.resultLayout);
		list.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);

		
		if (mUser != null) {
			
			// For each stored artist, scan all playlists and add the artist to the one whose ID
			// equals the artist's playlist ID, skipping it if an artist with the same ID is
			// already there. Example: stored A for playlist 5 and B for playlist 7 give 5:[A] and
			// 7:[B]; running init again adds nothing because the ID check finds both.
			if (mUser.getPlaylists() != null) {
				// attach locally stored artists to their playlists
				ArrayList<PlaylistArtist> playlistArtists = DBAdapter.getDbInstance(mContext).getPlaylistArtists(mUser.getID());
				for (int i=0; i<playlistArtists.size(); i++) {
					PlaylistArtist artist = playlistArtists.get(i);
					
					for (int j=0; j<mUser.getPlaylists().size(); j++) {
						Playlist playlist = mUser.getPlaylists().get(j);
						// Runs for every playlist, matched or not, so after the loop each playlist
						// has a non-null artist list; with no stored artists the outer loop never
						// runs and no list is created.
						if (playlist.getArtists() == null) {
							playlist.setArtists(new ArrayList<PlaylistArtist>());
						}
						ArrayList<PlaylistArtist> artists = playlist.getArtists();
						if (artist.getPlaylistId() == playlist.getID()) {
							boolean bArtistAlreadyAdded = false;
							for (int k=0; k<artists.size(); k++) {
								if (artists.get(k).getID() == artist.getID()) {
									bArtistAlreadyAdded = true;
									break;
								}
							}
							
							if (!bArtistAlreadyAdded) {
								artists.add(artist);
							}
						}
					}
				}

				initList(view);
				uAdapter.notifyDataSetChanged();
			}

			// Cancelling the previous refresh means only the latest server result replaces mUser.
			if (getPlaylistsTask != null) {
				getPlaylistsTask.cancel(true);
			}

			// On success the server copy of the user replaces mUser and the adapter is rebuilt on
			// it; a null result leaves the local data on screen.
			getPlaylistsTask = new GetUserPlaylistsListTask(mContext, mUser) {
				@Override
				protected void onPostExecute(User result) {
					super.onPostExecute(result);
					if (result != null) {
						PlaylistFragment.this.mUser = result;
						if (PlaylistFragment.this.mUser != null) {
							// Refresh playlist from server, not to use cached
							// data
							initList(view);
						}
					}
				}
			};

			// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
			// lets this refresh run alongside the other tasks; older devices only have execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// for API >= 11

				getPlaylistsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// for API < 11 devices

				getPlaylistsTask.execute();
			}
		}

		// setup list item click listener
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, final int pos,
					long arg3) {
				// pos indexes mUser's playlist list directly, which matches the rows only while
				// the adapter was built on that same list.
				final Playlist selectedPlaylist = mUser.getPlaylists().get(pos);
				final int localSongCount = selectedPlaylist.countSongs();

				// Three cases: the server count says the playlist is empty; it has tracks but none
				// are stored locally, so they must be fetched first; or local songs exist and are
				// shown at once. Example: 12 tracks with 0 stored takes the fetch branch, while 12
				// with 10 stored opens immediately.
				if (selectedPlaylist.getNumberOfTracks() < 1) {
					Toast.makeText(mContext, "No Track Added in this Playlist.", Toast.LENGTH_SHORT).show();

				} else if (localSongCount < 1) {
					// no songs stored locally, fetch them before showing the playlist

					if (Statics.isNetworkConnected(mContext)) {
						if (getSongsFromPlaylistTask != null) {
							getSongsFromPlaylistTask.cancel(true);
						}
						
						getSongsFromPlaylistTask = new GetUserSongsFromPlaylistsListTask(getActivity(), mUser, selectedPlaylist, true) {
							@Override
							protected void onPostExecute(Playlist result) {
								super.onPostExecute(result);

								if (result != null) {
									// Remove then insert at the same index swaps in the fetched
									// playlist without changing the row order.
									PlaylistFragment.this.mUser.getPlaylists().remove(pos);
									PlaylistFragment.this.mUser.getPlaylists().add(pos, result);
									loadPlaylistTracksFragment(result);
								} else {
									Toast.makeText(getActivity().getApplicationContext(), "No Song Found..!", Toast.LENGTH_SHORT).show();
								}
							}
						};

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// for API >= 11
							getSongsFromPlaylistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						} else {
							// for API < 11 devices
							getSongsFromPlaylistTask.execute();
						}
					}
					else {
						Toast.makeText(getActivity().getApplicationContext(), "Internet Not available!", Toast.LENGTH_SHORT).show();
					}

				} else {
					// songs are stored locally, show them right away

					loadPlaylistTracksFragment(selectedPlaylist);

					// if network is available, make (async) call to server to update songs list for this playlist
					if (Statics.isNetworkConnected(mContext)) {
						if (getSongsFromPlaylistTask != null) {
							getSongsFromPlaylistTask.cancel(true);
						}
						
						// Runs after the track screen is already open; the result itself is
						// ignored here and the open fragment is asked to reload instead.
						getSongsFromPlaylistTask = new GetUserSongsFromPlaylistsListTask(getActivity(), mUser, selectedPlaylist, false) {
							@Override
							protected void onPostExecute(Playlist result) {
								super.onPostExecute(result);
								updatePlaylistTracks();
							}
						};

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// for API >= 11
							getSongsFromPlaylistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						} else {
							// for API < 11 devices
							getSongsFromPlaylistTask.execute();
						}
					}
					else if (selectedPlaylist.getNumberOfTracks() != localSongCount) {
						Toast.makeText(getActivity().getApplicationContext(), "Internet Not available! You might not be viewing latest content..!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Loads the logged-in user's data only while the shared flag in Statics says it has not
		// been loaded yet.
		if (!Statics.isFollowingLoaded) {
			
			// Get data from server if the following list is not loaded yet
			getData();
		}

		// Only the user's own playlists can be renamed or deleted, so the context menu is attached
		// only then.
		if (isCurrentUser) { 
			registerForContextMenu(list);
		}
		else {
			unregisterForContextMenu(list);
		}
	}
	
	/**
	 * Stores the new track fragment in the field before showing it, so updatePlaylistTracks can
	 * later reach this same instance.
	 */
	private void loadPlaylistTracksFragment(Playlist playlist) {
		Log.i("TagArtists", "PlaylistFragment :: loadPlaylistTracksFragment :: playlist:" + 
				((playlist == null) ? "null" : playlist.getPlaylistName() + " artistsSize:" + ((playlist.getArtists() == null) ? "0" : playlist.getArtists().size()) ));
	
		fragment = new PlaylistTracksFragment();
		fragment.setPlaylist(playlist);
		fragment.setUser(mUser);
		
		loadPlaylistTracks();
	}
	
	private void loadPlaylistTracks() {
		FragmentActivity fragmentActivity = getActivity();
		// This runs from task callbacks, when the fragment may already be detached and
		// getActivity() may return null.
		if (fragmentActivity != null && fragment != null) {
			FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			if (fragmentManager != null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.frame_content, fragment);
				fragmentTransaction.addToBackStack(null);
				// A callback can arrive after the activity saved its state, when commit() would
				// throw IllegalStateException; adding to the back stack lets Back return to this
				// list.
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	private void updatePlaylistTracks() {
		Log.i("TagArtists", "PlaylistFragment :: updatePlaylistTracks");
		if (fragment != null) {
			fragment.updatePlaylist();
		}
	}
	
	public void getData() {
		// Cancelling first keeps a single lookup running; the callbacks below only hide the
		// loading view and ignore the data returned.
		if (mTask != null)
			mTask.cancel(true);

		// check if user is logged in via facebook, then request data for the logged-in user
		if (Statics.curUserFbId != null && getActivity() != null) {
			mTask = new GetUserByTypeTask(getActivity(),
					Statics.curUserFbId,
					0, this);

			// Unlike the other tasks, this one uses plain execute(), so on Honeycomb and later it
			// waits behind any other serially run task.
			mTask.execute();
		}
	}

	@Override
	public void onDestroyView() {
		if (getView() != null)
			((ViewGroup) getView().getParent()).removeView(getView());

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// AsyncTask skips onPostExecute for a cancelled task, so none of these callbacks touches
		// the fragment after it is destroyed.
		super.onDestroy();
		if (mTask != null) {
			mTask.cancel(true);
		}

		if (getPlaylistsTask != null) {
			getPlaylistsTask.cancel(true);
		}
		
		if (getSongsFromPlaylistTask != null) {
			getSongsFromPlaylistTask.cancel(true);
		}
	}

	@Override
	public void onStartGetData() {
	}

	@Override
	public void onGotData(ArrayList<User> values) {
		mLoadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onError(String error) {
		mLoadingLayout.setVisibility(View.GONE);
	}

	public static Fragment newInstance(User user) {
		PlaylistFragment fragment = new PlaylistFragment();
		fragment.setUser(user);
		return fragment;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu row position indexes mUser's playlist list directly, the same way the item
		// click does.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ArrayList<Playlist> playlists = mUser.getPlaylists();
		final Playlist selectedPlaylist = playlists.get(info.position);
		final int playlistId = selectedPlaylist.getID();
		
		Activity activity = getActivity();
		// Without a MainActivity host the item is passed to the default handling and nothing is
		// changed.
		if (!(activity instanceof MainActivity)) {
			return super.onContextItemSelected(item);
		}

		switch (item.getItemId()) {
		case R.id.rename:
			renamePlaylistDialog(selectedPlaylist);
			break;
		case R.id.delete:
			DeletePlaylistTask deletePlaylistTask = new DeletePlaylistTask(activity, playlistId) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Success is detected by the text "success" anywhere in the server reply; any
					// other non-null reply is shown to the user as is, and null gets a generic
					// message.
					if (result != null) {
						if (result.contains("success")) {
							if (PlaylistFragment.this.mUser != null) {
								DBAdapter adapter = DBAdapter.getDbInstance(PlaylistFragment.this.mContext);
								adapter.deleteUserPlaylist(PlaylistFragment.this.mUser, playlistId);
								// The count is read once, and the loop breaks right after removing
								// the first playlist with this ID, so the index never runs past
								// the shrunken list.
								int playlistsCount = PlaylistFragment.this.mUser.getPlaylists().size();
									for (int i=0; i<playlistsCount; i++) {
										Playlist playlist = PlaylistFragment.this.mUser.getPlaylists().get(i);
										if (playlist.getID() == playlistId) {
											PlaylistFragment.this.mUser.getPlaylists().remove(i);
											break;
									}
								}
							}
						
							// Notifies even when mUser is null, so the adapter redraws in either
							// case.
							uAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(PlaylistFragment.this.mContext, result,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(PlaylistFragment.this.mContext,
								"Somthing Went Wrong!",
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				deletePlaylistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			} else {
				deletePlaylistTask.execute();
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	public void renamePlaylistDialog(final Playlist playlist) {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.create_playlist_dialog);
		dialog.setCanceledOnTouchOutside(false);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText("Rename Playlist");

		final EditText playlistName = (EditText) dialog.findViewById(R.id.et_playlist_name);
		Button addPlaylist = (Button) dialog.findViewById(R.id.btn_addplaylist);
		addPlaylist.setVisibility(View.GONE);

		View container = dialog.findViewById(R.id.buttonContainer);
		container.setVisibility(View.VISIBLE);

		Button rename = (Button) container.findViewById(R.id.btn_rename);
		Button cancel = (Button) container.findViewById(R.id.cancel_rename);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String pName = playlistName.getText().toString();
				// Only an exact empty string is rejected; a name of spaces is sent as is.
				if (pName.equals("")) {
					Toast.makeText(mContext,
							"Please Enter Playlist Name",
							Toast.LENGTH_SHORT).show();
				} else {
					RenamePlaylistTask renamePlaylistTask = new RenamePlaylistTask(mContext, playlist.getID(), pName) {
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							if (result != null) {
								if (result.contains("success")) {
									// Edits the logged-in user's list from Statics, not mUser,
									// removing the playlist and adding it back so it moves to the
									// end; the same object is renamed, so any other list holding
									// it shows the new name.
									ArrayList<Playlist> playlists = Statics.getCurrentUser().getPlaylists();
									playlists.remove(playlist);
									playlist.setPlaylistName(pName);
									playlists.add(playlist);

									DBAdapter adapter = DBAdapter.getDbInstance(PlaylistFragment.this.mContext);
									// The local database gets the new name only after the server
									// reports success.
									adapter.updatePlaylist(playlist, PlaylistFragment.this.mUser);

									uAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(PlaylistFragment.this.mContext, result, Toast.LENGTH_SHORT).show();
								}

							} else {
								Toast.makeText(PlaylistFragment.this.mContext, "Somthing Went Wrong!", Toast.LENGTH_SHORT).show();
							}
						}
					};

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						renamePlaylistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					} else {
						renamePlaylistTask.execute();
					}

					// The dialog closes as soon as the request starts, without waiting for the
					// reply.
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The share action is offered for the logged-in user's own profile or for a followed user,
		// with this fragment as the listener for onShare.
		if(mUser != null && (TextUtils.equals(mUser.getFbid(), Statics.curUserFbId) || mUser.isFollowed())) {
			((MainActivity) mContext).showShareAction(this);
		} else {
			((MainActivity) mContext).hideShareAction();
		}

		if (list != null) {
		}
	}

	@Override
	public void onShare() {
		String sharedUrl = "http://share.example/web/" + mUser.getUserName();
		String shareBody = null;

		// For the user's own profile, the text names the first artist. With more than one artist,
		// the rest are added as a count, e.g. 4 artists gives the first name plus 3. Both branches
		// read artist 0, so with no artist loaded the link alone is shared.
		if (mUser.getArtists() == null || mUser.getArtists().isEmpty()) {
			// An empty start means the concatenation below shares only a newline and the link.
			shareBody = "";
		} else if (TextUtils.equals(Statics.curUserFbId, mUser.getFbid())) {
			// The choice uses the stored artist count, while the number shown in the text comes
			// from the size of the loaded artist list.
			if (mUser.getArtistcount() == 1) {
				// You are following 1 artist
				shareBody = getString(R.string.share_user_current_user_,
						mUser.getArtists().get(0).getName());
			} else {
				// You are following 1 artist and others
				shareBody = getString(R.string.share_user_current_user,
						mUser.getArtists().get(0).getName(),
						mUser.getArtists().size() - 1);
			}

		} else {
			if (mUser.getArtistcount() == 1) {
				// Another user is following 1 artist
				shareBody = getString(R.string.share_user_other_user_,
						mUser.getFirstName(), mUser.getArtists().get(0)
								.getName());
			} else if (mUser.getArtists().size() > 0) {
				// Another user is following 1 artist and others
				shareBody = getString(R.string.share_user_other_user,
						mUser.getFirstName(), mUser.getArtists().get(0)
								.getName(), mUser.getArtists().size() - 1);
			}
		}
		// Appended in every case; with an empty body the text starts with a line break.
		shareBody += "\n" + sharedUrl;

		// Plain text ACTION_SEND sent through a chooser, so the user picks which app shares the
		// message.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share"));
	}
}
