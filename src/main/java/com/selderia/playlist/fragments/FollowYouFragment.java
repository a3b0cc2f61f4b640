/*
 * Lists the users who follow the current user, built from the shared user map in Statics and
 * refreshed whenever FollowedBroadcastReceiver forwards a message to the UI-thread Handler. The
 * receiver is registered in onCreateView and unregistered in onDestroyView, while init runs from
 * onActivityCreated because it needs getView. Tapping a user loads that user's artists from the
 * database, then from the server or a lazy loader, and opens UserDetailsFragment. As
 * GetUserByTypeTask's listener it can also replace the list with a fetched followers list.
 * onDestroyView cancels every running task so no callback arrives after teardown.
 */
package com.selderia.playlist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.UserAdapter;
import com.selderia.playlist.providers.GetUserArtistListFromDBTask;
import com.selderia.playlist.providers.GetUserArtistListLazyLoadingTask;
import com.selderia.playlist.providers.GetUserByTypeTask;
import com.selderia.playlist.providers.GetUserPlaylistsListTask;
import com.selderia.playlist.receiver.FollowedBroadcastReceiver;
import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UserSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class FollowYouFragment extends Fragment implements GetUserByTypeTask.GetDataListener
{
	/**
	 * The tag is used for logging only.
	 */
	private final String				TAG	= "FollowYouFragment";
	/**
	 * Accumulates followers across reloads; reloadData only adds entries, while onGotData can
	 * replace the whole list.
	 */
	private ArrayList<User>				users;
	private UserAdapter					uAdapter;
	private ListView					list;
	/**
	 * Shared between the click handler and the task callbacks; it is reassigned on each progress
	 * update of the server load.
	 */
	private User						selectedUser;
	private GetUserByTypeTask			mTask;
	private FragmentActivity			mActivity;
	private Activity					mContext;
	private Handler						mHandler;
	private View						loadingLayout;
	private FollowedBroadcastReceiver	mFollowedBroadcastReceiver;
	private GetUserArtistListLazyLoadingTask	getUserArtistsTask;
	private GetUserArtistListFromDBTask		getArtistsFromDbTask;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.mActivity = (FragmentActivity) activity;
		this.mContext = activity;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Created in onCreateView, so it is bound to the UI thread's looper and handleMessage can
		// touch views; any non-null message triggers a merge reload once a current user exists.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{

				if (msg != null)
				{
					if (Statics.getCurrentUser() != null)
					{
						reloadData(false);
					}
				}
				super.handleMessage(msg);
			}
		};
		mFollowedBroadcastReceiver = new FollowedBroadcastReceiver();
		mFollowedBroadcastReceiver.setMessenger(new Messenger(mHandler));
		IntentFilter filter = new IntentFilter("com.selderia.playlist.FollowedBroadcastReceiver");
		// Each onCreateView registers a new receiver, and onDestroyView must unregister that same
		// instance.
		getActivity().registerReceiver(mFollowedBroadcastReceiver, filter);

		View v = inflater.inflate(R.layout.activity_you_follow, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init()
	{
		list = (ListView) getView().findViewById(R.id.list_you_follow);
		loadingLayout = getView().findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.GONE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// The user map copy for the same fbid is preferred over the list entry; the list
				// entry is used only when the map has none.
				selectedUser = users.get(pos);
				if (selectedUser != null)
				{
					selectedUser = Statics.getUserFromHashUsers(selectedUser.getFbid());
					if (selectedUser == null)
					{
						selectedUser = users.get(pos);
					}
				}
				if (selectedUser != null)
				{
					getUserArtistsFromDB();
				}
				else
				{
					Log.e(TAG, "Selected User is Null :: pos:" + pos + " users size:" + users.size());
					Toast.makeText(mContext, "Selected User is Null :: pos:" + pos + " users size:" + users.size(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		reloadData(true);

		if (getTvCount() != null)
		{
			if (!Statics.isFollowersLoaded)
			{
				if (Statics.isNetworkConnected(getActivity()))
				{
					getData(getFragmentActivity());
				}
			}
		}
	}
	
	private void getUserArtistsFromDB()
	{
		getArtistsFromDbTask = new GetUserArtistListFromDBTask(mContext, selectedUser)
		{
			// Runs on the UI thread; checkUserSongsCount reads selectedUser rather than this
			// result.
			protected void onPostExecute(User result) 
			{
				super.onPostExecute(result);
				checkUserSongsCount();
			}
		};
		// On Honeycomb and later, plain execute() runs AsyncTasks one at a time, so the thread
		// pool lets this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getArtistsFromDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			getArtistsFromDbTask.execute();
		}
	}

	/**
	 * Loads the selected user's playlists and artists if needed and shows the user detail screen.
	 */
	private void checkUserSongsCount() 
	{
		// Sums songs over non-null artists; for example, artists with 3 songs, a null song list
		// and 2 songs give 5.
		int songCount = 0;
		ArrayList<Artist> userArtists = selectedUser.getArtists();
		if (userArtists != null)
		{
			for (int i = 0; i < userArtists.size(); i++) 
			{
				final Artist artist = userArtists.get(i);
				if (artist != null) 
				{
					if (artist.getSongs() != null && artist.getSongs().size() > 0) 
					{
						songCount = songCount + artist.getSongs().size();
					}
				}
			}
		}
		
		if (selectedUser.getPlaylists() == null) 
		{
			if (Statics.isNetworkConnected(mContext)) 
			{
				new GetUserPlaylistsListTask(mContext, selectedUser).execute();
			}
		}
		
		// Only one lazy artist load runs at a time; a previous user's load is cancelled before a
		// new one may start.
		if(getUserArtistsTask != null)
		{
			getUserArtistsTask.cancel(true);
		}
		
		// Server branch: taken only when the database produced no songs and the network is up.
		if (songCount < 1 && Statics.isNetworkConnected(mContext)) 
		{
			getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, selectedUser.getFbid(), selectedUser.getID(), false, true) 
			{
				@Override
				protected void onProgressUpdate(Integer... values) 
				{
					super.onProgressUpdate(values);
					// Re-read from the user map by fbid so each update sees the copy the task has
					// filled.
					selectedUser = Statics.getUserFromHashUsers(selectedUser.getFbid());
					// Progress value 1 opens the detail screen; any other value only refreshes the
					// artist list if the detail screen is already showing.
					if (values[0] == 1)
					{
						loadUserDetailFragment(selectedUser);
					}
					else 
					{
						if (getActivity() != null) 
						{
							Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content);
		    				if (fragment != null && fragment instanceof UserDetailsFragment)
			    			{
			    				((UserDetailsFragment)fragment).updateArtistsList();
			    			}
						}
					}
				}
				
				@Override
				protected void onPostExecute(User result) 
				{
					super.onPostExecute(result);
					// A null result means the server load produced nothing, and only a toast is
					// shown.
					if (result != null) 
					{
						if (result.getArtists() != null) 
						{
							selectedUser.setArtists(result.getArtists());
						}
						// Artists loaded from server; collect their genres without duplicates
						ArrayList<String> allGen = new ArrayList<String>();
						if (result.getGenre() != null) 
						{
							for (String gen : result.getGenre())
							{
								// A genre is skipped when the same name, in any case, is in the
								// list so far. For example, "Rock" is kept after "Punk Rock".
								if (!Artist.hasGenreName(allGen, gen)) 
								{
									allGen.add(gen);
								}
							}
						}
						// The genre list is replaced even when the result had no genres, leaving
						// it empty.
						selectedUser.setGenre(allGen);
					}
					else 
					{
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_saved_data), Toast.LENGTH_SHORT).show();;
					}
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				getUserArtistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				getUserArtistsTask.execute();
			}
		}
		else if (selectedUser != null && selectedUser.getArtists() != null && selectedUser.getArtists().size() > 0)
		{
			//Artists Loaded from DB
			getUserArtistsTask = new GetUserArtistListLazyLoadingTask(mContext, selectedUser.getFbid(), selectedUser.getID(), true, false) 
			{
				@Override
				protected void onProgressUpdate(Integer... values) 
				{
					super.onProgressUpdate(values);
					if (getActivity() != null) 
					{
						Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_content);
		    			if (fragment != null && fragment instanceof UserDetailsFragment) 
		    			{
		    				((UserDetailsFragment)fragment).updateArtistsList();
		    			}
					}
				}
			};
			// Reached when the database had songs, or when offline with at least one artist; this
			// load uses serial execute(), and the detail screen opens at once without waiting for
			// it.
			getUserArtistsTask.execute();
			loadUserDetailFragment(selectedUser);
		}
		else 
		{
			// Reached only when no songs were found, the device is offline, and the user has no
			// artists from the database.
			Toast.makeText(getActivity(), getString(R.string.txt_not_internet), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void loadUserDetailFragment(User user) 
	{
		// If the fragment is detached, getActivity() returns null and the exception is swallowed,
		// so no screen is opened.
		try {
			final UserDetailsFragment fragment = new UserDetailsFragment();
	    	fragment.setUser(user);
	    	FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
	    	fragmentTransaction.replace(R.id.frame_content, fragment);
	    	fragmentTransaction.addToBackStack(null);
	    	fragmentTransaction.commit();
		}
		catch (Exception e) {
		}
	}

	public TextView getTvCount()
	{
		return null;
	}

	public void getData(Activity act)
	{
		// Any earlier fetch is cancelled first so only the latest one reports back; nothing starts
		// while no current user fbid is known.
		if (mTask != null)
		{
			mTask.cancel(true);
		}
		if (Statics.curUserFbId != null)
		{
			// Type 1 is passed to the task, with this fragment as the listener that receives
			// onStartGetData and onGotData.
			mTask = new GetUserByTypeTask(getFragmentActivity(), Statics.curUserFbId, 1, this);
			mTask.execute();
		}

	}

	public void reloadData(boolean isFromOnCreate)
	{
		boolean reloadAdapter = false;
		// The list view is found again and a new adapter is forced on the first call or when no
		// list view is held yet; returns early while no view exists.
		if (list == null || isFromOnCreate)
		{
			if (getView() == null)
				return;
			list = (ListView) getView().findViewById(R.id.list_you_follow);
			reloadAdapter = true;
		}
		try
		{
			if (users == null)
			{
				users = new ArrayList<User>();
				reloadAdapter = true;
			}

			Set<String> fbIds = Statics.getHashUsers().keySet();
			// Adds each map user who follows the current user, is not the current user and is not
			// already listed by fbid; for example, with A listed and the map holding A, B
			// (follows) and C (does not), the list becomes A, B. Entries are never removed.
			for (String key : fbIds)
			{
				User user = Statics.getUserFromHashUsers(key);
				if (user.isFollowMe() && !user.getFbid().equals(Statics.curUserFbId))
				{
					boolean alreadyExists = false;
					for (int i = 0; i < users.size(); i++)
					{
						if (users.get(i).getFbid().equals(user.getFbid()))
						{
							alreadyExists = true;
						}
					}
					if (!alreadyExists)
						users.add(user);
				}
			}
			Collections.sort(users, new UserSort());

			if (loadingLayout != null)
				loadingLayout.setVisibility(View.GONE);

			// A new adapter is needed when the list was just created or the view was re-found;
			// otherwise the existing adapter is only notified.
			if (uAdapter == null || reloadAdapter)
			{
				uAdapter = new UserAdapter(getActivity(), users, "FollowYouFragment");
				list.setAdapter(uAdapter);
			}
			uAdapter.notifyDataSetChanged();

			if (getFragmentActivity() != null && users.size() > 0)
			{
				if (getTvCount() != null)
				{
					getTvCount().setText(String.valueOf(users.size()));
				}
				list.setVisibility(View.VISIBLE);

			}
			else
			{
				if (getTvCount() != null)
				{
					getTvCount().setText("0");
				}
			}

		}
		catch (Exception e)
		{
			// Any failure during the merge, such as a user with a null fbid, is printed and the
			// reload stops.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView()
	{
		if (mTask != null)
		{
			mTask.cancel(true);
		}
		if(getUserArtistsTask != null)
		{
			getUserArtistsTask.cancel(true);
		}
		if (getArtistsFromDbTask != null)
		{
			getArtistsFromDbTask.cancel(true);
		}
		getActivity().unregisterReceiver(mFollowedBroadcastReceiver);
		super.onDestroyView();
	}

	@Override
	public void onStartGetData()
	{
		// Relies on users having been created by an earlier reloadData.
		if (users.size() == 0 && getTvCount() != null)
			getTvCount().setText("0");
	}

	@Override
	public void onGotData(ArrayList<User> users)
	{
		list.setVisibility(View.VISIBLE);
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.GONE);
		// An empty or null result keeps any list already shown; a non-empty result replaces the
		// merged list entirely.
		if (users == null || users.size() == 0)
		{
			if (this.users == null || this.users.size() == 0)
			{
				if (getTvCount() != null)
					getTvCount().setText("0");
				loadingLayout.setVisibility(View.GONE);
				MainActivity.mainActivity.showToastOnUiThread("hiding list now");
			}
		}
		else
		{
			this.users = users;
			if (getTvCount() != null)
			{
				getTvCount().setText(String.valueOf(users.size()));
			}
			if (getFragmentActivity() != null)
			{
				uAdapter = new UserAdapter(getFragmentActivity(), this.users, "FollowYouFragment");
				list.setAdapter(uAdapter);
			}
		}
		if (Statics.getCurrentUser() != null)
		{
			// The total follower count comes from the incoming list only, 0 when it is null.
			Statics.getCurrentUser().setTotalFollowYou(users != null ? users.size() : 0);
		}
	}

	@Override
	public void onError(String error)
	{
	}

	public FragmentActivity getFragmentActivity()
	{
		// Falls back to the activity stored in onAttach when getActivity() returns null, and
		// returns null only if the fragment was never attached.
		if (getActivity() != null)
		{
			return getActivity();
		}
		else if (mActivity != null)
		{
			return mActivity;
		}
		else
		{
			return null;
		}
	}
}
