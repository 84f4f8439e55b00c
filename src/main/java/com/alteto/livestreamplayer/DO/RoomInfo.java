/*
 * Serializable holder for one classroom stream: a room name, a server IP, a local URL and a stream
 * name, each a plain string with a getter and setter and no validation.
 */
package com.alteto.livestreamplayer.DO;

import java.io.Serializable;

public class RoomInfo implements Serializable{

	private String classRoomName;
	private String serverIP;
	private String localURL;
	private String streamName;
	
	public String getClassRoomName() {
		return classRoomName;
	}
	public void setClassRoomName(String classRoomName) {
		this.classRoomName = classRoomName;
	}
	public String getServerIP() {
		return serverIP;
	}
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	public String getLocalURL() {
		return localURL;
	}
	public void setLocalURL(String localURL) {
		this.localURL = localURL;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	
	/**
	 * Arguments arrive in name, IP, URL, stream order.
	 */
	public RoomInfo(String classRoomName, String serverIP, String localURL,String streamName) {
		super();
		this.classRoomName = classRoomName;
		this.serverIP = serverIP;
		this.localURL = localURL;
		this.streamName = streamName;
	}
	/**
	 * Leaves all four fields null, so values must be supplied through the setters before any
	 * getter returns something useful.
	 */
	public RoomInfo() {
		super();
	}
	
	

}
