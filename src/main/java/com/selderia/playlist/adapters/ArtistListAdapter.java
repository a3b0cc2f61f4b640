/*
 * Feeds a list view with one row per PlaylistArtist, showing the name, a song or like count and an
 * avatar. When an artist already has an avatar URL, the shared ImageLoader loads it. When the
 * avatar is blank, a background job goes onto a static SerialExecutor and asks the server for one
 * with an HTTP GET. If that job gets a non-empty reply, it writes the reply into the matching
 * artist in the same list and posts to mHandler. The handler's notifyDataSetChanged runs getView
 * again, and the new value then goes through ImageLoader.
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
import com.selderia.playlist.Objects.PlaylistArtist;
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

@SuppressWarnings("unused")
public class ArtistListAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy. getCount, getItem and the avatar job all read it, and
	 * the job changes its elements in place through setAvatar.
	 */
	private List<PlaylistArtist> artists;
	private LayoutInflater inflat;
	private Activity cxt;
	/**
	 * Chooses the count wording in getView: true gives "N like(s)", false gives the track string
	 * resources.
	 */
	private boolean isLike=false;
	private final String TAG="ArtistListAdapter";
	 
	 private ImageLoader imageLoader;
	    /**
	     * Every state (loading, empty URI, failure) shows img_no_image. Caching in memory and on
	     * disc with RGB_565 (2 bytes per pixel) keeps reloads of the same avatar cheap.
	     */
	    private DisplayImageOptions options;
	/**
	 * Static, so every adapter instance shares one executor. The constructor creates it only when
	 * it is still null, backed by a three-thread ScheduledThreadPoolExecutor.
	 */
	private static SerialExecutor taskExecutor ;  

	public ArtistListAdapter(Activity cxt, List<PlaylistArtist> artists, boolean isLike) {
		this.cxt = cxt;
		this.artists = artists;
		this.isLike=isLike;
		this.inflat = (LayoutInflater) cxt
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		  imageLoader = ImageLoader.getInstance();
		    options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.img_no_image) 
	        .showImageForEmptyUri(R.drawable.img_no_image)
	        .showImageOnFail(R.drawable.img_no_image)
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
	        .build();
		    if(taskExecutor==null)
		    taskExecutor=new SerialExecutor(new ScheduledThreadPoolExecutor(3));  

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
	// Row views are recycled, so v may still hold another artist's row; every view below is reset
	// for this position.
	final PlaylistArtist artist = getItem(position);
	if (v == null) {
	v = inflat.inflate(R.layout.item_user_artist, parent, false); 
	}
	final ImageView imv_av = (ImageView) v.findViewById(R.id.imv_musician_av);
	TextView tv_name = (TextView) v.findViewById(R.id.tv_name_musician);
	Typeface tf = Typeface.createFromAsset(
	cxt.getAssets(), "open_sans_regular.ttf");
	tv_name.setTypeface(tf);
	tv_name.setText(artist.getName());
	tv_name.setSelected(true);
	tv_name.setTextColor(cxt.getResources().getColor(R.color.bg_title_bar));
	TextView tvNoSong=(TextView) v.findViewById(R.id.tvNoSong);
	Typeface countTypeface = Typeface.createFromAsset(
	cxt.getAssets(), "open_sans_regular.ttf");
	tvNoSong.setTypeface(countTypeface);
	
	if(isLike)
	{
		// Only a size above 1 takes the plural: 3 gives "3 likes", while 1 gives "1 like" and 0
		// gives "0 like".
		tvNoSong.setText(artist.getSongs().size()>1?artist.getSongs().size()+" likes": artist.getSongs().size()+" like");
	}
	else
	{
		// Makes the same >1 choice between the plural and singular track strings, each formatted
		// with the song count.
		tvNoSong.setText(artist.getSongs().size()>1?cxt.getString(R.string.user_details_tracks, artist.getSongs().size()): cxt.getString(R.string.user_details_track, artist.getSongs().size()));
	}
	// Setting the placeholder first keeps a recycled row from showing the previous artist's bitmap
	// while the new load or lookup runs.
	imv_av.setImageResource(R.drawable.img_no_image);
	// getAvatar must not return null here. A value of only whitespace counts as empty and goes to
	// the server lookup.
	if(artist.getAvatar().trim().length()>0)
	{

	imageLoader.displayImage(artist.getAvatar().trim(),
			imv_av,
			options, 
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
	 // The loader already targets imv_av; this also sets the finished bitmap on it directly.
	 imv_av.setImageBitmap(loadedImage);
		 
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	} 
	});
	}else{
		
		try {
			// The artist id, as a string, goes to the executor along with the job. The job runs
			// off the UI thread, so the network call in loadAvatar does not block the list.
			taskExecutor.execute(String.valueOf(getItem(position).getID()), new Runnable() {
			    public void run() {
					// Reads the item for this position when the job runs, not when it was queued.
					PlaylistArtist at=getItem(position);
					String avatar=loadAvatar(cxt, at);
					if(avatar!=null){
						
							Log.d("ARTIST", at.getName()+": "+avatar);
							// Matches by ID rather than position and writes the avatar into the
							// first matching artist. It then asks for a refresh and returns, so
							// later duplicates are left unchanged.
							for(PlaylistArtist artist:artists)
							{
								if(artist.getID()==at.getID())
								{
									artist.setAvatar(avatar);
									 
									// notifyDataSetChanged has to run on the thread that owns
									// mHandler, so the worker only sends a message.
									mHandler.sendEmptyMessage(1);
								  
									  
									  return;
								}
							}
							 
						}
				  
			    }
			});
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	// The section header in this row layout is always hidden in this list.
	v.findViewById(R.id.layout_section).setVisibility(View.GONE);
	 
	return v;
	}

	 
	@Override
	public PlaylistArtist getItem(int position) {
		return artists.get(position);
	}
	
	/**
	 * Returns the raw response body as the avatar value. It returns null when offline, on a
	 * non-200 status, on an empty body or on a protocol or I/O error. For example, artist 42 named
	 * "Foo" gives the query function=getArtistAvatar&artist_id=42&artist_name=Foo.
	 */
	private String loadAvatar(Context context, PlaylistArtist artist) {

		try {
			if(!Statics.isNetworkConnected(context))
				return null;
			
			HttpClient httpclient = new DefaultHttpClient();

			// add parameters
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("function",
					"getArtistAvatar"));
			
			nvps.add(new BasicNameValuePair("artist_id", artist.getID()+""));
			
			nvps.add(new BasicNameValuePair("artist_name", artist.getName()+""));

			String paramString = "";
			if (nvps != null) {
				// URL-encodes every name and value, so spaces or ampersands in an artist name
				// can't break the query.
				paramString = URLEncodedUtils.format(nvps, "UTF-8");
			}

			Log.i(TAG, "getArtistAvatar FinalLink: "+"http://203.0.113.1/api/artists.php?"+paramString );
			HttpGet httpget = new HttpGet(Statics.url("http://203.0.113.1/api/artists.php?") + paramString);

			HttpResponse response;
			response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();

			if (entity != null && response.getStatusLine().getStatusCode() == 200) {

				InputStream instream = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(instream, "UTF-8"));

				StringBuilder sb = new StringBuilder("");
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Each line keeps a trailing newline, so a non-empty result ends with "\n".
					// Only the emptiness test trims it here; getView trims the avatar before use.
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
	@SuppressLint("HandlerLeak")
	private Handler mHandler= new Handler(){
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
			super.handleMessage(msg);
		};
	};
	
}
