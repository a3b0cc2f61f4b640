/*
 * Builds a statistics screen for the current user. It fills a header with the profile picture,
 * name, track and artist counts, recent additions and update time, all taken from the User held by
 * Statics. It then starts a background task whose result fills the list through UserLikeAdapter.
 * onAttach must run before onCreateView because the setup reads mContext. If no activity is
 * attached or no current user exists, the inflated layout is returned with its defaults and no
 * task starts.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.Objects.UserLikes;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.UserLikeAdapter;
import com.selderia.playlist.providers.GetUserLikeDataTask;
import com.selderia.playlist.utils.Statics;

import java.util.ArrayList;

public class UserLikeDataFragment extends Fragment {
	/**
	 * Host activity saved in onAttach and used as the context for the adapter and for the toasts
	 * shown from the task callback.
	 */
	private Activity mContext;
	private TextView tvUserName;
	private TextView tvLastUDArtist;
	private TextView tv_update;
	private TextView tvNoSong;
	private ImageView ivThumb;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private UserLikeAdapter aAdapter;
	
	private ListView list;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_playlist_stats, container, false);
		if(mContext != null){
		if(Statics.getCurrentUser() != null) {
			User user = Statics.getCurrentUser();
			imageLoader = ImageLoader.getInstance();
			// The placeholder drawable is shown while loading, for an empty uri and on failure;
			// images are cached in memory and on disc and decoded as RGB_565.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_no_image)
			.showImageForEmptyUri(R.drawable.img_no_image)
			.showImageOnFail(R.drawable.img_no_image)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			
			ivThumb = (ImageView)v.findViewById(R.id.ivThumb);
			String imagePath = Statics.url("https://graph.facebook.com/")+user.getFbid()+"/picture?type=large";
			// Only completion sets the bitmap, so a failed or cancelled load leaves the
			// placeholder chosen in the options.
			imageLoader.displayImage(imagePath	, ivThumb, options, new ImageLoadingListener() {
		          @Override
		          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	  ivThumb.setImageBitmap(loadedImage);
		          }
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
		      });
			tvUserName = (TextView)v.findViewById(R.id.tvUserName);
			tvUserName.setText(user.getFullName());
			
			tvNoSong = (TextView)v.findViewById(R.id.tvNumSong);
			String songStr = "";
		      // The plural string is used only for counts above one, so 0 and 1 both take the
		      // singular format; 3 tracks gives the plural form.
		      if(user.getNoSong() > 1 ){
		    	  songStr = getString(R.string.user_details_tracks, user.getNoSong());
		      }else {
		    	  songStr = getString(R.string.user_details_track, user.getNoSong());
		      }
		      songStr += ", ";
		      // Artists follow the same rule after a comma, so 5 tracks and 1 artist give the
		      // plural tracks string, ", ", then the singular artist string.
		      songStr += user.getArtistcount() > 1 ?  getString(R.string.user_details_artists, user.getArtistcount()) : getString(R.string.user_details_artist, user.getArtistcount());
		      tvNoSong.setText(songStr);
		      

		      tvLastUDArtist = (TextView)v.findViewById(R.id.tvLastUDArtist);
		      String lastAddStr = "";
		      // With zero artists only the label is shown, without getLastUpdate.
		      if(user.getArtistcount() == 0){
		    	  lastAddStr = "Added: ";
		      }else {
		    	  lastAddStr = "Added: " + user.getLastUpdate();
		      }

		      // One is subtracted, so getNoLastAdd of 4 appends " & 3 other tracks", and a value
		      // of 1 or less appends nothing.
		      if(user.getNoLastAdd()>1){
		    	  lastAddStr += " & " + (user.getNoLastAdd()-1)+ " other tracks"; 
		      }
		      tvLastUDArtist.setText(lastAddStr);
		      
		      // Scroll the text when it is too long to fit
		      tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		      // A marquee only scrolls while the view is selected.
		      tvLastUDArtist.setSelected(true);

		      tv_update = (TextView)v.findViewById(R.id.update_time);
		      tv_update.setText(user.getLastUDString());
		      
		     View btnFollow = v.findViewById(R.id.btn_follow);
		     btnFollow.setVisibility(View.INVISIBLE);
		     
		     list = (ListView)v.findViewById(R.id.list_playlist_stats);
			    
			    // The data is requested for Statics.curUserFbId rather than the local user, and
			    // onPostExecute runs on the UI thread.
			    new GetUserLikeDataTask(getActivity(), Statics.curUserFbId){
			    	@Override
			    	protected void onPostExecute(ArrayList<UserLikes> result) {
			    		// A non-null result gets a new adapter. A null result shows a toast that
			    		// depends on connectivity: error_no_saved_data when connected,
			    		// txt_not_internet otherwise.
			    		if(result != null){
			    			super.onPostExecute(result);
			    		    aAdapter = new UserLikeAdapter(mContext,result);
			    			list.setAdapter(aAdapter);
			    		}else {
		    				if(Statics.isNetworkConnected(mContext)){
		    					Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.error_no_saved_data), Toast.LENGTH_SHORT).show();	
		    				}else {
		    					Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.txt_not_internet), Toast.LENGTH_SHORT).show();
							}
			    		}
			    	};
			    	
			    }.execute();
		}
	}
		return v;
}
	
	@Override
	public void onDestroyView() {
		// When a view exists, it is removed from its parent before the superclass tears it down.
		if (getView() != null){
			((ViewGroup)getView().getParent()).removeView(getView());
		}
		super.onDestroyView();
	}
}
