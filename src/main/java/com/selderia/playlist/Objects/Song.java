/*
 * Holds one song with region-split buy links and 7Digital track ids, a SoundCloud track id, like
 * state and the users who liked it, and merges a newer copy of the same song into itself. The
 * region getters and setters send any code that lowercases to "us" to the US field and every other
 * code to the GB field. compareTo takes non-blank strings and positive ids from the incoming song
 * and copies flags and list status outright. It merges userLiked by user ID. userLiked and
 * listStatus are transient, so both are null after Java deserialization.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class Song implements Serializable {
    private static final long serialVersionUID = -8995542198612097588L;
    private int ID;
    private String title;
    private String album;
    private String _7DigigtalTrackId_US=null;
    private String _7DigigtalTrackId_GB=null;
    private String _soundCloudTrackId =null;
    private String buyLink_US;
    private String buyLink_GB;
    private boolean isLiked;
    private String title_cleaned;
    private boolean hasSong;
    private long startLike;
    private long endLike;
    private int artistId;
    private int userId;
    private String deviceId;
    private transient ArrayList<User> userLiked;

    /**
     * Because the field is transient, the NORMAL initializer does not run on deserialization, so a
     * deserialized song has a null status until one is set.
     */
    private transient ListStauts listStatus=ListStauts.NORMAL;

    /**
     * These three default to empty strings, so their getters return non-null until a setter stores
     * null.
     */
    private String headerText="";
    private String artistAvatar="";
    private String artistName="";

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public ArrayList<User> getUserLiked() {
        return userLiked;
    }

    public void setUserLiked(ArrayList<User> userLiked) {
        this.userLiked = userLiked;
    }

    public boolean isHasSong() {
        return hasSong;
    }

    public void setHasSong(boolean hasSong) {
        this.hasSong = hasSong;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * userIso must not be null, since toLowerCase is called on it. "US" or "us" selects the US
     * link; "gb", "de" or any other code selects the GB link.
     */
    public String getBuyLink(String userIso) {
        if(userIso.toLowerCase(Locale.getDefault()).equals("us")){
            return buyLink_US;
        }
        return buyLink_GB;
    }

    public void setBuyLink(String buyLink, String userIso) {
        if(userIso.toLowerCase(Locale.getDefault()).equals("us")){
            this.buyLink_US = buyLink;
        } else {
            this.buyLink_GB = buyLink;
        }
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    /**
     * Uses the same routing as getBuyLink: only "us", in any letter case, reaches the US field.
     */
    public String get7DigigtalTrackId(String userIso) {
        if(userIso.toLowerCase(Locale.getDefault()).equals("us")){
            return _7DigigtalTrackId_US;
        }
        return _7DigigtalTrackId_GB;
    }

    public void set7DigigtalTrackId(String _7DigigtalTrackId, String userIso) {
        if(userIso.toLowerCase(Locale.getDefault()).equals("us")){
            this._7DigigtalTrackId_US = _7DigigtalTrackId;
        } else {
            this._7DigigtalTrackId_GB = _7DigigtalTrackId;
        }
    }

    public String getSoundCloudTrackId() {
        return _soundCloudTrackId;
    }

    public void setSoundCloudTrackId(String _soundCloudTrackId) {
        this._soundCloudTrackId = _soundCloudTrackId;
    }

    public int getArtistId() {
        return artistId;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public ListStauts getListStatus() {
        return listStatus;
    }

    public void setListStatus(ListStauts listStatus) {
        this.listStatus = listStatus;
    }

    /**
     * Falls back to the raw title when no cleaned title is set or it is empty, so it returns null
     * only when both are unset.
     */
    public String getTitle_cleaned() {
        if(title_cleaned==null || title_cleaned.isEmpty()){
            return title;
        }
        return title_cleaned;
    }

    public void setTitle_cleaned(String title_cleaned) {
        this.title_cleaned = title_cleaned;
    }

    public String getArtistAvatar() {
        return artistAvatar;
    }

    public void setArtistAvatar(String artistAvatar) {
        this.artistAvatar = artistAvatar;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * newSong must not be null, and nothing happens when its ID differs. Because getTitle_cleaned
     * on newSong falls back to its title, an incoming song titled "Song (Live)" with no cleaned
     * title sets this title_cleaned to "Song (Live)".
     */
    public void compareTo(Song newSong){

        if(newSong.getID()==ID){
            if(newSong.getTitle()!=null && !newSong.getTitle().trim().isEmpty()){
                this.title=newSong.getTitle();
            }
            if(newSong.getAlbum()!=null&&!newSong.getAlbum().trim().isEmpty()){
                this.album=newSong.getAlbum();
            }
            if(newSong.getTitle_cleaned()!=null&&!newSong.getTitle_cleaned().trim().isEmpty()){
                this.title_cleaned=newSong.getTitle_cleaned();
            }
            // Each region slot is read through the public getter with the fixed codes "us" and
            // "gb". Strings that are blank after trim are skipped, so a whitespace-only link never
            // overwrites a stored one.
            if(newSong.getBuyLink("us")!=null&&!newSong.getBuyLink("us").trim().isEmpty()){
                this.buyLink_US =newSong.getBuyLink("us");
            }
            if(newSong.getBuyLink("gb")!=null&&!newSong.getBuyLink("gb").trim().isEmpty()){
                this.buyLink_GB =newSong.getBuyLink("gb");
            }

            this.isLiked=newSong.isLiked();
            this.hasSong=newSong.isHasSong();

            // Any positive incoming time replaces the current one, even an earlier one, so an
            // incoming 300 overwrites a stored 500 here.
            if(newSong.getStartLike()>0){
                this.startLike=newSong.getStartLike();
            }

            if(newSong.getEndLike()>0){
                this.endLike=newSong.getEndLike();
            }

            if(newSong.get7DigigtalTrackId("us")!=null&&!newSong.get7DigigtalTrackId("us").trim().isEmpty()){
                this._7DigigtalTrackId_US=newSong.get7DigigtalTrackId("us");
            }
            if(newSong.get7DigigtalTrackId("gb")!=null&&!newSong.get7DigigtalTrackId("gb").trim().isEmpty()){
                this._7DigigtalTrackId_GB =newSong.get7DigigtalTrackId("gb");
            }

            if(newSong.getSoundCloudTrackId()!=null&&!newSong.getSoundCloudTrackId().trim().isEmpty()){
                this._soundCloudTrackId =newSong.getSoundCloudTrackId();
            }

            if(newSong.getUserLiked() != null && newSong.getUserLiked().size() >0){
                boolean bListCloned=false;
                // With no local list, takes a shallow copy of the incoming list and skips the
                // merge loop. If the clone throws, starts empty, so the loop appends every
                // incoming user.
                if(userLiked==null) {
                    try{
                        this.userLiked=(ArrayList<User>)newSong.getUserLiked().clone();
                        bListCloned=true;
                    } catch (Exception ex){
                        userLiked=new ArrayList<User>();
                    }
                }
                if(!bListCloned){
                    for(int i=0;i<newSong.getUserLiked().size();i++){
                        User newUserLiked=newSong.getUserLiked().get(i);
                        boolean bUserFound=false;
                        //update user if exist
                        for(int j=0;j<userLiked.size();j++){
                            // Users are matched by ID, and the existing entry is handed the
                            // newcomer through its compareTo. Unmatched users are appended by
                            // reference, so those objects are shared with newSong.
                            if(userLiked.get(j).getID() == newUserLiked.getID()){
                                userLiked.get(j).compareTo(newUserLiked);
                                bUserFound=true;
                                break;
                            }
                        }
                        //add not found user to list
                        if(!bUserFound){
                            userLiked.add(newUserLiked);
                        }
                    }
                }
            }

            // Zero and negative ids count as unset here, whereas PlaylistArtist accepts 0.
            if(newSong.getArtistId()>0){
                artistId=newSong.getArtistId();
            }

            if(newSong.getUserId()>0){
                userId=newSong.getUserId();
            }

            // Copied without a check, so a null status on newSong, as after deserialization,
            // replaces this one.
            this.listStatus = newSong.getListStatus();

            if(newSong.getHeaderText()!=null && !newSong.getHeaderText().trim().isEmpty()){
                headerText=newSong.getHeaderText();
            }

            // Among the display fields, only headerText and artistAvatar are merged; artistName
            // and deviceId keep their current values.
            if(newSong.getArtistAvatar()!=null && !newSong.getArtistAvatar().trim().isEmpty()){
                artistAvatar=newSong.getArtistAvatar();
            }
        }
    }

    /**
     * Values for listStatus; a newly constructed Song starts at NORMAL.
     */
    public enum ListStauts{
        NORMAL,
        LOADING,
        PLAYING
    }

}
