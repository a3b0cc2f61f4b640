/*
 * Loads a list of users for the artist given through setArtist, using GetGlobalUserTask with the
 * user id stored in the app preferences, and shows them in a list whose rows open
 * UserDetailsFragment. The fetched list is kept in mUsers, so when the view is rebuilt, for
 * example on returning from the details page through the back stack, the adapter is rebuilt from
 * that list instead of fetching again. Only one task is held in task; it is cancelled before each
 * new view setup and when the fragment is destroyed.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.UserAdapter;
import com.selderia.playlist.providers.GetGlobalUserTask;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;
import java.util.List;

public class GlobalUserFragment extends Fragment
{
	/**
	 * Must be set through setArtist before the view is created, since it is passed to the task
	 * when the task is built.
	 */
	private Artist mArtist;
	private Activity mContext;
	private ListView list;
	private List<User> mUsers;
	private View loadingLayout;
	private UserAdapter uAdapter;
	private View resultLayout;
	private SharedPreferences prefs;
	private GetGlobalUserTask task;
	private int userId;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.mContext = activity;
	}
	
	public void setArtist(Artist mArtist)
	{
		this.mArtist = mArtist;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_global_user, container, false);
		// Views are wired and data loaded only once the fragment is attached; before that the bare
		// layout is returned.
		if (mContext != null)
		{
			loadingLayout = v.findViewById(R.id.loadingLayout); 
			resultLayout = v.findViewById(R.id.resultLayout);
			list = (ListView) v.findViewById(R.id.list_you_follow);
			prefs = Statics.getMusicMapPrefs(mContext);
			// Falls back to 0 when no user id has been stored.
			userId = prefs.getInt("USER_ID", 0);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// pos indexes mUsers directly, which works because the adapter is built from
					// that same list.
					User user = mUsers.get(pos);
					UserDetailsFragment fragment = new UserDetailsFragment();
					fragment.setUser(user);
					FragmentTransaction fragmentTransaction =
							getActivity().getSupportFragmentManager().beginTransaction();
			        fragmentTransaction.replace(R.id.frame_content, fragment);
			        // Adding to the back stack lets Back return here; this fragment's view is then
			        // recreated and the cached mUsers are reused.
			        fragmentTransaction.addToBackStack(null);
			        fragmentTransaction.commit();
				}
	    	});
			// Cancels a load started by an earlier view of this fragment, so at most one task is
			// running.
			if(task != null)
				task.cancel(true);
			if (mUsers != null && mUsers.size() >= 1) {
				loadingLayout.setVisibility(View.GONE);
				if (mUsers.size() > 0 && mContext != null) {
					uAdapter = new UserAdapter(mContext, mUsers,"GlobalUserFragment");
					list.setAdapter(uAdapter);
					list.setVisibility(View.VISIBLE);
				} else {
					resultLayout.setVisibility(View.VISIBLE);
				}
			} else {
				task = new GetGlobalUserTask(mContext, userId, mArtist) {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						loadingLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(ArrayList<User> users) {
						loadingLayout.setVisibility(View.GONE);
						// Kept so that a later onCreateView shows this list without another
						// request.
						mUsers = users;
						// An empty result shows resultLayout in place of the list.
						if (mUsers.size() > 0 && mContext != null) {
							uAdapter = new UserAdapter(mContext, mUsers,"GlobalUserFragment");
							list.setAdapter(uAdapter);
							list.setVisibility(View.VISIBLE);
						} else {
							resultLayout.setVisibility(View.VISIBLE);
						}
					}
				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// run in parallel on Honeycomb and newer versions
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Cancels a still-running load, interrupting its thread, when the fragment is destroyed.
		if(task != null)
			task.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the view from its parent before the base class tears it down; getView() is
		// non-null only while a view exists.
		if (getView() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		super.onDestroyView();
	}
}
