/*
 * Downloads one SoundCloud track by id into a local file whose path is fixed at construction, with
 * an optional horizontal 0–100 progress dialog. The dialog is built only when requested;
 * onPreExecute shows it, doInBackground streams the bytes and publishes percentages,
 * onProgressUpdate moves the bar, and onPostExecute dismisses it. doInBackground returns the file
 * path when the copy loop ends, or null when offline, cancelled before connecting, or on any
 * exception.
 */
package com.selderia.playlist.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selderia.playlist.utils.Statics;
import com.selderia.playlist.utils.UtilTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetSoundCloudFileTask extends AsyncTask<Void, Integer, String>{

	private Context context;
	private ProgressDialog progressDialog;
	
	private String trackId;
	private String filePath;
	
	private final String TAG = "GetSoundCloudFileTask";
	
	public GetSoundCloudFileTask(Context context, String trackId, boolean bShowDialog) {
		this.context = context;
		this.trackId = trackId;
		// The target path is computed once here from the context and track id, so every write of
		// this task goes to this single path.
		this.filePath = UtilTask.getSoundCloudFilePath(context, trackId);
		
		// When the flag is false, progressDialog stays null, which is why each callback checks it
		// before use.
		if(bShowDialog) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Downloading...");
			// No cancel listener is attached, so closing the dialog only hides it and the download
			// keeps running.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
		}
		
		Log.i(TAG, TAG + "() :: trackId:" + trackId + " filePath:" + filePath);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progressDialog != null)
			progressDialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			
			if(Statics.isNetworkConnected(context)) {
				final String client_id = "YOUR_SOUNDCLOUD_CLIENT_ID";
				StringBuilder urlString= new StringBuilder(Statics.url("http://api.soundcloud.com/tracks"));
						
				//appending unique track
				urlString.append("/"+trackId);
				
				//appending download path
				urlString.append("/download");

				
				//appending client_id
				urlString.append("?client_id="+client_id);
				
				// Checking here lets a task cancelled before it connects return null without
				// opening a connection.
				if(isCancelled())
					return null;
				
				URL url = new URL(urlString.toString());
				URLConnection conection = url.openConnection();
				conection.connect();
		
				// this will be useful so that you can show a tipical 0-100% progress bar
				int lenghtOfFile = conection.getContentLength();
				Log.i("TagSoundCloud", TAG + " :: downloadUrl:"+urlString.toString()+" fileLength:"+lenghtOfFile);
				
				File file = new File(filePath);
				// A failed createNewFile is only logged; the FileOutputStream below still opens
				// the path and truncates any existing content.
				if(!file.exists()) {
					if(file.createNewFile()) {
						Log.i("TagSoundCloud", TAG + " file created :: "+filePath);					
					}
					else {
						Log.e("TagSoundCloud", TAG + " file doesn't exists :: "+filePath);
					}
				}
		
				// download the file
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				OutputStream output = new FileOutputStream(filePath);
		
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				// The loop also ends on cancellation, after which the partial file is flushed,
				// closed and its path returned like a finished one.
				while ((count = input.read(data)) != -1 && !isCancelled()) {
					// total is a long, so total*100 does not overflow for large files; with 512000
					// of 1024000 bytes read, 512000*100/1024000 publishes 50.
					total += count;
					// publishing the progress, only when the length is known
					if(lenghtOfFile > 0)
						publishProgress((int)(total*100/lenghtOfFile));
					output.write(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();
				
				return filePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when there is no network or after an exception was printed.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {		
		super.onProgressUpdate(progress);
		if(progressDialog != null)
			progressDialog.setProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(String filePath) {
		super.onPostExecute(filePath);
		// The path is not passed anywhere here, so callers that need it must override this method
		// or read the task's result.
		if(progressDialog!=null)
			progressDialog.dismiss();
	}
}
