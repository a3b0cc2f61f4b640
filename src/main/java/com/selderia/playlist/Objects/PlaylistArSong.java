/*
 * A song placed in a playlist: it adds the playlist ID and an int sync state to Song, and merges a
 * newer copy only when both the playlist and the song IDs match.
 */
package com.selderia.playlist.Objects;

/**
 * أغنية ضمن قائمة تشغيل، تضيف معرّف القائمة وحالة المزامنة
 */
public class PlaylistArSong extends Song{
  private static final long serialVersionUID = -7949844130920813552L;
  private int playlistId;
  private int isSynch;
  
  public int getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(int playlistId) {
		this.playlistId = playlistId;
	}

	public int getIsSynch() {
		return isSynch;
	}

	public void setIsSynch(int isSynch) {
		this.isSynch = isSynch;
	}
	/**
	 * isSynch is copied as it comes, even when it is 0; the Song fields are then merged through
	 * the parent compareTo.
	 */
	public void compareTo(PlaylistArSong newPlaylistArSong) {
		if(newPlaylistArSong != null && this.playlistId == newPlaylistArSong.getPlaylistId() && this.getID() == newPlaylistArSong.getID()) {
			isSynch = newPlaylistArSong.getIsSynch();
			super.compareTo(newPlaylistArSong);
		}
	}
}
