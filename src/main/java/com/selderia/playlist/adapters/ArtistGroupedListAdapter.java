/*
 * Shows two artist lists as one scrollable list, the first group followed by the second, each
 * group opening with a section header except in like mode. getItem maps a flat position onto the
 * pair and returns null outside it; getView, the avatar fetch and the Scrollable methods all go
 * through it. Rows without an avatar queue a background HTTP fetch on the shared static executor.
 * The result is written onto the matching Artist, searched in the first list and then the second,
 * and a message to mHandler triggers notifyDataSetChanged so the row rebinds and loads the image.
 * setData and sortAscending change the pair and refresh the list.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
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
import java.util.Collections;
import java.util.Comparator;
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

public class ArtistGroupedListAdapter extends BaseAdapter implements Scrollable {

	private final String TAG = "ArtistGroupedListAdapter";
	private Activity cxt;
	private LayoutInflater inflat;
	/**
	 * Must be non-null with both lists non-null, since getCount and getItem read both sides
	 * directly.
	 */
	private Pair<List<Artist>, List<Artist>> artists;

	// Cache image
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private boolean isLike = false;
	/**
	 * Static, so shared by every instance of this class and created only by the first constructor
	 * call.
	 */
	private static SerialExecutor taskExecutor;

	/**
	 * Bound to the constructing thread's Looper, so the refresh runs on that thread whichever
	 * thread sends the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ArtistGroupedListAdapter.this.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	public ArtistGroupedListAdapter(Activity cxt,
			Pair<List<Artist>, List<Artist>> artists, boolean isLike) {
		this.cxt = cxt;
		this.artists = artists;
		this.isLike = isLike;
		inflat = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Takes the ImageLoader singleton as it is; it is not initialised here.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		if (taskExecutor == null)
			taskExecutor = new SerialExecutor(new ScheduledThreadPoolExecutor(3));
	}

	/**
	 * Replaces the pair by reference and refreshes; the same non-null rule as in the constructor
	 * applies.
	 */
	public void setData(Pair<List<Artist>, List<Artist>> artists) {
		this.artists = artists;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, 3 matched and 5 other artists give 8 rows.
		return artists.first.size() + artists.second.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same ID, -1.
		return -1;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		if (v == null) {
			// Inflated against the parent without attaching, so the root keeps its layout params.
			v = inflat.inflate(R.layout.item_user_artist, parent, false);
		}
		Artist artist = getItem(position);
		// Outside the range getItem returns null, and such a row is returned unchanged, showing
		// whatever a recycled view last held.
		if (artist != null) {
			final ImageView imv_av = (ImageView) v
					.findViewById(R.id.imv_musician_av);
			TextView tv_name = (TextView) v.findViewById(R.id.tv_name_musician);
			// The font is loaded from assets again on each bind.
			Typeface tf = android.graphics.Typeface.createFromAsset(
					cxt.getAssets(), "open_sans_regular.ttf");
			tv_name.setTypeface(tf);
			tv_name.setText("" + artist.getName());
			// The selected state lets marquee text scroll if the layout enables it.
			tv_name.setSelected(true);

			if (artist.isHasArtist() || isLike)
				tv_name.setTextColor(cxt.getResources().getColor(
						R.color.bg_title_bar));
			else {
				tv_name.setTextColor(cxt.getResources().getColor(
						R.color.yellow_new));
			}
			TextView tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);

			// In like mode 2 songs read "2 likes" and 1 reads "1 like"; otherwise the plural or
			// singular track string resource is used.
			if (isLike)
				tvNoSong.setText(artist.getSongs().size() > 1 ? artist
						.getSongs().size() + " likes" : artist.getSongs()
						.size() + " like");
			else
				tvNoSong.setText(artist.getSongs().size() > 1 ? cxt.getString(
						R.string.user_details_tracks, artist.getSongs().size())
						: cxt.getString(R.string.user_details_track, artist
								.getSongs().size()));
			// Reset to the placeholder first, so a recycled row does not show the previous
			// artist's picture while this one loads.
			imv_av.setImageResource(R.drawable.img_no_image);
			// A blank avatar triggers the fetch below; a non-blank one containing unknow_avatar in
			// any case stays as the placeholder.
			if (artist.getAvatar().trim().length() > 0) {
				if (!artist.getAvatar().toLowerCase(Locale.getDefault())
						.contains("unknow_avatar")) {
					imageLoader.displayImage(artist.getAvatar().trim(), imv_av,
							options, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									imv_av.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			} else {
				try {
					// Keyed by the artist's ID, while the task itself re-reads the item by
					// position when it runs.
					taskExecutor.execute(String.valueOf(artist.getID()),
							new Runnable() {
								@Override
								public void run() {
									Artist at = getItem(position);
									// If the data was replaced meanwhile, the position may be out
									// of range; getItem then gives null and nothing is fetched.
									if(at != null){
										String avatar = loadAvatar(cxt, at);
										if (avatar != null) {
											Log.d("ARTIST", at.getName() + ": "
													+ avatar);

											// isContain stops the second list being searched once
											// the first holds the ID, so at most one Artist is
											// updated and one message sent.
											boolean isContain = false;
											for (final Artist artist : artists.first) {
												if (artist.getID() == at.getID()) {
													artist.setAvatar(avatar);
													mHandler.sendEmptyMessage(1);
													isContain = true;
													break;
												}
											}
											if (!isContain) {
												for (Artist artist : artists.second) {
													if (artist.getID() == at.getID()) {
														artist.setAvatar(avatar);
														mHandler.sendEmptyMessage(1);
														break;
													}
												}	
											}
										}
								}
								}
							});
				} catch (Exception e) {
				}
			}			
			// header list
			TextView tvSection = (TextView) v.findViewById(R.id.tv_section);
			View layoutSection = v.findViewById(R.id.layout_section);
			// Like mode shows no headers at all.
			if (isLike) {
				layoutSection.setVisibility(View.GONE);
			} else {
				// Only the first row of each group shows a header. With 3 artists in the first
				// list, row 0 gets the matched header and row 3 the others header; if the first
				// list is empty, row 0 falls to the else branch and gets the others header.
				if (position < artists.first.size()) {
					if (position == 0) {
						tvSection.setText(R.string.artist_math_with_you);
						layoutSection.setBackgroundColor(cxt.getResources()
								.getColor(R.color.blue_new_light));
						layoutSection.setVisibility(View.VISIBLE);
					} else {
						layoutSection.setVisibility(View.GONE);
					}
				} else {
					int positionInSecond = position - artists.first.size();
					if (positionInSecond == 0) {
						int color = cxt.getResources().getColor(
								R.color.yellow_new);
						tvSection.setText(R.string.artist_others);
						layoutSection.setVisibility(View.VISIBLE);
						layoutSection.setBackgroundColor(color);
					} else {
						layoutSection.setVisibility(View.GONE);
					}
				}
			}
		}
		return v;
	}

	@Override
	public Artist getItem(int position) {
		// With a first list of 3, position 4 maps to second.get(1); negative or too-large
		// positions give null instead of throwing.
		if (position >= 0 && position < getCount()) {
			if (position < artists.first.size()) {
				return artists.first.get(position);
			} else {
				int positionInSecond = position - artists.first.size();
				return artists.second.get(positionInSecond);
			}
		} else {
			return null;
		}
	}

	/**
	 * Sends a GET with function, artist_id and artist_name as a UTF-8 query and returns the whole
	 * body, each line followed by a newline. It returns null when offline, on a non-200 or
	 * entity-less response, a blank body or a caught I/O error. It blocks, and here it is called
	 * only from the executor task.
	 */
	private String loadAvatar(Context context, Artist artist) {
		try {
			if (Statics.isNetworkConnected(context)) {
				HttpClient httpclient = new DefaultHttpClient();

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("function", "getArtistAvatar"));
				nvps.add(new BasicNameValuePair("artist_id", artist.getID()
						+ ""));
				nvps.add(new BasicNameValuePair("artist_name", artist.getName()
						+ ""));
				String paramString = "";
				if (nvps != null)
					paramString = URLEncodedUtils.format(nvps, "UTF-8");
				Log.i(TAG, "getArtistAvatar FinalLink: http://203.0.113.10/api/artists.php?"
						+ paramString);
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				if (entity != null && response.getStatusLine().getStatusCode() == 200) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream, "UTF-8"));
					StringBuilder sb = new StringBuilder("");
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					return sb.toString().trim().length() > 0 ? sb.toString() : null;
				}
			}

		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", "" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e.getMessage());
		} catch (IOException e) {
			Log.e("IOException", "load Avatar" + e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sorts both artist lists by name in ascending order
	 */
	public void sortAscending() {
		// Each list is sorted separately, so the first group stays ahead of the second and only
		// the order inside each group changes.
		sortListAscending(artists.first);
		notifyDataSetChanged();
		sortListAscending(artists.second);
		notifyDataSetChanged();
	}

	/**
	 * Sorts the given list in ascending order using {@link Collections#sort}.
	 */
	static void sortListAscending(List<?> list) {
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				Artist p1 = (Artist) o1;
				Artist p2 = (Artist) o2;
				return p1.getName().compareTo(p2.getName());
			}
		});
	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// Returns the first letter upper-cased, so "beck" gives "B"; a null item or a null or
		// empty name gives an empty string.
		Artist artist = getItem(childposition);
		return artist != null && artist.getName() != null
				&& !artist.getName().isEmpty() ? String.valueOf(
				artist.getName().charAt(0)).toUpperCase(Locale.getDefault())
				: "";
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// The scroll position is the flat row index itself, and groupposition is ignored.
		return childposition;
	}
}
