/*
 * Plain holder for one room entry of the service's roomlist JSON: id, name, visit count, visitor
 * access and picture, all kept as strings. HttpGet builds one per array element and appends it to
 * the caller's list.
 */
package com.alteto.livestreamplayer.DO;

public class RoomListInfo {
	
	private String roomname;
	private String roomvisitcount;
	private String roomvisitoraccess;
	private String roompic;
	private String roomid;
	
	//对象构造函数
	public RoomListInfo(String roomid, String roomname, String roomvisitcount,
			String roomvisitoraccess, String roompic) {
		super();
		// The constructor takes roomid first, which differs from the field order above. The visit
		// count stays a string, so any numeric use needs parsing by the reader.
		this.roomid = roomid;
		this.roomname = roomname;
		this.roomvisitcount = roomvisitcount;
		this.roomvisitoraccess = roomvisitoraccess;
		this.roompic = roompic;
	}
	public String getRoomname() {
		return roomname;
	}
	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}
	public String getRoomvisitcount() {
		return roomvisitcount;
	}
	public void setRoomvisitcount(String roomvisitcount) {
		this.roomvisitcount = roomvisitcount;
	}
	public String getRoomvisitoraccess() {
		return roomvisitoraccess;
	}
	public void setRoomvisitoraccess(String roomvisitoraccess) {
		this.roomvisitoraccess = roomvisitoraccess;
	}
	public String getRoompic() {
		return roompic;
	}
	public void setRoompic(String roompic) {
		this.roompic = roompic;
	}
	public String getRoomid() {
		return roomid;
	}
	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}

	
	
	
	
}
