/*
 * Wraps three blocking HTTP calls to the live-streaming web service: creating a room for the
 * logged-in user, resolving a room's playable stream address, and loading one page of the user's
 * room list. Each method opens an HttpURLConnection, reads the whole body into memory as UTF-8
 * text, then interprets it. Each reports its outcome as a returned string instead of throwing.
 * Each releases its streams and connection in a finally block.
 */
package com.alteto.livestreamplayer.live.http;

import com.alteto.livestreamplayer.DO.RoomListInfo;
import com.alteto.livestreamplayer.LiveStreamPlayerApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpGet {
	
	/**
	 * Needs LiveStreamPlayerApplication.userInfo to be set before the call. The reply body is not
	 * parsed, so any non-empty reply counts as "success".
	 */
	public String addRoom(String title,String plan,String description,String admission){
		InputStream inputStream=null;
		OutputStream outputStream=null;
		ByteArrayOutputStream out=null;
		HttpURLConnection connect=null;
		
		String url="http://live.example/admin/webservice/addClassroomForUserID.asp";
		
		String result=null;
		
		try {
			// Builds a form-encoded body. Every field except the user ID goes through URLEncoder,
			// so spaces, ampersands and Chinese text in the inputs cannot break the key=value
			// pairs.
			String PostContent="userid="+LiveStreamPlayerApplication.userInfo.getUserID()+"&classname="+URLEncoder.encode(title,"UTF-8")+"&classplan="+URLEncoder.encode(plan,"UTF-8")+"&classdesc="+URLEncoder.encode(description,"UTF-8")+"&classaccess="+URLEncoder.encode(admission,"UTF-8");
			URL uri=new URL(url);
			connect=(HttpURLConnection)uri.openConnection();
			connect.setRequestMethod("POST");
			connect.setConnectTimeout(10000);
			connect.setReadTimeout(10000);
			
			connect.setDoOutput(true);
			outputStream=connect.getOutputStream();
			outputStream.write(PostContent.getBytes("UTF-8"));
			// Calling getResponseCode is what sends the already-written body and waits for the
			// reply, so the write must come first.
			if(connect.getResponseCode()==HttpURLConnection.HTTP_OK){
				
				inputStream=connect.getInputStream();
				byte[] data =new byte[8192];
				int len=0;
				out=new ByteArrayOutputStream();
				
				// Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
				// stream.
				while ((len=inputStream.read(data))>0) {  
					out.write(data, 0, len);
				}  
				byte[] jsonData=out.toByteArray();
				result=new String(jsonData,"UTF-8");
			}
			// A non-OK response leaves result null, which ends up in the catch block
			if(!result.equals("")){
				return "success";
			}
							
		}catch(Exception e){
			e.printStackTrace();
			return "网络错误，请检查网络";
			
		}finally{
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
				if (out != null) out.close();
				if (connect != null) connect.disconnect();
			} catch (Exception e) {
				
				// A return inside finally replaces any earlier return, so a failing close turns
				// even "success" into the network-error message.
				return "网络错误，请检查网络";
			}
		}
		
		// Reached only when the server answers 200 with an empty body.
		return "未知错误";
	}
	/**
	 * The roomID is appended to the query string without encoding.
	 */
	public String getStreamURL(String roomID,String password,String manageKey){
	InputStream inputStream=null;
	OutputStream outputStream=null;
	ByteArrayOutputStream out=null;
	HttpURLConnection connect=null;
	
	String url="http://live.example/admin/WebService/getClassRoomRtmpForID.json.asp?ID="+roomID;
	String result=null;
	
		try{
			URL uri=new URL(url);
			connect=(HttpURLConnection)uri.openConnection();
			connect.setRequestMethod("POST");
			connect.setConnectTimeout(20000);
			connect.setReadTimeout(20000);
		
			if(connect.getResponseCode()==HttpURLConnection.HTTP_OK){
				
				inputStream=connect.getInputStream();
				byte[] data =new byte[8192];
				int len=0;
				out=new ByteArrayOutputStream();
				
				while ((len=inputStream.read(data))>0) {  
					out.write(data, 0, len);
				}  
				byte[] jsonData=out.toByteArray();
				result=new String(jsonData,"UTF-8");
			}
			// A non-OK response leaves result null, which ends up in the catch block
			if(!result.equals("")){
				System.out.println(result);
				JSONObject jsonObject=new JSONObject(result);
				String StreamUrl = jsonObject.getString("StreamUr");
				String stream =  jsonObject.getString("stream");
				System.out.println(stream);
				String streamURL=StreamUrl+"/"+stream;
				return streamURL;
			}
							
		}catch(Exception e){
			e.printStackTrace();
			return "获取流失败";
			
		}finally{
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
				if (out != null) out.close();
				if (connect != null) connect.disconnect();
			} catch (Exception e) {
				
			}
		}	
		return "未知错误";
	}
	
	
	/**
	 * Appends to the caller's two lists in step, so index i of infos and index i of
	 * roomsStatusList describe the same room. Results accumulate across pages because nothing is
	 * cleared here.
	 */
	public String updateRoomList(List<RoomListInfo> infos,int page,String userID,List<String> roomsStatusList){
		InputStream inputStream=null;
		OutputStream outputStream=null;
		ByteArrayOutputStream out=null;
		HttpURLConnection connect=null;
		
		String classlistURL="http://live.example/admin/webservice/classroomlistForUserID.json.asp?userid="+userID+"&clid=0&page="+page+"&keyword=";
		String result=null;
		
		try {
			URL uri=new URL(classlistURL);
			connect=(HttpURLConnection)uri.openConnection();
			connect.setRequestMethod("POST");
			connect.setConnectTimeout(10000);
			connect.setReadTimeout(10000);
			
			if(connect.getResponseCode()==HttpURLConnection.HTTP_OK){
				
				inputStream=connect.getInputStream();
				byte[] data =new byte[8192];
				int len=0;
				out=new ByteArrayOutputStream();
				
				while ((len=inputStream.read(data))>0) {  
					out.write(data, 0, len);
				}  
				byte[] jsonData=out.toByteArray();
				result=new String(jsonData,"UTF-8");
			}
			
			// A non-OK response leaves result null, which ends up in the catch block
			if(!result.equals("")){
								
				JSONObject jsonObject=new JSONObject(result);
				
				JSONArray roomInfos=jsonObject.getJSONArray("roomlist");
				int roomTotalPages=jsonObject.getInt("totalpages");
				
				// The checks run in this order. A zero roomcount wins first. Next, a page beyond
				// totalpages is rejected: with totalpages 3, page 4 returns "没有更多数据". Only then is
				// an empty array reported.
				if(jsonObject.getInt("roomcount")==0){		
					return "列表没有数据";
				}
				if(page>roomTotalPages){
					return "没有更多数据";
				}
				if (roomInfos.length()==0) {						
					return "没有新的数据";
				}
				
				for(int i=0;i<roomInfos.length();i++){
					JSONObject roomObject=roomInfos.getJSONObject(i);
					
					// If a field is missing partway through the loop, rooms added before it stay
					// in both lists and the method returns "error".
					infos.add(new RoomListInfo(roomObject.getString("roomid"),roomObject.getString("roomname"),roomObject.getString("roomvisitcount"),roomObject.getString("roomvisitoraccess"),roomObject.getString("roompic")));
					roomsStatusList.add(roomObject.getString("roomstatus"));
				}		
				return "success";
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
			return "error";
			
		}finally{
			try{
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
				if (out != null) out.close();
				if (connect != null) connect.disconnect();
			}catch(Exception e){
				
			}
		}
		
		// Reached when the server answers 200 with an empty body.
		return "未知错误";
		
	}

}
