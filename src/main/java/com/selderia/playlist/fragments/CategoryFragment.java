/*
 * Shows one artist's summary (name, playlist count, song count and avatar) and opens detail
 * screens for that artist. setArtist must be called before the view is created, because
 * onCreateView reads the artist once, and only when the fragment is already attached. The avatar
 * is shown straight from the stored URL, or first fetched with GetArtistAvatarTask and then shown,
 * in both cases through the shared image loader and options. Each tappable row pushes a new
 * fragment into frame_content on the back stack, so Back returns here.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.R;
import com.selderia.playlist.providers.GetArtistAvatarTask;

import java.util.Locale;

public class CategoryFragment extends Fragment
{
	/**
	 * Must be set through setArtist before onCreateView, or the inflated layout is returned
	 * without any content or click handlers.
	 */
	private Artist							artist;
	private DisplayImageOptions				options;
	private ImageLoader						imageLoader;
	/**
	 * Set in onAttach; onCreateView skips all setup while this is null.
	 */
	private Activity						mContext;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.mContext = activity;
	}

	public void setArtist(Artist artist)
	{
		this.artist = artist;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_category, container, false);

		if (mContext != null)
		{
			imageLoader = ImageLoader.getInstance();
			// All three placeholder cases use img_no_image; RGB_565 stores 2 bytes per pixel
			// instead of 4 for ARGB_8888, and results are cached in memory and on disk.
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_no_image)
					.showImageForEmptyUri(R.drawable.img_no_image).showImageOnFail(R.drawable.img_no_image)
					.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			if (artist != null)
			{
				final ImageView imv_like = (ImageView) v.findViewById(R.id.imv_like);
				final ImageView imv_av = (ImageView) v.findViewById(R.id.imv_musician_av);
				TextView tvArtistName = (TextView) v.findViewById(R.id.tv_name_musician);
				TextView tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);
				TextView tvGlobalNoSong = (TextView) v.findViewById(R.id.tvGlobalNoSong);

				tvArtistName.setText(artist.getName());
				// The song count below requires getSongs() to return a list, since size() is
				// called on it directly.
				tvGlobalNoSong.setText(artist.getGlobalPlaylist() + " playlists");
				tvNoSong.setText(String.valueOf(artist.getSongs().size()));

				// getAvatar() is expected non-null here, since trim() is called on it directly; a
				// blank value such as "  " trims to length 0 and takes the fetch branch.
				if (artist.getAvatar().trim().length() > 0)
				{
					// The check is case-insensitive because the URL is lowercased first, so a
					// value containing "Unknow_Avatar" starts no load at all.
					if (!artist.getAvatar().toLowerCase(Locale.getDefault()).contains("unknow_avatar"))
						loadAvatar(imv_av, artist.getAvatar().trim());
				}
				else
				{
					// The artist ID and name are passed as the task's two string arguments; on
					// success the fetched URL is stored on the artist so later views can skip the
					// fetch.
					new GetArtistAvatarTask(mContext)
					{
						@Override
						public void onSuccess(String result)
						{
							artist.setAvatar(result);
							loadAvatar(imv_av, result);
						}
					}.execute(String.valueOf(artist.getID()),
							artist.getName());
				}
				imv_like.setVisibility(View.GONE);

				// Rows map to detail types 1 to 5: book 1, movie 2, school 3, game 4, other 5.
				v.findViewById(R.id.rl_book).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CategoryDetailFragment frg = new CategoryDetailFragment();
						frg.setArtist(artist);
						frg.setType(1);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_content, frg);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				});
				v.findViewById(R.id.rl_movie).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CategoryDetailFragment frg = new CategoryDetailFragment();
						frg.setArtist(artist);
						frg.setType(2);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						// Unlike the other rows, replace removes the current fragment from
						// frame_content instead of stacking the detail on top of it.
						fragmentTransaction.replace(R.id.frame_content, frg);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				});
				v.findViewById(R.id.rl_school).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CategoryDetailFragment frg = new CategoryDetailFragment();
						frg.setType(3);
						frg.setArtist(artist);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_content, frg);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				});
				v.findViewById(R.id.rl_game).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CategoryDetailFragment frg = new CategoryDetailFragment();
						frg.setType(4);
						frg.setArtist(artist);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_content, frg);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				});
				v.findViewById(R.id.rl_other).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CategoryDetailFragment frg = new CategoryDetailFragment();
						frg.setType(5);
						frg.setArtist(artist);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_content, frg);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				});
				
				v.findViewById(R.id.layout_artist_detail).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onGlobalUser(v);
					}
				});
			}
		}
		return v;
	}

	/**
	 * Relies on imageLoader and options having been set in onCreateView; the avatar task callback
	 * only exists inside that same branch.
	 */
	private void loadAvatar(final ImageView imv_av, String url)
	{
		imageLoader.displayImage(url, imv_av, options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
			};

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
			};

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				// The bitmap is also set explicitly on the captured view once loading completes;
				// the other callbacks do nothing.
				imv_av.setImageBitmap(loadedImage);
			};

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{

			};
		});
	}

	@Override
	public void onDestroyView()
	{
		// Detaches the root view from its container before the base teardown runs; the parent is
		// cast directly, so a view without a parent would fail here.
		if (getView() != null)
		{
			((ViewGroup) getView().getParent()).removeView(getView());
		}
		super.onDestroyView();
	}

	/**
	 * Reached from the artist detail layout's click handler; swaps frame_content for the same
	 * artist's global-user screen and keeps this screen on the back stack.
	 */
	public void onGlobalUser(View v)
	{
		GlobalUserFragment frg = new GlobalUserFragment();
		frg.setArtist(artist);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.frame_content, frg);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
}
