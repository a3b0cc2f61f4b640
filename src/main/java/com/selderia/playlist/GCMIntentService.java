package com.selderia.playlist;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selderia.playlist.Objects.User;
import com.selderia.playlist.services.SongPostingService;
import com.selderia.playlist.utils.SettingsManager;
import com.selderia.playlist.utils.Statics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver, one at a time on the IntentService worker
 * thread.
 */
public class GCMIntentService extends IntentService {
	/**
	 * Read by the image-loading callbacks, which run before the next message is handled.
	 */
	private long whenChanged = 0;
	private final static String TAG = "GCMIntentService";
	/**
	 * Notification id and PendingIntent request code. It is static, so it carries over between
	 * service instances in one process. It only advances when a notification is actually posted.
	 */
	private static int mId=1;
	
	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent()");
		Bundle extras = intent.getExtras();
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Getting the Message Type from Bundle.
		String messageType = gcm.getMessageType(intent);
		// The push may start the process with no activity, so nothing has set up the image loader yet
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		
		// Intents without extras are never processed, only released below.
		if(!extras.isEmpty()){
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(TAG, "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				//This method checks for message and takes action according to it
				onMessage(intent);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	/**
	 * Notification Received Handler
	 * Gets the message thrown by Google Cloud Messaging and takes action accordingly
	 * @param intent Intent
	 * 		  message The message received from GCM
	 */
	protected void onMessage(Intent intent) {
		// getting the message
        String message = intent.getExtras().getString("message");
        // When this setting is off, no message type is handled at all, including like and follow
        // broadcasts and library sync.
        boolean isShowNotification = SettingsManager.getInstance(this).isShowNotification();
        Log.i("TagNotification", "onMessage :: message: "+message+" isShowNotification: "+isShowNotification);
         JSONObject messageJSON;
         
		try {
			
             
			 if(message != null && isShowNotification){
		         messageJSON = new JSONObject(message);
		         // A missing "type" key throws JSONException, and the whole message is dropped.
		         String type = messageJSON.getString("type");
		         boolean showNotification = false;
		         
		         if (type.equals("playlist_added")) {
		        	//Show notification that user has added a playlist
		        	generateNotification(messageJSON);
		        	
		         }
				//Get the type of message received. Process Like and Follow notifications locally as is
		     	if(type.equals("like")){
		     		//Like.
		            Intent messageReceived = new Intent();
					messageReceived.setAction("com.selderia.playlist.LikeBroadcastReceiver");
					this.sendBroadcast(messageReceived);
		            
		        }else if(type.contains("follow")){
		        	// Any type containing "follow" lands here, and "user" must then be an object
		        	// with "fbid". Only the exact type "follow" posts a notification and marks the
		        	// user as following. Every other variant clears that flag.
		        	String fbid = messageJSON.getJSONObject("user").getString("fbid");
		        	User user = Statics.getUserFromHashUsers(fbid);
					//Follow.
		        	if(type.equals("follow") && SettingsManager.getInstance(this).isShowNotification()){
			        	//Showonly follow notifications
			        	generateNotification(messageJSON);
			        	// Becomes the "followed" extra, so receivers can tell a follow from other
			        	// follow-type messages.
			        	showNotification = true;
			        	if (user!=null)user.setFollowMe(true);
			        	
			        }
		        	else {
		        		if(user!=null)user.setFollowMe(false);  
		        	}
		        	
		        	if(messageJSON.has("no_follow")){
						int noOfFollowers= messageJSON.getInt("no_follow");
						
			            Intent messageReceived = new Intent();
						messageReceived.setAction("com.selderia.playlist.FollowedBroadcastReceiver");
						messageReceived.putExtra("no_follow", noOfFollowers);
						messageReceived.putExtra("fb_id", fbid);
						messageReceived.putExtra("followed", showNotification);
						this.sendBroadcast(messageReceived);
		        	}
		            
		        }else if(type.equals("mChanges")){
		        	//Received Music Library Changes. Start the sync service to sync songs
		        	Intent syncIntent = new Intent("com.selderia.playlist.service.syncsong");
				    // Sync is requested before the notification, so it still happens if the
				    // notification is later suppressed by the 30-second limit.
				    this.startService(syncIntent.setClass(this, SongPostingService.class));
					
				    generateNotificationChanges(messageJSON);
				    
		        }
		        else if (type.equals("songs_added")||type.equals("tracks_added_in_playlist")) {
		        	//Show notification that user has added a song to a playlist
		        	generateNotification(messageJSON);
		        	
		         }
		         
			 }
	         	
		} catch (JSONException e) {
			e.printStackTrace();
		}
  
	}
	/**
	 * Expects "time" in seconds, "message", and "user" as either an object or a plain id. A plain
	 * id makes the notification open the user's playlist.
	 */
	private void generateNotification(final JSONObject messageJSON) {
		try {
			// Seconds to milliseconds for setWhen, e.g. "1234" becomes 1234000.
			final long when = Long.parseLong(messageJSON.getString("time"))*1000;
			final String msg = messageJSON.getString("message");
			 String userI = null,fbi;
			 JSONObject userJSON=null;
			 // "user" is either an object or a plain user id
			 try {
				 userJSON = messageJSON.getJSONObject("user");
			} 
			 catch (Exception e) {
				 userI= messageJSON.getString("user");
			}
			 //Checking if userJSON is there
			try {
				// When "user" was a plain id, userJSON is null, this throws, and fbid comes from
				// the top-level "fbid" key instead.
				fbi = userJSON.getString("fbid");
			} catch (Exception e) {
	        	fbi = messageJSON.getString("fbid");
			}
			final String fbid = fbi;
			final String userId = userI;
			//FBID for getting the user image from Facebook
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			// Loads the picture before onHandleIntent returns and releases the wake lock. Complete
			// and failed each post exactly one notification, with the app icon as fallback.
			final String picture = Statics.url("https://graph.facebook.com/")+fbid+"/picture?type=large";
			ImageLoadingListener shown = new ImageLoadingListener() {
	
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.appicon);
					if(userId != null){
						showNotification(fbid, msg, when, icon,true);
					}else
						showNotification(fbid, msg, when, icon,false);
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					if(userId != null){
						showNotification(fbid, msg, when, loadedImage,true);
					}else
						showNotification(fbid, msg, when, loadedImage,false);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.appicon);
					if(userId != null){
						showNotification(fbid, msg, when, icon,true);
					}else
						showNotification(fbid, msg, when, icon,false);
				}
			};
			Bitmap loaded = ImageLoader.getInstance().loadImageSync(picture, options);
			if (loaded != null) shown.onLoadingComplete(picture, null, loaded);
			else shown.onLoadingFailed(picture, null, null);
					
		} 
		 catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	/**
	 * Library-change notification. "user" must be an object, and the notification never opens a
	 * playlist.
	 */
	private void generateNotificationChanges(final JSONObject messageJSON) {
		try {
			final String msg = messageJSON.getString("message");
			JSONObject userJSON;
			
			try {
				// "time" is read as a number first, and parsed from a string if that fails.
				whenChanged= messageJSON.getLong("time")*1000;
			} catch (Exception e) {
				whenChanged= Long.parseLong(messageJSON.getString("time"))*1000;
			}
			
			userJSON = messageJSON.getJSONObject("user");
			
			final int size= Statics.PixelFromDp(this, 50);
			final String fbid = userJSON.getString("fbid");
			
			//FBID for getting the user image from Facebook
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			// Loaded before onHandleIntent returns, as in generateNotification
			final String picture = Statics.url("https://graph.facebook.com/")+fbid+"/picture?type=large";
			ImageLoadingListener shown = new ImageLoadingListener() {
	
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.appicon);
						showNotification(fbid, msg, whenChanged, icon,false);
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						showNotification(fbid, msg, whenChanged, loadedImage,false);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.appicon);
						showNotification(fbid, msg, whenChanged, icon,false);
				}
			};
			Bitmap loaded = ImageLoader.getInstance().loadImageSync(picture, new ImageSize(size, size), options);
			if (loaded != null) shown.onLoadingComplete(picture, null, loaded);
			else shown.onLoadingFailed(picture, null, null);
					
		} 
		 catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
	}
	/**
	 * @param fbId Facebook Id
	 * @param msg Notification message
	 * @param when Notification time
	 * @param icon Icon for the notification
	 * @param openPlaylist Whether to open playlist of the user from which the notification is from
	 */
	private void showNotification(String fbId,String msg,long when, Bitmap icon,boolean openPlaylist){
		// The large icon is always reduced to a centred square at the system large-icon size.
		icon = cropBitmap(icon);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// 0 means the app's task is on top, 1 means it has a task in the background, 2 means it is
		// not running or the lookup failed.
		int check=2;
		
		try {
			
			// The first entry is the most recent task. Any exception leaves check at 2.
			List<ActivityManager.RunningTaskInfo> tasks =am.getRunningTasks(Integer.MAX_VALUE);
			if(tasks!=null)
			{
			    //Check if your app is the running app within the Android Device
				
				if(tasks.size()>0&&tasks.get(0).topActivity.getPackageName().equals(getPackageName()))
					check=0; //SELDERIA top activity
			    else for(ActivityManager.RunningTaskInfo task : tasks){
			         if (task.topActivity.getPackageName().equals(getPackageName())) 
			         {
			        	 check=1;
			        	 break;
			         }
				}
			}
	   }
	   catch (Exception e) {
		   e.printStackTrace();
		}
	   Log.i("TagNotification", "showNotification :: fbId: "+fbId+" msg: "+msg+" when: "+when+" openPlaylist: "+openPlaylist+" check: "+check);
	   	PendingIntent resultPendingIntent;
	   	NotificationCompat.Builder mBuilder;
	   	SharedPreferences pref  = getSharedPreferences("prefs",MODE_PRIVATE);
	   	// Static handoff values are reset for every notification, so values from an earlier
	   	// notification never carry over.
	   	MainActivity.FROM_GCM = false;
	   	MainActivity.FB_ID_GCM = "";
		 
		if(check==0)
		{
			if (!openPlaylist) {
				
				Intent notificationIntent = new Intent("com.selderia.playlist.viewUserDetail");			     
				notificationIntent.putExtra("FOLLOW_FBID",fbId);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// In the foreground, the click sends a broadcast instead of starting an activity.
				// FLAG_CANCEL_CURRENT replaces any pending intent that has the same request code.
				resultPendingIntent = PendingIntent.getBroadcast(this,mId , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
			}
			else{
				Intent notificationIntent = new Intent("com.selderia.playlist.viewUserPlaylist");			     
				notificationIntent.putExtra("FOLLOW_FBID",fbId);	
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				resultPendingIntent = PendingIntent.getBroadcast(this,mId , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
		}
		else if(check==1){
			if (!openPlaylist) {
				// In the background case the target user reaches MainActivity through these extras,
				// which it copies into its static fields FROM_GCM, FB_ID_GCM and OPEN_PLAYLIST_GCM.
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("FB_ID_GCM", fbId).putExtra("OPEN_PLAYLIST_GCM", false);
				resultPendingIntent = PendingIntent.getActivity(this,mId , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
			}
			else{
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("FB_ID_GCM", fbId).putExtra("OPEN_PLAYLIST_GCM", true);
				resultPendingIntent = PendingIntent.getActivity(this,mId , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
		}
		else
		{	
			// When the app is not running, the user id travels as the FOLLOW_FBID extra. In the
			// playlist case MainActivity also sets OPEN_PLAYLIST_FBID from OPEN_PLAYLIST_GCM.
			if (!openPlaylist) {
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("FOLLOW_FBID",fbId);
				resultPendingIntent = PendingIntent.getActivity(this,mId , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
			}
			else{
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.putExtra("FOLLOW_FBID",fbId).putExtra("OPEN_PLAYLIST_GCM", true);
				resultPendingIntent = PendingIntent.getActivity(this,mId , notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			}
		}
		
		mBuilder = new NotificationCompat.Builder(this)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(msg)
		.setSmallIcon(R.drawable.appicon)
		.setWhen(when)
	    .setContentIntent(resultPendingIntent)
	    .setLargeIcon(icon);
		
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		// "previousTime" is stored in seconds, and 0 means nothing was shown yet. Example: last
		// shown at 100, now 130 gives a gap of 30, so the notification is suppressed. At 131 it is
		// shown.
		Long previousValue = pref.getLong("previousTime", 0);
		// Playlist notifications are always shown; others at most once every 30 seconds
		if (openPlaylist) {
			mNotificationManager.notify(mId,notification );
			// Advancing only after notify keeps each posted notification under its own id, so a
			// later one does not replace it.
			mId++;
		}
		else if(previousValue==0||(long)(System.currentTimeMillis() / 1000.0)-previousValue>30){
			mNotificationManager.notify(mId,notification );
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("previousTime", (long)(System.currentTimeMillis() / 1000.0));
			editor.commit();
			mId++;
		}
	}
	/**
	 * Centre-crops the longer side to a square, then scales it. Example: 200x300 gives a 200x200
	 * crop starting at y=50.
	 */
	private Bitmap cropBitmap(Bitmap bitmap)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap croppedBitmap = null;
        int hei=0;
        int wid=0;
        // The system large-icon dimensions need API 11, so older devices use 50 dp square.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
        hei= (int)getApplicationContext().getResources().getDimension(android.R.dimen.notification_large_icon_height);
        wid= (int) getApplicationContext().getResources().getDimension(android.R.dimen.notification_large_icon_width);
        }
        else{
        	wid=Statics.PixelFromDp(getApplicationContext(), 50);
        	hei=wid;
        }
        int newSize = Math.min(w, h);
        if(newSize == w)croppedBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, 0, (h-newSize)/2, newSize, newSize),wid, hei, true);
        else croppedBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, (w-newSize)/2, 0, newSize, newSize), wid, hei, true);
       return croppedBitmap;
    }
}
