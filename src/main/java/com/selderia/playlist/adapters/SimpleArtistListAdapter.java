/*
 * Lists artists with a name, a song or like count, an avatar and an optional section header, and
 * feeds the same list to a quick-scroll bar. When an artist has no avatar address, getView submits
 * a background job to a static SerialExecutor shared by all instances. The job calls loadAvatar
 * over HTTP and writes the returned body into the matching artist in the shared list, so the
 * picture is used the next time that row is bound. The isLike flag decides whether counts read as
 * likes or as tracks.
 */
package com.selderia.playlist.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.Artist;
import com.selderia.playlist.R;
import com.selderia.playlist.utils.SerialExecutor;
import com.selderia.playlist.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SimpleArtistListAdapter extends BaseAdapter implements Scrollable {
	private final String TAG = "SimpleArtistListAdapter";
	private LayoutInflater inflat;
	private Activity cxt;
	private ArrayList<Artist> artists;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private static SerialExecutor taskExecutor;
	private boolean isLike;

	public SimpleArtistListAdapter(Activity cxt, ArrayList<Artist> artists, boolean isLike) {
		this.cxt = cxt;
		this.artists = artists;
		this.isLike = isLike;
		this.inflat = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance();
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image).showImageOnFail(R.drawable.img_no_image)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Background avatar lookups are submitted here, backed by one pool of three threads that
		// every instance shares.
		if (taskExecutor == null)
			taskExecutor = new SerialExecutor(new ScheduledThreadPoolExecutor(3));
	}

	@Override
	public int getCount() {
		return artists.size();
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final Artist artist = this.getItem(position);
		if (v == null) {
			v = inflat.inflate(R.layout.item_user_artist, parent, false);
		}
		// getItem returns null for an out-of-range position, and the row is then hidden rather
		// than filled.
		if (artist == null) {
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		} else {
			final ImageView imv_av = (ImageView) v.findViewById(R.id.imv_musician_av);
			TextView tv_name = (TextView) v.findViewById(R.id.tv_name_musician);
			Typeface tf = Typeface.createFromAsset(cxt.getAssets(), "open_sans_regular.ttf");
			tv_name.setTypeface(tf);
			tv_name.setText(artist.getName());
			tv_name.setSelected(true);
			tv_name.setTextColor(cxt.getResources().getColor(R.color.bg_title_bar));

			TextView tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);
			Typeface countTypeface = Typeface.createFromAsset(cxt.getAssets(), "open_sans_regular.ttf");
			tvNoSong.setTypeface(countTypeface);

			String txt = "";
			// Only counts above one take the plural: 2 songs give "2 likes", while 1 and also 0
			// give the singular "1 like" or "0 like". The non-like case picks the tracks or track
			// string resource by the same rule.
			if (this.isLike) {
				if (artist.getSongs().size() > 1) {
					txt = artist.getSongs().size() + " likes";
				} else {
					txt = artist.getSongs().size() + " like";
				}
			} else {

				if (artist.getSongs().size() > 1) {

					txt = cxt.getString(R.string.user_details_tracks, artist.getSongs().size());
				} else {
					txt = cxt.getString(R.string.user_details_track, artist.getSongs().size());

				}
			}

			tvNoSong.setText(txt);

			// The placeholder is set first so that a recycled row never keeps the previous
			// artist's picture while the new one loads, or when no load starts.
			imv_av.setImageResource(R.drawable.img_no_image);
			if (artist.getAvatar().trim().length() > 0) {
				// Addresses containing "unknow_avatar", in any letter case, are skipped and the
				// placeholder remains.
				if (!artist.getAvatar().toLowerCase(Locale.getDefault()).contains("unknow_avatar")) {
					imageLoader.displayImage(artist.getAvatar().trim(), imv_av, options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							imv_av.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}
			} else {
				try {
					// The job is keyed by the artist's ID as a string. When it runs, it looks the
					// artist up again by position and then updates the first list entry whose ID
					// matches, rather than writing through the position. No refresh is called, so
					// the new avatar shows only after the row is bound again.
					this.taskExecutor.execute(String.valueOf(this.getItem(position).getID()), new Runnable() {

						@Override
						public void run() {
							Artist at = getItem(position);
							String avatar = loadAvatar(cxt, at);
							// A null from loadAvatar, for no network or any failed request, leaves
							// the artist's avatar blank, so the lookup is submitted again on the
							// next bind.
							if (avatar == null) {
								return;
							}
							Log.d("ARTIST", at.getName() + ": " + avatar);
							for (int i = 0; i < artists.size(); i++) {
								if (artists.get(i).getID() == at.getID()) {
									artists.get(i).setAvatar(avatar);
									break;
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			TextView tvSection = (TextView) v.findViewById(R.id.tv_section);
			Typeface sectionTypeface = Typeface.createFromAsset(cxt.getAssets(), "open_sans_regular.ttf");
			tvSection.setTypeface(sectionTypeface);
			View layoutSection = v.findViewById(R.id.layout_section);
			// A playlist-sourced top entry takes precedence: if both flags are set, the header
			// reads from_selderia_community.
			if (artist.isTopLastAddedPlaylist() || artist.isTopLastAddedSong()) {
				layoutSection.setVisibility(View.VISIBLE);
				if (artist.isTopLastAddedPlaylist()) {
					tvSection.setText(R.string.from_selderia_community);
				} else {
					tvSection.setText(R.string.from_my_device);
				}
			} else {
				layoutSection.setVisibility(View.GONE);
			}
		}

		return v;
	}

	@Override
	public Artist getItem(int position) {
		// Negative or too large positions give null instead of an IndexOutOfBoundsException, and
		// getView hides the row in that case.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		return artists.get(position);
	}

	/**
	 * Returns the whole response body with "\n" after each line. Returns null when there is no
	 * network, no entity, an error status or a blank body, or an encoding, protocol or I/O error.
	 */
	private String loadAvatar(Context context, Artist artist) {
		try {
			if (!Statics.isNetworkConnected(context)) {
				return null;
			}

			HttpClient httpclient = new DefaultHttpClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("function", "getArtistAvatar"));
			nvps.add(new BasicNameValuePair("artist_id", artist.getID() + ""));
			// A null name is sent as the text "null" because of the string concatenation.
			nvps.add(new BasicNameValuePair("artist_name", artist.getName() + ""));

			String paramString = "";
			if (nvps != null) {
				// Parameters are form-encoded as UTF-8, giving a query such as
				// function=getArtistAvatar&artist_id=7&artist_name=Some+Band.
				paramString = URLEncodedUtils.format(nvps, "UTF-8");
			}
			Log.i(TAG, "getArtistAvatar FinalLink: http://203.0.113.10/api/artists.php?" + paramString);

			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			// Only a 200 response with an entity is read, and any other status falls through to
			// the final null.
			if (entity != null && response.getStatusLine().getStatusCode() == 200) {
				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
				StringBuilder sb = new StringBuilder("");
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine strips line ends, so each one is added back. A one-line body "x"
					// comes back as "x\n" and is stored that way as the avatar.
					sb.append(line + "\n");
				}
				httpclient.getConnectionManager().shutdown();

				return sb.toString().trim().length() > 0 ? sb.toString() : null;
			}
		} catch (UnsupportedEncodingException e1) {
			Log.e("Exception", "" + e1.getMessage());
		} catch (ClientProtocolException e1) {
			Log.e("ClientProtocolException", "" + e1.getMessage());
		} catch (IOException e1) {
			Log.e("IOException", "load Avatar" + e1.getMessage());
			e1.printStackTrace();
		}
		return null;
	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// No letters appear on the quick-scroll indicator for this list.
		return "";
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// Positions map one-to-one, so the scroll bar jumps straight to the child position.
		return childposition;
	}
}
