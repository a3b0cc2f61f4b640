/*
 * Binds a list of User objects to item_user rows. Each row shows an avatar, name, track and artist
 * counts, the latest additions, the last update time and a match percentage. setData can swap the
 * list at any time and triggers a redraw. getView reads the list by position, and the image loader
 * fetches each avatar with options built once in the constructor.
 */
package com.selderia.playlist.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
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
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.R;
import com.selderia.playlist.utils.Statics;

import java.util.List;

public class UserAdapter extends BaseAdapter {

    // Instantiates the view
    private LayoutInflater inflat;
    private List<User> users;
    private Context mContext;
    // related with image loader
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * TAG is only written to the log.
     */
    public UserAdapter(Activity cxt, List<User> users, String TAG) {
        Log.i("UserAdapter", "TAG:" + TAG);
        if (cxt == null)
            Log.e("UserAdapter", "Context is null");
        this.inflat = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.users = users;
        this.mContext = cxt;

        imageLoader = ImageLoader.getInstance();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_no_image) // resource or
                                                             // drawable
                .showImageForEmptyUri(R.drawable.img_no_image) // resource or
                                                               // drawable
                .showImageOnFail(R.drawable.img_no_image) // resource or drawable
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Replaces the list reference rather than its contents and redraws; from then on the adapter
     * reads the new list.
     */
    public void setData(List<User> users) {

        this.users = users;
        this.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so rows are identified by position only.
        return -1L;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        User u = users.get(position);

        if (v == null)
        {
            v = inflat.inflate(R.layout.item_user, null);
        }
        final ImageView avatar = (ImageView) v.findViewById(R.id.ivThumb);

        // The avatar URL is built from the user's Fbid, asking for the large picture size. The
        // listener sets the bitmap itself when loading completes.
        imageLoader.displayImage(Statics.url("https://graph.facebook.com/") + u.getFbid() + "/picture?type=large",
                avatar, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        avatar.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        TextView tvName = (TextView) v.findViewById(R.id.tvUserName);

        String name = u.getFullName();
        tvName.setText(name);

        TextView tvNoSong = (TextView) v.findViewById(R.id.tvNumSong);

        String tracks;
        // Counts above 1 use the plural string resource and anything else the singular, so 0
        // tracks reads in the singular form. For example, 3 tracks and 1 artist gives the tracks
        // text, a comma, then the singular artist text.
        if (mContext != null) {
            if (u.getNoSong() > 1) {
                tracks = mContext.getString(R.string.user_details_tracks, u.getNoSong());
            } else {
                tracks = mContext.getString(R.string.user_details_track, u.getNoSong());
            }
            tracks += ", ";
            if (u.getArtistcount() > 1)
                tracks += mContext.getString(R.string.user_details_artists, u.getArtistcount());
            else
                tracks += mContext.getString(R.string.user_details_artist, u.getArtistcount());
            tvNoSong.setText(tracks);
        }
        
        TextView tvLastUDArtist = (TextView) v.findViewById(R.id.tvLastUDArtist);
        String lastUDArtist;
        
        // With no artists, only the "Added: " prefix is shown; otherwise the last update text
        // follows it.
        if(u.getArtistcount() == 0)
            lastUDArtist = "Added: ";
        else
            lastUDArtist = "Added: " +  u.getLastUpdate();
        
        // More than one recent addition appends the rest as a count: getNoLastAdd of 3 gives " & 2
        // other tracks".
        if(u.getNoLastAdd() > 1)
            lastUDArtist += " & " + (u.getNoLastAdd()-1) + " other tracks" ;
        
        tvLastUDArtist.setText(lastUDArtist);
        // A marquee TextView scrolls only while it is selected, so it is selected here to make
        // long text scroll rather than stop at the edge.
        tvLastUDArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvLastUDArtist.setSelected(true);

        TextView tv_update = (TextView) v.findViewById(R.id.update_time);
        tv_update.setText(u.getLastUDString());

        TextView tv_match = (TextView) v.findViewById(R.id.tv_match);
        // For example, a percentage of 80 reads "80% Match".
        tv_match.setText(u.getPercentage() + "% Match");
        
        if (mContext != null) {
			// The font is loaded from assets on each bind and applied to all five text views.
			Typeface tf = Typeface.createFromAsset(
					mContext.getAssets(),
					"open_sans_regular.ttf");
			tvName.setTypeface(tf);
			tvNoSong.setTypeface(tf);
			tvLastUDArtist.setTypeface(tf);
			tv_update.setTypeface(tf);
			tv_match.setTypeface(tf);
		}
        return v;

    }
    
    @Override
    public User getItem(int index) {
    	// Returns null instead of throwing when the list is null or the index is past its end.
    	return users!=null && users.size() > index ? users.get(index) : null;
	}

}
