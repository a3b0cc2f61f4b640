/*
 * Shows one artist's details. A header holds the name, the playlist count, the song count and the
 * avatar, and below it is a list of strings fetched by GetCategoryDetailTask. setArtist and
 * setType must be called before the view is created: onCreateView reads both, and if artist is
 * null it only inflates the layout. When the artist has an avatar it is loaded directly; when the
 * avatar is blank it is first fetched through GetArtistAvatarTask. Tapping the artist header opens
 * GlobalUserFragment for the same artist.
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
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.R;
import com.selderia.playlist.adapters.CateDetailAdapter;
import com.selderia.playlist.providers.GetArtistAvatarTask;
import com.selderia.playlist.providers.GetCategoryDetailTask;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryDetailFragment extends Fragment {
	
	private GetCategoryDetailTask task;
	private Activity mContext;
	
	private View loadingLayout, resultLayout;
	
	private CateDetailAdapter aAdapter;
	
	private ListView list;
	
	private Artist artist;
	
	/**
	 * @param artist the artist to set
	 */
	public void setArtist(Artist artist) {
		this.artist = artist;
	}

	private DisplayImageOptions options;
	private ImageLoader imageLoader;	
	/**
	 * Holds the category code. It is passed to the detail task and also picks the row icon: 1
	 * books, 2 movies, 3 school, 4 games, 5 others, and any other value icon_app_1.
	 */
	private int type;
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_category_detail,
				container, false);

		// The image loader and all views are set up only when the fragment is attached to an
		// activity.
		if (mContext != null) {

			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_no_image)
					.showImageForEmptyUri(R.drawable.img_no_image)
					.showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			
			if (artist != null) {
				final ImageView imv_like = (ImageView) v.findViewById(R.id.imv_like);
				final ImageView imv_av = (ImageView) v.findViewById(R.id.imv_musician_av);
				
				TextView tvArtistName = (TextView) v.findViewById(R.id.tv_name_musician);
				TextView tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);
				TextView tvGlobalNoSong = (TextView) v.findViewById(R.id.tvGlobalNoSong);

				tvArtistName.setText(artist.getName());
				tvGlobalNoSong.setText(artist.getGlobalPlaylist()+" playlists");
				tvNoSong.setText(artist.getSongs().size() + "");
				
				// A blank avatar (after trimming) starts a lookup by the artist's ID and name. A
				// non-blank avatar is loaded unless it contains unknow_avatar, compared without
				// regard to case; in that case the view keeps the image from its layout.
				if(artist.getAvatar().trim().length()>0){
					if(!artist.getAvatar().toLowerCase(Locale.getDefault()).contains("unknow_avatar")){
						loadAvatar(imv_av,artist.getAvatar().trim());
					}
				}else{
					new GetArtistAvatarTask(mContext){
						@Override
						public void onSuccess(String result) {
							// The fetched avatar is saved on the artist object, so other code
							// holding that same object sees it.
							artist.setAvatar(result);
							loadAvatar(imv_av,result);
						}
					}.execute(artist.getID()+"",artist.getName());
				}
				
				imv_like.setVisibility(View.GONE);
				
				loadingLayout = v.findViewById(R.id.loadingLayout);
				resultLayout = v.findViewById(R.id.resultLayout);
				list = (ListView) v.findViewById(R.id.list_category_detail);

				// Recreating the view cancels the fetch from the previous view, which would
				// otherwise write into views that are no longer shown.
				if (task != null) {
					task.cancel(true);
				}
				task = new GetCategoryDetailTask(mContext,artist) {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						loadingLayout.setVisibility(View.VISIBLE);
					};

					@Override
					public void onSuccess(ArrayList<String> details) {
						loadingLayout.setVisibility(View.GONE);
						int res = R.drawable.icon_app_1;
						switch (type) {
						case 1:
							res = R.drawable.books;
							break;
						case 2:
							res = R.drawable.movies;
							break;
						case 3:
							res = R.drawable.school;
							break;
						case 4:
							res = R.drawable.games;
							break;
						case 5:
							res = R.drawable.others;
							break;
						default:
							break;
						}
						// Rows are shown only when there are details and the activity is still
						// attached; otherwise resultLayout shows the empty state. For example,
						// type 2 with three entries gives an adapter of three strings and the
						// movies drawable.
						if (details.size() > 0 && mContext != null) {
							aAdapter = new CateDetailAdapter(mContext,details,res);
							list.setAdapter(aAdapter);
							list.setVisibility(View.VISIBLE);
						} else {
							resultLayout.setVisibility(View.VISIBLE);
						}
					}
				};

				// type is passed as the task's argument and is also read again in onSuccess to
				// pick the icon.
				task.execute(type);
				v.findViewById(R.id.layout_artist_detail).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onGlobalUser(v);
					}
				});
			}
		}
		return v;
	}

	/**
	 * Both avatar paths use this method, so a direct URL and a fetched one are shown with the same
	 * placeholders and caching options.
	 */
	private void loadAvatar(final ImageView imv_av, String avatar) {
		imageLoader.displayImage(avatar, imv_av, options,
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
						imv_av.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});		
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;		
	}
	
	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// The root view is removed from its parent before the framework tears it down.
		if (getView() != null) {
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		super.onDestroyView();
	}
	
	public void onGlobalUser(View v){
		GlobalUserFragment frg = new GlobalUserFragment();
		frg.setArtist(artist);
		// Uses the fragment manager this fragment belongs to. Because the transaction is added to
		// the back stack, the back button returns to this screen.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.frame_content, frg);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		
	}
}
