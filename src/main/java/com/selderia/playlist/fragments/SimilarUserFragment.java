/*
 * Lists users from the shared Statics user map who are not followed and are not the current user,
 * sorted with UserSort. It may fetch more through a GetUserByTypeTask, whose callbacks switch
 * between the loading, empty and list views. Tapping a row first loads that user's artists from
 * the local database. checkUserSongsCount then either fetches artists from the server before
 * opening UserDetailsFragment or opens it at once and refreshes in the background. The three tasks
 * are kept in fields so onDestroyView can cancel them.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.UserAdapter;
import com.selderia.playlist.providers.GetUserArtistListFromDBTask;
import com.selderia.playlist.providers.GetUserArtistListLazyLoadingTask;
import com.selderia.playlist.providers.GetUserByTypeTask;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UserSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Acts as the GetDataListener for its own GetUserByTypeTask, so onStartGetData, onGotData and
 * onError all drive this fragment's views.
 */
public class SimilarUserFragment extends Fragment implements GetUserByTypeTask.GetDataListener {

	private ListView list;
	private UserAdapter uAdapter;
	private View mLoadingLayout;
	private View mResultLayout;
	private User selectedUser;
	private GetUserByTypeTask mTask;
	private Activity mContext;
	/**
	 * Backing list for the adapter and for position lookups in the item click handler; onGotData
	 * may replace it with a new list.
	 */
	private ArrayList<User> users;
	private final String TAG = "SimilarUserFragment";
	/**
	 * Holds at most one server artist load; checkUserSongsCount cancels the previous one before
	 * starting another.
	 */
	private GetUserArtistListLazyLoadingTask getUserArtistsTask;
	private GetUserArtistListFromDBTask getArtistsFromDbTask;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.activity_you_follow, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing is set up if the fragment was never attached.
		if (mContext != null) {
			// Shows a notice only; the list is still built from the cached user map.
			if (!Statics.isNetworkConnected(getActivity())) {
				Toast.makeText(getActivity(), "Network unavaiable!", Toast.LENGTH_SHORT).show();
			}
			list = (ListView) getView().findViewById(R.id.list_you_follow);
			mLoadingLayout = getView().findViewById(R.id.loadingLayout);
			mResultLayout = getView().findViewById(R.id.resultLayout);
			list.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);

			users = new ArrayList<>();

			// Filters the shared map: a user is kept only when the current id is known, the entry
			// is not null, the user is not followed, and the user is not the current user. If
			// curUserFbId is null, no users are added.
			final Set<String> fbIds = Statics.getHashUsers().keySet();
			for (String key : fbIds) {
				User user = Statics.getUserFromHashUsers(key);
				if (Statics.curUserFbId != null && user != null && !user.isFollowed() && !user.getFbid().equals(Statics.curUserFbId)) {
					users.add(user);
				}

			}
			Collections.sort(users, new UserSort());
			mLoadingLayout.setVisibility(View.GONE);
			uAdapter = new UserAdapter(mContext, users, TAG);
			list.setAdapter(uAdapter);
			// The empty-state view is shown while the list stays visible, and the server fetch
			// below may still fill it.
			if (users.size() == 0) {
				mResultLayout.setVisibility(View.VISIBLE);
			}
			// The server request (type 2) runs only while isWhoToFollowLoaded is false and the
			// current user id is known.
			if (!Statics.isWhoToFollowLoaded) {
				if (Statics.curUserFbId != null) {
					mTask = new GetUserByTypeTask(mContext, Statics.curUserFbId, 2, this);
					mTask.execute();
				}
			}
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
					// Re-reads the user from the shared map by Facebook id to get its latest
					// state, and falls back to the row's own object if the map no longer has that
					// id.
					selectedUser = users.get(pos);
					if (selectedUser != null) {
						selectedUser = Statics.getUserFromHashUsers(selectedUser.getFbid());
						if (selectedUser == null) {
							selectedUser = users.get(pos);
						}
					}
					if (selectedUser != null) {
						getUserArtistsFromDB();
					} else {
						Log.e(TAG, "Selected User is Null :: pos:" + pos + " users size:" + users.size());
						Toast.makeText(mContext, "Selected User is Null :: pos:" + pos + " users size:" + users.size(), Toast.LENGTH_SHORT).show();
					}
				}

			});
		}
	}

	private void getUserArtistsFromDB() {

		// Chains the steps: when the database load finishes, checkUserSongsCount decides the next
		// step.
		getArtistsFromDbTask = new GetUserArtistListFromDBTask(mContext, selectedUser) {
			@Override
			protected void onPostExecute(final User result) {
				super.onPostExecute(result);
				checkUserSongsCount();
			}
		};
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
		// lets this load run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getArtistsFromDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getArtistsFromDbTask.execute();
		}

	}

	/**
	 * Opens the selected user's details, first loading their artists from the
	 * server when no songs are stored locally.
	 */
	private void checkUserSongsCount() {
		// Sums songs over artists that have any; for example, artists with 3, null and 2 songs
		// give 5.
		int songCount = 0;
		ArrayList<Artist> userArtists = selectedUser.getArtists();
		if (userArtists != null) {
			for (int i = 0; i < userArtists.size(); i++) {
				Artist artist = userArtists.get(i);
				if (artist != null && artist.getSongs() != null && artist.getSongs().size() > 0) {
					songCount += artist.getSongs().size();
				}
			}
		}
		// Cancels any earlier server load before a new one can be assigned.
		if (getUserArtistsTask != null) {
			getUserArtistsTask.cancel(true);
		}
		// With no songs and a network, this branch loads artists from the server; a first progress
		// value of 1 opens the details screen, and any other value refreshes an open details
		// screen.
		if (songCount < 1 && Statics.isNetworkConnected(mContext)) {
			getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, selectedUser.getFbid(), selectedUser.getID(), false, true) {

				@Override
				protected void onProgressUpdate(final Integer... values) {
					super.onProgressUpdate(values);
					// Re-read from the shared map on every progress update, so the details screen
					// gets the copy the task has filled in.
					selectedUser = Statics.getUserFromHashUsers(selectedUser.getFbid());
					if (values[0] == 1) {
						loadUserDetailFragment(selectedUser);
					} else if (getActivity() != null) {
						Fragment curFragment = getActivity().getSupportFragmentManager()
								.findFragmentById(R.id.frame_content);
						if (curFragment != null && curFragment instanceof UserDetailsFragment) {
							((UserDetailsFragment) curFragment).updateArtistsList();
						}
					}
				}

				@Override
				protected void onPostExecute(final User result) {
					super.onPostExecute(result);
					// On a non-null result, artists are copied over when present, and genres are
					// rebuilt without repeats; a null genre list leaves the user with an empty
					// one.
					if (result != null) {
						if (result.getArtists() != null) {
							selectedUser.setArtists(result.getArtists());
						}

						ArrayList<String> allGen = new ArrayList<>();
						if (result.getGenre() != null) {
							for (String gen : result.getGenre()) {
								// The match is by whole name, in any case. After "punk rock", a
								// later "rock" is kept.
								if (!Artist.hasGenreName(allGen, gen)) {
									allGen.add(gen);
								}
							}
						}
						selectedUser.setGenre(allGen);
					} else {
						// Shown when the server load returns null.
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_saved_data),
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				getUserArtistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getUserArtistsTask.execute();
			}
		} else if (selectedUser != null && selectedUser.getArtists() != null && selectedUser.getArtists().size() > 0) {
			// Otherwise, if the user already has artists, the details screen opens at once while
			// this task refreshes the list in the background with plain execute().
			getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, selectedUser.getFbid(), selectedUser.getID(), true, false) {

				@Override
				protected void onProgressUpdate(final Integer... values) {
					super.onProgressUpdate(values);
					if (getActivity() != null) {
						Fragment curFragment = getActivity().getSupportFragmentManager()
								.findFragmentById(R.id.frame_content);
						if (curFragment != null && curFragment instanceof UserDetailsFragment) {
							((UserDetailsFragment) curFragment).updateArtistsList();
						}
					}
				}
			};
			getUserArtistsTask.execute();
			loadUserDetailFragment(selectedUser);
		} else {
			// Reached when the user has no songs and no usable artists, for example offline with
			// nothing saved.
			Toast.makeText(getActivity(), getString(R.string.txt_not_internet), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any exception during the transaction is caught and ignored, such as getActivity() returning
	 * null after detach, in which case nothing opens.
	 */
	private void loadUserDetailFragment(final User user) {
		try {
			UserDetailsFragment fragment = new UserDetailsFragment();
			fragment.setUser(user);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frame_content, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds the rows from the shared map using the same filter as onActivityCreated, and
	 * creates the list and adapter first if they are missing.
	 */
	public void refreshUsersList() {
		if (users == null) {
			users = new ArrayList<>();
			uAdapter = new UserAdapter(getActivity(), users, TAG);
			if (list.getAdapter() == null)
				list.setAdapter(uAdapter);
		}
		if (uAdapter == null) {
			uAdapter = new UserAdapter(getActivity(), users, TAG);
			if (list.getAdapter() == null)
				list.setAdapter(uAdapter);
		}
		// The list is cleared only once a first qualifying user is found, so a map with no matches
		// leaves the current rows as they are.
		boolean doClear = true;
		final Set<String> fbIds = Statics.getHashUsers().keySet();
		for (String key : fbIds) {
			User user = Statics.getUserFromHashUsers(key);
			if (Statics.curUserFbId != null && user != null && !user.isFollowed() && !user.getFbid().equals(Statics.curUserFbId)) {
				if (doClear) {
					doClear = false;
					users.clear();
				}
				users.add(user);
			}
		}
		if (!doClear) {
			Collections.sort(users, new UserSort());
			mLoadingLayout.setVisibility(View.GONE);
			if (users.size() > 0) {
				mResultLayout.setVisibility(View.GONE);
			}
			if (uAdapter != null) {
				// keep the scroll position across the refresh
				int index = list.getFirstVisiblePosition();
				View v = list.getChildAt(0);
				// Stores the first row's pixel offset; for example, index 12 with top −30 is
				// restored to the same partial scroll after notifyDataSetChanged.
				int top = (v == null) ? 0 : v.getTop();
				uAdapter.notifyDataSetChanged();
				list.setSelectionFromTop(index, top);
			}
		}
	}

	@Override
	public void onDestroyView() {
		if (getView() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no task touches
		// views after they are gone.
		if (mTask != null) {
			mTask.cancel(true);
		}
		if (getUserArtistsTask != null) {
			getUserArtistsTask.cancel(true);
		}
		if (getArtistsFromDbTask != null) {
			getArtistsFromDbTask.cancel(true);
		}
		super.onDestroyView();

	}

	/**
	 * Shows the spinner only when there is nothing to display yet, so cached rows stay visible
	 * during the fetch.
	 */
	@Override
	public void onStartGetData() {
		if (users == null || users.size() == 0) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mResultLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onGotData(ArrayList<User> users) {
		mLoadingLayout.setVisibility(View.GONE);
		// An empty or null result hides the list and shows the empty view; exceptions, such as
		// getView() returning null, are ignored.
		if (users == null || users.size() == 0) {
			try {
				mResultLayout.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.list_you_follow).setVisibility(View.GONE);
			} catch (Exception e) {
			}

		} else {
			// Sorts the fetched users and swaps in a new adapter over them, replacing the cached
			// rows.
			Collections.sort(users, new UserSort());
			this.users = users;
			if (mContext != null) {
				if (this.users == null) {
					this.users = new ArrayList<>();
				}
				uAdapter = new UserAdapter(mContext, this.users, TAG);
				list.setAdapter(uAdapter);
				list.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onError(String errorMess) {
		mLoadingLayout.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
	}

}
