/*
 * Serializable holder for the current user's identity: id, classroom id, name, type, gender and
 * picture. The application object fills one from the stored user row at startup. HttpGet's guest
 * login overwrites one field by field from the server reply.
 */
package com.alteto.livestreamplayer.DO;

import java.io.Serializable;

//内部存储自己的UserInfo
public class UserInfo implements Serializable{

	/**
	 * The matching userID column is the primary key of the userinfo table that DBHelper creates.
	 */
	private String UserID;
	private String ClassroomID;
	private String GuyName;
	private String GuyType;
	private String GuyGender;
	private String GuyPic;

	/**
	 * The only constructor needs all six values. Guest login does not construct a new object; it
	 * changes an existing one through the setters, so an instance must exist before that call.
	 */
	public UserInfo(String userID, String classroomID, String guyName, String guyType, String guyGender,
			String guyPic) {
		super();
		this.UserID = userID;
		this.ClassroomID = classroomID;
		this.GuyName = guyName;
		this.GuyType = guyType;
		this.GuyGender = guyGender;
		this.GuyPic = guyPic;
	}

	public String getClassroomID() {
		return ClassroomID;
	}

	public void setClassroomID(String classroomID) {
		ClassroomID = classroomID;
	}

	public String getGuyName() {
		return GuyName;
	}

	public void setGuyName(String guyName) {
		GuyName = guyName;
	}

	public String getGuyType() {
		return GuyType;
	}

	public void setGuyType(String guyType) {
		GuyType = guyType;
	}

	public String getGuyGender() {
		return GuyGender;
	}

	public void setGuyGender(String guyGender) {
		GuyGender = guyGender;
	}

	public String getGuyPic() {
		return GuyPic;
	}

	public void setGuyPic(String guyPic) {
		GuyPic = guyPic;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

}
