/*
 * Wraps a YouTube player that tries several candidate video ids for one song and reports back to
 * the host fragment given in the constructor. onCreate starts initialization, and on success the
 * player is stored, given the state listener and the host as fullscreen listener. If ids were
 * already set, the first one is loaded then. setVideoIds replaces the candidates and loads the
 * first at once when the player exists. A playback error advances to the next candidate; when none
 * remain, or a video ends, the host is asked for its next song.
 */
package com.selderia.playlist.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.ArrayList;

public class VideoFragment extends YouTubePlayerSupportFragment implements
		YouTubePlayer.OnInitializedListener{
	
	private final String TAG = "VideoFragment";
	private Fragment fragment;
	private YouTubePlayer player;
	private ArrayList<String> videoIds;
	
	/**
	 * Index into videoIds of the id now loaded; reset to 0 for new ids and on each initialization.
	 */
	private int videoIndex;
	private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
		
		@Override
		@SuppressLint("NewApi")
		public void onVideoStarted() {
			Log.i("TagYouTube", TAG+" :: PlayerStateChangeListener :: onVideoStarted");
			
		}
		
		@Override
		public void onVideoEnded() {
			Log.i("TagYouTube", TAG+" :: PlayerStateChangeListener :: onVideoEnded");
			if (fragment == null) {
				return;
			}
			// Exact class comparison, so only ArtistFragment and PlaylistTracksFragment themselves
			// are told to load the next song, and subclasses are not.
			if(fragment.getClass().equals(ArtistFragment.class)){
				((ArtistFragment)fragment).loadNextSong();
			}else if(fragment.getClass().equals(PlaylistTracksFragment.class)){
				((PlaylistTracksFragment)fragment).loadNextSong();
			}
		}
		
		@Override
		public void onLoading() {
			Log.i("TagYouTube", TAG+" :: PlayerStateChangeListener :: onLoading");
			
		}
		
		@Override
		public void onLoaded(String videoId) {
			Log.i("TagYouTube", TAG+" :: PlayerStateChangeListener :: onLoaded");
			if (player != null) {
				// Each loaded video starts playing as soon as the player reports it loaded.
				player.play();
			}
			
		}
		
		@Override
		@SuppressLint("NewApi")
		public void onError(YouTubePlayer.ErrorReason reason) {
			Log.i("TagYouTube", TAG+" :: PlayerStateChangeListener :: onError :: reason:"+reason);
			// Errors are ignored once the activity is gone, or without a host (a recreated player).
			// isDestroyed exists only from API 17, hence the version check.
			if (fragment == null || getActivity() == null || getActivity().isFinishing()
	                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed())) {
	            return;
	        }
			// Try the next candidate video before skipping to the next song
			if(videoIds != null && videoIds.size() > videoIndex + 1 && player != null){
				videoIndex += 1;
				Log.i("TagYouTube", TAG+" :: onError :: player.loadVideo("+videoIds.get(videoIndex)+")");
				player.loadVideo(videoIds.get(videoIndex));
			}else {
				if(fragment.getClass().equals(ArtistFragment.class)){
					((ArtistFragment)fragment).loadNextSong();
				}else if(fragment.getClass().equals(PlaylistTracksFragment.class)){
					((PlaylistTracksFragment)fragment).loadNextSong();
				}
			}
		}
		@Override
		public void onAdStarted() {
			Log.i("TagYouTube", TAG+" :: PlayerStateChangeListener :: onAdStarted");
			
		}
	};
	public VideoFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * For the system, which recreates a fragment through its no-argument constructor. A recreated
	 * player has no host, so it moves on to no next song.
	 */
	public VideoFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoIds = new ArrayList<String>();
		// Initialization is asynchronous, and its outcome arrives in onInitializationSuccess or
		// onInitializationFailure.
		initialize("YOUR_YOUTUBE_API_KEY", this);
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Nulling the reference makes pause, setPlayerFullScreen and setVideoIds leave the
			// released player alone.
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public void setVideoIds(String[] videoIds){
		Log.d("TagYouTube", TAG+" :: setVideoIds :: videoIds:"+videoIds);
		if(videoIds != null && videoIds.length > 0){
			// The list is replaced when it has no entry at videoIndex or when its current id
			// differs from the new first id. If the current id is "b" and the new array starts
			// with "b", nothing changes and playback is not restarted.
			if(this.videoIds == null || this.videoIds.size() <= videoIndex || !videoIds[0].equals(this.videoIds.get(videoIndex))){
				this.videoIds.clear();
				for (int i = 0; i < videoIds.length; i++) {
					this.videoIds.add(videoIds[i]);
				}
				videoIndex = 0;
				// Before initialization finishes the ids are only stored, and
				// onInitializationSuccess loads the first.
				if (player != null) {
					Log.i("TagYouTube", TAG+" :: setVideoIds :: player.loadVideo("+this.videoIds.get(videoIndex)+")");
					player.loadVideo(this.videoIds.get(videoIndex));
				}
			}else {
				Log.e("TagYouTube", "setVideoIds :: videoId:"+videoIds[0]+" already exists in list");
			}
		}
	}
	
	public void pause(){
		if (player != null) {
			player.pause();
		}
	}

	public void setPlayerFullScreen(boolean isLarge){
		if (player != null) {
			player.setFullscreen(isLarge);
		}
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		if (player != null) {
			this.player = player;
			this.player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
			// The host must implement YouTubePlayer.OnFullscreenListener or this cast throws
			// ClassCastException; a null host casts to null.
			this.player.setOnFullscreenListener((YouTubePlayer.OnFullscreenListener)fragment);
			this.player.setPlayerStateChangeListener(playerStateChangeListener);
			videoIndex = 0;
			// A restored player keeps its own state, so no video is loaded.
			if(!wasRestored && videoIds != null && videoIds.size()>videoIndex){
				Log.i("TagYouTube", TAG+" :: onInitializationSuccess :: player.loadVideo("+videoIds.get(videoIndex)+")");
				player.loadVideo(videoIds.get(videoIndex));
			}

		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		// With player null, every player call in this class is skipped.
		player = null;
	}
}
