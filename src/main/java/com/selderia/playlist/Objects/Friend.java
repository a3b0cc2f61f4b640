/*
 * Serializable record of a friend entry: an int ID, two Facebook ID strings and a name. It has
 * plain getters and setters and a static accessor for its stream version.
 */
package com.selderia.playlist.Objects;

import java.io.Serializable;

public class Friend implements Serializable {

	/**
	 * Setting the version to 1L fixes it by hand, so changing fields will not on its own reject
	 * streams saved earlier.
	 */
	private static final long serialVersionUID = 1L;
	private int idAuto;
	private String fbid;
	private String name;
	private String fbidF;
	
	public Friend() {
	}
	/**
	 * Sets all four fields at once. The no-argument constructor leaves the strings null and idAuto
	 * at 0.
	 */
	public Friend(int idAuto, String fbid, String name, String fbidF) {
		this.idAuto = idAuto;
		this.fbid = fbid;
		this.name = name;
		this.fbidF = fbidF;
	}
	public String getFbidF() {
		return fbidF;
	}
	public void setFbidF(String fbidF) {
		this.fbidF = fbidF;
	}
	public int getIdAuto() {
		return idAuto;
	}
	public void setIdAuto(int idAuto) {
		this.idAuto = idAuto;
	}
	public String getFbid() {
		return fbid;
	}
	public void setFbid(String fbid) {
		this.fbid = fbid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
