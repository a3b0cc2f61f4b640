/*
 * Shows one artist's like details: the name, a like count taken from the size of the artist's song
 * list, the avatar loaded through Universal Image Loader, and a LikeDetailAdapter list whose user
 * avatars open UserDetailsFragment. setArtist must be called before the view is created. Without
 * an artist or an attached activity, onViewCreated leaves the inflated layout unfilled.
 */
package com.selderia.playlist.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.MainActivity;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.LikeDetailAdapter;
import com.selderia.playlist.utils.Statics;

import java.util.Locale;

public class LikeDetailFragment extends Fragment
{
	private Artist mArtist;
	private Activity mContext;
	private ListView mList;
	private LikeDetailAdapter	mAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext= activity;
	}
	
	public void setArtist(Artist artist)
	{
		this.mArtist= artist;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Only inflates here; the views are filled in onViewCreated, once the view exists.
		View v = inflater.inflate(R.layout.fragment_like_detail, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if(this.mContext!=null && this.mArtist!=null)
		{
			mList= (ListView) view.findViewById(R.id.list_like_detail);
			// The adapter is subclassed to add navigation after its own click handling, which
			// super.onClick runs first.
			mAdapter= new LikeDetailAdapter(mContext,this.mArtist)
			{
				@Override
				public void onClick(View v)
				{
					super.onClick(v);
					// Each clickable avatar carries its user's Facebook id as its tag. An id
					// missing from the users map is ignored.
					String fbid= v.getTag().toString();
					User user= Statics.getUserFromHashUsers(fbid);
					if(user!=null)
					{
						UserDetailsFragment	fragment= new UserDetailsFragment();
						fragment.setUser(user);
						FragmentTransaction fragmentTransaction =
								((MainActivity)mContext).getSupportFragmentManager().beginTransaction();
				        // Replaces the content frame and adds the change to the back stack, so
				        // Back returns to this list.
				        fragmentTransaction.replace(R.id.frame_content, fragment);
				        fragmentTransaction.addToBackStack(null);
				        fragmentTransaction.commit();
					}

				}
			};
			mList.setAdapter(mAdapter);
			imageLoader = ImageLoader.getInstance();
			// Shows img_no_image while loading, for an empty address and on failure, and caches in
			// memory and on disk. RGB_565 decodes at 2 bytes per pixel instead of the 4 that
			// ARGB_8888 uses.
			options= new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_no_image)
			.showImageForEmptyUri(R.drawable.img_no_image)
			.showImageOnFail(R.drawable.img_no_image)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			//display name and avatar
			TextView	tv_name= (TextView) view.findViewById(R.id.tv_name_musician);
			tv_name.setText(this.mArtist.getName());
			TextView tvNoSong= (TextView) view.findViewById(R.id.tvNoSong);
			// For an artist with 3 songs this reads "3 likes".
			tvNoSong.setText(mArtist.getSongs().size()+" likes");	
			final ImageView imv_av= (ImageView) view.findViewById(R.id.imv_musician_av);
			// The avatar is loaded only when it is non-blank after trimming and does not contain
			// unknow_avatar in any letter case; otherwise the image view keeps what the layout
			// set.
			if(this.mArtist.getAvatar().trim().length()>0 &&
					!this.mArtist.getAvatar().toLowerCase(Locale.getDefault()).contains("unknow_avatar"))
			{
				imageLoader.displayImage(this.mArtist.getAvatar(), imv_av, options,new ImageLoadingListener()
				{
					
					@Override
					public void onLoadingStarted(String imageUri, View targetView)
					{
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View targetView, FailReason failReason)
					{
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View targetView, Bitmap bmp)
					{
						// Sets the decoded bitmap on the captured view once loading completes; the
						// other callbacks leave the view to the loader.
						imv_av.setImageBitmap(bmp);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View targetView)
					{
					}
				});
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the view from its parent before the base class destroys it.
		if (getView() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		super.onDestroyView();
	}
}
