/*
 * Holds one artist entry within a playlist and merges a newer copy of the same artist into itself.
 * The static factory builds an entry from an Artist plus a song list and a playlist id. compareTo
 * then folds later copies in field by field: it ignores negative ids and empty strings, keeps the
 * larger of each paired timestamp, and passes the song list to comparePlaylistArSongs, which
 * matches songs by ID. Only the song list is transient, so it is null after Java deserialization
 * and gets rebuilt by the next merge that carries songs.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaylistArtist implements Serializable {
    private static final long serialVersionUID = -8002541317090700702L;
    private int ID;

    private int playlistId;
    private int globalPlaylist;
    private int userArtistId;

    private long startLike;
    private long latUpdate;
    private boolean hasArtist;
    private long endLike;
    /**
     * Starts at 0, and a merge replaces it only with a positive value, so a stored like time is
     * never reset to 0.
     */
    private long likeTime=0;

    private String name;
    private boolean isLiked;
    private String avatar;

    private transient ArrayList<PlaylistArSong> songs;

    public long getLikeTime() {
        return likeTime;
    }

    public void setLikeTime(long likeTime) {
        this.likeTime = likeTime;
    }

    public long getLatUpdate() {
        return latUpdate;
    }

    public void setLatUpdate(long latUpdate) {
        this.latUpdate = latUpdate;
    }

    public boolean isHasArtist() {
        return hasArtist;
    }

    public void setHasArtist(boolean hasArtist) {
        this.hasArtist = hasArtist;
    }

    public int getGlobalPlaylist() {
        return globalPlaylist;
    }

    public void setGlobalPlaylist(int globalPlaylist) {
        this.globalPlaylist = globalPlaylist;
    }

    public int getUserArtistId() {
        return userArtistId;
    }

    public void setUserArtistId(int userArtistId) {
        this.userArtistId = userArtistId;
    }

    public long getStartLike() {
        return startLike;
    }

    public void setStartLike(long startLike) {
        this.startLike = startLike;
    }

    public long getEndLike() {
        return endLike;
    }

    public void setEndLike(long endLike) {
        this.endLike = endLike;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public ArrayList<PlaylistArSong> getSongs() {
        return songs;
    }

    public void setSongs(ArrayList<PlaylistArSong> songs) {
        this.songs = songs;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }


    /**
     * Merges only when both IDs are equal; a null or different-ID argument leaves this object
     * unchanged. Ids treat anything below 0 as unset, so an incoming 0 still overwrites.
     * startLike, endLike and latUpdate keep the larger value: with endLike 500 and an incoming
     * 300, 500 stays.
     */
    public void compareTo(PlaylistArtist newPlaylistArtist){
        if(newPlaylistArtist==null){
            return;
        }
        if(ID==newPlaylistArtist.getID()) {

            if(newPlaylistArtist.getPlaylistId()>-1){
                playlistId=newPlaylistArtist.getPlaylistId();
            }

            if(newPlaylistArtist.getName()!=null&&!newPlaylistArtist.getName().isEmpty()){
                name=newPlaylistArtist.getName();
            }

            if(newPlaylistArtist.getAvatar()!=null&&!newPlaylistArtist.getAvatar().isEmpty()){
                avatar=newPlaylistArtist.getAvatar();
            }

            if(newPlaylistArtist.getGlobalPlaylist()>-1){
                globalPlaylist=newPlaylistArtist.getGlobalPlaylist();
            }

            // Both flags are copied unconditionally, so the incoming object wins even when it
            // reports false.
            isLiked = newPlaylistArtist.isLiked();
            hasArtist = newPlaylistArtist.isHasArtist();

            if(newPlaylistArtist.getStartLike()>startLike){
                startLike=newPlaylistArtist.getStartLike();
            }

            if(newPlaylistArtist.getEndLike()>endLike){
                endLike=newPlaylistArtist.getEndLike();
            }

            if(newPlaylistArtist.getUserArtistId()>-1){
                userArtistId=newPlaylistArtist.getUserArtistId();
            }

            if(newPlaylistArtist.getLatUpdate()>latUpdate){
                latUpdate=newPlaylistArtist.getLatUpdate();
            }

            // Unlike the other timestamps, likeTime takes any positive incoming value, even one
            // smaller than the current one.
            if(newPlaylistArtist.getLikeTime()>0){
                likeTime=newPlaylistArtist.getLikeTime();
            }

            comparePlaylistArSongs(newPlaylistArtist.getSongs());
        }
    }

    /**
     * Matches incoming songs to existing ones by ID with a nested linear scan, so cost grows with
     * the product of both list sizes. A null incoming list does nothing.
     */
    private void comparePlaylistArSongs(ArrayList<PlaylistArSong> newPlaylistArSongs){
        if(newPlaylistArSongs!=null){
            if(songs==null) {
                try {
                    // With no local list yet, takes a shallow copy of the incoming list. The list
                    // object is new, but its PlaylistArSong elements are shared with the caller.
                    songs = (ArrayList<PlaylistArSong>) newPlaylistArSongs.clone();
                    return;
                } catch (Exception ex){
                    // If cloning throws, starts from an empty list and falls through to the loop,
                    // which then appends every incoming song.
                    songs = new ArrayList<>();
                }
            }

            for(int i=0; i < newPlaylistArSongs.size(); i++){
                PlaylistArSong newPlaylistArSong=newPlaylistArSongs.get(i);
                boolean bSongFound=false;
                for(int j=0; j < songs.size(); j++){
                    if(songs.get(j).getID()==newPlaylistArSong.getID()){
                        songs.get(j).compareTo(newPlaylistArSong);
                        bSongFound=true;
                        break;
                    }
                }
                // Unmatched songs are appended by reference. If the incoming list holds two songs
                // with the same new ID, the first is appended and the second is then merged into
                // it through compareTo.
                if(!bSongFound){
                    songs.add(newPlaylistArSong);
                }
            }
        }
    }

    /**
     * Copies the scalar fields from the Artist. The songs list is stored as given, not copied, so
     * later changes to that list show through this entry.
     */
    public static PlaylistArtist getPlaylistArtist(Artist artist,ArrayList<PlaylistArSong> songs, int playlistId){
        PlaylistArtist artistPl=new PlaylistArtist();

        artistPl.setID(artist.getID());
        artistPl.setName(artist.getName());
        artistPl.setAvatar(artist.getAvatar());
        artistPl.setGlobalPlaylist(artist.getGlobalPlaylist());

        artistPl.setLiked(artist.isLiked());
        artistPl.setStartLike(artist.getStartLike());
        artistPl.setEndLike(artist.getEndLike());
        artistPl.setUserArtistId(artist.getUserArtistId());
        artistPl.setHasArtist(artist.isHasArtist());
        artistPl.setLatUpdate(artist.getLatUpdate());
        artistPl.setLikeTime(artist.getLikeTime());

        artistPl.setSongs(songs);
        artistPl.setPlaylistId(playlistId);

        return artistPl;
    }

}
