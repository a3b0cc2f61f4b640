/*
 * Displays the shared liked-artists list from Statics in a ListView and refreshes it with a
 * GetLikeDataTask. onActivityCreated builds the adapter and starts a load when a current user is
 * set. The task shows the loading layout while it runs. On success it either notifies the existing
 * adapter or calls rebuildList to build one. Tapping an artist with at least one song opens a
 * LikeDetailFragment in frame_content, pushed onto the back stack. mTask holds at most one task: a
 * new load cancels the previous one, and onDestroy cancels the last.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.content.Context;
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

import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.ArtistAdapter;
import com.selderia.playlist.providers.GetLikeDataTask;
import com.selderia.playlist.utils.Statics;

public class LikeFragment extends Fragment {
	
	private GetLikeDataTask mTask;
	private ListView mList;
	private View loadingLayout;
	private ArtistAdapter aAdapter;
	private final String TAG = "LikeFragment";
	/**
	 * Set in onDestroyView and never cleared in this class; callers read it through
	 * getIsDestroyView.
	 */
	private boolean isDestroyView;
	
	public LikeFragment() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_like, container, false);
	}
	
	@Override 
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated" ) ;
		mList = (ListView) getView().findViewById(R.id.list_like);
		loadingLayout = getView().findViewById(R.id.loadingLayout);
        // With no activity, aAdapter stays null and nothing is fetched. A later onSuccess then
        // goes through rebuildList.
        if (getActivity() == null)
        	mList.setVisibility(View.GONE);
        else {
			// The adapter gets the list returned by Statics.getSharedArtists(); onSuccess later
			// only calls notifyDataSetChanged on it, without handing over new data.
			aAdapter = new ArtistAdapter(getActivity(), Statics.getSharedArtists(), true);
			Log.i(TAG, "Artists size: "+Statics.getSharedArtists().size());
			mList.setAdapter(aAdapter);
			// An empty list stays hidden for now; onPostExecute makes it visible once the load
			// finishes, even if it is still empty.
			if(Statics.getSharedArtists().size()>0)
				mList.setVisibility(View.VISIBLE);
			else mList.setVisibility(View.GONE);
	        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	            @Override
	            public void onItemClick(android.widget.AdapterView<?> parent,
	                    android.view.View view, int position, long id) {
	            	// The row position indexes the shared artist list directly, the same source
	            	// the adapter was built from; a null result is ignored by the check below.
	            	Artist artist = Statics.getSharedArtist(position);
	            	// Artists with no songs, or with a null song list, do nothing on tap.
	            	if(artist != null && artist.getSongs() != null && artist.getSongs().size() >= 1) {
	    			    try {
	    			    	LikeDetailFragment fragment = new LikeDetailFragment();
	    			    	fragment.setArtist(artist);
	    			    	FragmentTransaction fragmentTransaction =
	            			       getActivity().getSupportFragmentManager().beginTransaction();
		    			    fragmentTransaction.replace(R.id.frame_content, fragment);
		    			    fragmentTransaction.addToBackStack(null);
		    			    fragmentTransaction.commit();
	            		} catch (Exception e) {
	    					// Any failure while building the transaction, such as a
	    					// NullPointerException when the fragment is no longer attached, is
	    					// printed and the tap is dropped.
	    					e.printStackTrace();
	    				}		    			    
	    	   		}  
	    		}
	       		});
	        
	        // Without a current user nothing is fetched, and the list shows whatever the shared
	        // list already holds.
	        if(Statics.getCurrentUser()!=null) {
	        	getData(getActivity());
	        }
	        Log.i(TAG, "Outside set on lick item listener");
        }
		
	}
	
	
	// Rebuilds the list when data arrives before the adapter was created
	private void rebuildList(){
		mList = (ListView) getView().findViewById(R.id.list_like);
		loadingLayout = getView().findViewById(R.id.loadingLayout);
        if (getActivity() == null)
        	mList.setVisibility(View.GONE);
        else {
			aAdapter = new ArtistAdapter(getActivity(), Statics.getSharedArtists(), true);
			Log.i(TAG, "Artists size: "+Statics.getSharedArtists().size());
			mList.setAdapter(aAdapter);
			if(Statics.getSharedArtists().size()>0)
				mList.setVisibility(View.VISIBLE);
			else mList.setVisibility(View.GONE);
	        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	            @Override
	            public void onItemClick(android.widget.AdapterView<?> parent,
	                    android.view.View view, int position, long id) {
	            	Artist artist = Statics.getSharedArtist(position);
	            	if(artist != null && artist.getSongs() != null && artist.getSongs().size() >= 1) {
	    			    try {
	    			    	LikeDetailFragment fragment = new LikeDetailFragment();
	    			    	fragment.setArtist(artist);
	    			    	FragmentTransaction fragmentTransaction =
	            			       getActivity().getSupportFragmentManager().beginTransaction();
		    			    fragmentTransaction.replace(R.id.frame_content, fragment);
		    			    fragmentTransaction.addToBackStack(null);
		    			    fragmentTransaction.commit();
	            		} catch (Exception e) {
	    					e.printStackTrace();
	    				}		    			    
	    	   		}  
	    		}
	       		});
	        
	        // Unlike onActivityCreated, the fetch here depends on the shared list being empty, not
	        // on a current user being set.
	        if(Statics.getSharedArtists().size() == 0 ) {
	        	getData(getActivity());
	        }
        }
		
	}
	@Override 
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated" ) ;
		
	}
	public void getData(Context context) {
   		// Cancelling the previous task first keeps two loads from overlapping; a cancelled
   		// AsyncTask gets onCancelled instead of onPostExecute.
   		if(mTask!=null) mTask.cancel(true);
   		mTask = new GetLikeDataTask(context){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.d(TAG, "GetLikeDataTask::onPreExecute" ) ;
				// getData is public and can run before the views are looked up, so each view
				// access is null-checked.
				if(loadingLayout!=null)loadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.d(TAG, "GetLikeDataTask::onPostExecute" ) ;
				if(mList!=null)mList.setVisibility(View.VISIBLE);
				if(loadingLayout!=null)loadingLayout.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "GetLikeDataTask::onSuccess" ) ;
				try {
					// A null adapter means the list was not built in onActivityCreated, so the
					// list, adapter and click handler are built now.
					if(aAdapter != null) {
						Log.d(TAG, "Updating Artists Adapter");		
		        		aAdapter.notifyDataSetChanged();	
					} else {
						Log.d(TAG, "onActivityCreatedAgain : "+Statics.getSharedArtists().size());										
						rebuildList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		// From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
		// thread pool is named to let this load run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mTask.execute();
   	}
   	
   	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mTask!=null) mTask.cancel(true);
	}
   	
   	@Override
    public void onDestroyView() {
        
        if (getView() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        isDestroyView = true;
        super.onDestroyView();
    }
   	
   	public boolean getIsDestroyView(){
   		return isDestroyView;
   	}
}
