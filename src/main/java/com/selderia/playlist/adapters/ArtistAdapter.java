/*
 * Binds a list of artists to rows that show a name, a song or like count, and an avatar. getView
 * fills each row. When an artist has no avatar yet, getView submits a background task that calls
 * loadAvatar over HTTP, stores the body on the matching Artist and posts to mHandler. The handler
 * then calls notifyDataSetChanged, so the row is rebound and the now non-empty avatar goes through
 * ImageLoader. The executor is static, so every instance of this adapter shares it, and the list
 * passed in is held by reference.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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

public class ArtistAdapter extends BaseAdapter {

	private final String TAG = "ArtistAdapter";
	private Activity cxt;
	private LayoutInflater inflat;
	private List<Artist> artists;

	// Cache image
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * When true, names always use the highlight colour and the count reads as likes instead of
	 * tracks.
	 */
	private boolean isLike = false;
	/**
	 * Created by the first constructor call and reused by all later instances; each task is
	 * submitted with the artist's ID string as its key.
	 */
	private static SerialExecutor taskExecutor;

	/**
	 * Built in a field initialiser, so it binds to the Looper of the thread that constructs the
	 * adapter; built on the main thread, notifyDataSetChanged runs there even when a worker sends
	 * the message, whose what value is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ArtistAdapter.this.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	public ArtistAdapter(Activity cxt, List<Artist> artists, boolean isLike) {
		this.cxt = cxt;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if (artists != null) {
			this.artists = artists;
		} else {
			this.artists = new ArrayList<Artist>();
		}
		this.isLike = isLike;
		inflat = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader singleton with default settings each time an adapter
		// is built.
		imageLoader.init(ImageLoaderConfiguration.createDefault(cxt));
		// Loading, empty-URI and failure states all show the same placeholder; RGB_565 uses two
		// bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		if (taskExecutor == null)
			taskExecutor = new SerialExecutor(new ScheduledThreadPoolExecutor(3));

	}

	@Override
	public int getCount() {
		return artists.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same ID, -1.
		return -1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		Artist artist = getItem(pos);
		if (v == null) {
			v = inflat.inflate(R.layout.item_artist, null);
		}
		final ImageView imv_av = (ImageView) v
				.findViewById(R.id.imv_musician_av);
		TextView tv_name = (TextView) v.findViewById(R.id.tv_name_musician);
		tv_name.setText(artist.getName());
		
		// Highlighted when the artist has its match flag set or in like mode; otherwise the
		// other-text colour is used.
		if(artist.isHasArtist() || isLike)
			tv_name.setTextColor(cxt.getResources().getColor(R.color.blue_new));
		else {
			tv_name.setTextColor(cxt.getResources().getColor(R.color.text_other));
		}
		TextView tvNoSong = (TextView) v.findViewById(R.id.tvNoSong);
		// Sizes above 1 take the plural: 3 songs gives "3 likes", while 1 and 0 give "1 like" and
		// "0 like"; the track branch picks its plural or singular string resource the same way.
		if(isLike)
			tvNoSong.setText(artist.getSongs().size() > 1 ? artist.getSongs().size() + " likes"
	                : artist.getSongs().size() + " like");
		else
			tvNoSong.setText(artist.getSongs().size() > 1 ? cxt.getString(
			R.string.user_details_tracks, artist.getSongs().size()) : cxt
			.getString(R.string.user_details_track, artist.getSongs().size()));
		// getAvatar() must not return null. A non-empty avatar containing "unknow_avatar" in any
		// case is neither displayed nor fetched, and the ImageView keeps the placeholder.
		imv_av.setImageResource(R.drawable.img_no_image);
		// A blank avatar means none has been fetched, so the else branch queues a fetch instead of
		// loading an image.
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
								// Sets the bitmap on the captured view once loading finishes; the
								// other callbacks leave the view as it is.
								imv_av.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			}
		} else {
			// Any exception thrown while submitting is swallowed, and the row keeps the
			// placeholder until a later bind tries again.
			try {
				taskExecutor.execute(
						String.valueOf(getItem(pos).getID()), // serial task
																// key
						new Runnable() {
							@Override
							public void run() {
								// The item is read by position when the task runs, so it reflects
								// the list at that time, not at submission.
								Artist at = getItem(pos);
								// The avatar stored is the whole response body, with "\n" appended
								// after every line, so it always ends in a newline. The next
								// getView trims it before using it as a URL. A blank body gives null,
								// so the avatar stays empty and the row fetches again on its next bind.
								String avatar = loadAvatar(cxt, at);
								if (avatar != null) {
									Log.d("ARTIST", at.getName() + ": "
											+ avatar);
									// Matches by ID, updates only the first equal entry, then
									// posts one message to refresh the list.
									for (Artist artist : artists) {
										if (artist.getID() == at.getID()) {
											artist.setAvatar(avatar);
											mHandler.sendEmptyMessage(1);
											break;
										}
									}
								}
							}
						});
			} catch (Exception e) {
			}
		}
		return v;
	}

	@Override
	public Artist getItem(int position) {
		return artists.get(position);
	}

	/**
	 * Performs a blocking HTTP GET, so it must run off the main thread. Returns null when offline,
	 * when there is no entity, an error status or a blank body, or on the caught I/O errors. Other
	 * runtime exceptions reach the caller.
	 */
	private String loadAvatar(Context context, Artist artist) {
		try {
			// Offline skips the request and falls through to return null.
			if (Statics.isNetworkConnected(context)) {
				HttpClient httpclient = new DefaultHttpClient();

				// The parameters are form-encoded as UTF-8 and joined with &, so a space in an
				// artist name is sent as +.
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
				// The encoded query is appended to whatever Statics.url returns for the base
				// address.
				HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.10/api/artists.php?") + paramString);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				// Only a 200 response with an entity is read; any other status returns null.
				if (entity != null && response.getStatusLine().getStatusCode() == 200) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream, "UTF-8"));
					StringBuilder sb = new StringBuilder("");
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					// Blankness is checked on the trimmed text, but the untrimmed body is
					// returned.
					return sb.toString().trim().length() > 0 ? sb.toString() : null;
				}
			}

		} catch (UnsupportedEncodingException e) {
			Log.e("Exception", "" + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e.getMessage());
		} catch (IOException e) {
			Log.e("IOException", "" + e.getMessage());
			e.printStackTrace();
		}

		return null;
	}
}
