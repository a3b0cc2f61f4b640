/*
 * Binds Playlist entries to rows that show an avatar loaded through Universal Image Loader, the
 * playlist name and a track count. The constructor sets up the inflater, context, loader and
 * display options only when the activity it gets is not null. getCount returns 0 when the list is
 * null. The name and the count are both drawn in the Open Sans font read from the app's assets.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Playlist;
import com.selderia.playlist.R;

import java.util.List;

public class UserPlaylistsAdapter extends BaseAdapter {

	private LayoutInflater inflat;
	private List<Playlist> playlist;
	private ImageLoader imageLoader;
	private Context mContext;
	private DisplayImageOptions options;

	public UserPlaylistsAdapter(Activity cxt, List<Playlist> playlists) {
		if (cxt != null) {
			inflat = (LayoutInflater) cxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			playlist = playlists;
			mContext = cxt;
			imageLoader = ImageLoader.getInstance();
			// The img_no_image drawable is shown while an image loads, for an empty URI and after
			// a failure. Images are cached in memory and on disk and decoded as RGB_565, which
			// uses 2 bytes per pixel instead of 4.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_no_image)
					.showImageForEmptyUri(R.drawable.img_no_image)
					.showImageOnFail(R.drawable.img_no_image)
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Playlist getItem(int position) {
		return playlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1l;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final Playlist uPlaylist = playlist.get(position);

		if (v == null) {
			v = inflat.inflate(R.layout.item_playlists, null);
		}

		final ImageView avatar = (ImageView) v
				.findViewById(R.id.imv_musician_av);
		// The avatar URI passed to the loader is read after validatePlaylistAvatar has run on the
		// same playlist.
		uPlaylist.validatePlaylistAvatar();
		// The completion callback sets the loaded bitmap on the same view that displayImage
		// targets. The other callbacks do nothing, so the placeholders from options stay in place.
		imageLoader.displayImage(uPlaylist.getArtistAvatar(), avatar, options,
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
						avatar.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

		TextView tvName = (TextView) v.findViewById(R.id.tv_name_musician);
		
		// A new Typeface is created from the asset on every getView call, which is once per bound
		// row, and both text views use it.
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
				"open_sans_regular.ttf");
		tvName.setTypeface(tf);
		String name = uPlaylist.getPlaylistName();
		tvName.setText(name);

		TextView tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);
		// The count is joined to a fixed suffix, so 12 becomes "12 Tracks".
		String text = uPlaylist.getNumberOfTracks()
				+ " Tracks";
		tvNoSong.setTypeface(tf);
		tvNoSong.setText(text);

		return v;
	}
}
