/*
 * Loads an image from a URL into an ImageView through Universal Image Loader as soon as it is
 * constructed. A placeholder drawable is shown while loading, for an empty URL and on failure.
 * Images are cached in memory and on disk and decoded as RGB_565. When loading completes, the
 * bitmap is set on the view, re-encoded as PNG and passed as bytes to onSuccess, an empty method
 * that subclasses can override.
 */
package com.selderia.playlist.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DownloadAvatarTask {
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ByteArrayOutputStream stream;

	public DownloadAvatarTask(Context context,String url,final ImageView imv){
		Log.i("check", "In " + "DownloadAvatarTask");
		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_no_image)
				.showImageForEmptyUri(R.drawable.img_no_image)
				.showImageOnFail(R.drawable.img_no_image).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		imageLoader.displayImage(
				url,
				imv, options, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								imv.setImageBitmap(loadedImage);
								// stream is a field, so each completed load replaces it with a new
								// stream before encoding.
								stream = new ByteArrayOutputStream();
								// PNG is lossless, so the quality value of 100 does not change the
								// output.
								loadedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
								onSuccess(stream.toByteArray());
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
	}

	public void onSuccess(byte[] bmp){

	}
	
}
