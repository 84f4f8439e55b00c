/*
 * Serializable record of one chat message, holding its text, the sender's nickname, the avatar URL
 * and the send date, all as strings with plain accessors.
 */
package com.alteto.livestreamplayer.DO;

import java.io.Serializable;

public class UserComment implements Serializable {

	//消息信息
	private String msifo;
	//发送者昵称
	private String fromname;
	//头像URL地址
	private String frompic;
	//消息发送日期
	private String fromdate;
	/**
	 * Arguments go in message, name, picture, date order; the date is stored as given, with no
	 * parsing or format check.
	 */
	public UserComment(String msifo, String fromname, String frompic,
			String fromdate) {
		super();
		this.msifo = msifo;
		this.fromname = fromname;
		this.frompic = frompic;
		this.fromdate = fromdate;
	}
	public String getMsifo() {
		return msifo;
	}
	public void setMsifo(String msifo) {
		this.msifo = msifo;
	}
	public String getFromname() {
		return fromname;
	}
	public void setFromname(String fromname) {
		this.fromname = fromname;
	}
	public String getFrompic() {
		return frompic;
	}
	public void setFrompic(String frompic) {
		this.frompic = frompic;
	}
	public String getFromdate() {
		return fromdate;
	}
	public void setFromdate(String fromdate) {
		this.fromdate = fromdate;
	}
	
	
}
