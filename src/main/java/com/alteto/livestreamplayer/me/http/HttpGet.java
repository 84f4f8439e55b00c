/*
 * Fetches one page of live room listings from a web service, appends the parsed rooms to the
 * caller's list, and reports the outcome as a status string. Each method builds a query URL from
 * the user id, room id and page, sends a POST, and reads the whole body as UTF-8. It then parses
 * JSON holding roomlist, totalpages and roomcount. A zero room count, a page past totalpages or an
 * empty array each return their own message before anything is added; otherwise each array entry
 * becomes a RoomListInfo and "success" is returned.
 */
package com.alteto.livestreamplayer.me.http;

import com.alteto.livestreamplayer.DO.RoomListInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpGet {
	/**
	 * Returns "success" only after appending to rList, and a null rList still gets "success" with
	 * nothing added. A non-200 response leaves result empty, so "未知错误" (unknown error) comes back.
	 * A JSON failure returns the raw body, and a network failure falls through to return result,
	 * which may be empty.
	 */
	public String updateRecentRoomList(List<RoomListInfo> rList,int page,String userid,String roomid){
		String result = "";
		String url ="";
		HttpURLConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream bt = null;
		url = "http://live.example/WebService/classroomlistForUseridAndRoomid.json.asp?usid="+userid+"&roomid="+roomid +"&page="+page;
		try {
            con = (HttpURLConnection)new URL(url).openConnection();
            //设置请求方式
            con.setRequestMethod("POST");
            //设置连接主机的超时时间
            con.setConnectTimeout(10000);
            //设置从主机读取数据的超时时间
            con.setReadTimeout(10000);
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = con.getInputStream();
                // The body is copied into memory in chunks of up to 8192 bytes, and the loop ends
                // when read returns -1 at end of stream.
                byte[] bs = new byte[8192];
                int len = 0;
                bt = new ByteArrayOutputStream();
                while((len = is.read(bs)) > 0)
                {
                    bt.write(bs, 0, len);
                }
                byte[] content = bt.toByteArray();
                result = new String(content,"UTF-8");
                System.out.println(result);
            }
            try {
	            if(!(result.equals("")))
	            {               
	                JSONObject jsonObj = new JSONObject(result);
	                //解析房间列表和总页数
	                JSONArray arrays = jsonObj.getJSONArray("roomlist");
	                int totalpages = jsonObj.getInt("totalpages");
	                // The checks run in order, so page 3 with totalpages 2 and roomcount 5 yields
	                // "没有更多数据" (no more data). getJSONArray and getInt run before these checks, so
	                // a missing key throws into the catch below.
	                if(jsonObj.getInt("roomcount")==0){///////直播列表为空
	                	return "列表没有数据";
	                }
	                if(page > totalpages){
	                	return "没有更多数据";
	                }
	                if(arrays.length() ==0){//////没有新的直播数据
	                	return "没有新的数据";
	                }
					// Every entry needs all five string keys, and a missing one throws mid-loop,
					// leaving the earlier entries already added to rList.
					if(rList!=null){
	                	for (int i = 0; i < arrays.length(); i++) {
	            			JSONObject jsonObject = arrays.getJSONObject(i);
	            			rList.add(new  RoomListInfo(jsonObject.getString("roomid"),
	            					jsonObject.getString("roomname"),
	            					jsonObject.getString("roomvisitcount"),
	            					jsonObject.getString("roomvisitoraccess"),
	            					jsonObject.getString("roompic")));
	            			}
	                }
	                return "success";
	            }else{
	                return "未知错误";
	            }
            }catch (Exception e) {
            	// The caller gets the raw response text here instead of one of the status
            	// messages.
            	e.printStackTrace();
            	return result;
			} 
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
        	// Close failures are swallowed so they cannot replace the value already being
        	// returned.
        	try{
            	if (is != null) is.close();
            	if (os != null) os.close();
            	if (bt != null) bt.close();
        		if (con != null) con.disconnect();
			}catch(Exception e){
				
			}        	
        }
		return result;
	}
	/**
	 * Follows the same flow as updateRecentRoomList against the favourites service, with 15-second
	 * timeouts, but any exception here returns "error".
	 */
	public String updateCollectRoomList(List<RoomListInfo> list,String roomid,int page,String userid){
		// Starts as null rather than empty, so a non-200 response makes the equals check below
		// throw, and the inner catch turns that into "error".
		String result = null;
		String url ="";
		HttpURLConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream bt = null;
		url = "http://live.example/WebService/classroomFavlistForUseridAndRoomid.json.asp?usid="+userid+"&roomid="+roomid +"&page="+page;
		try {
            con = (HttpURLConnection)new URL(url).openConnection();
            //设置请求方式
            con.setRequestMethod("POST");
            //设置连接主机的超时时间
            con.setConnectTimeout(15000);
            //设置从主机读取数据的超时时间
            con.setReadTimeout(15000);
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = con.getInputStream();
                byte[] bs = new byte[8192];
                int len = 0;
                bt = new ByteArrayOutputStream();
                while((len = is.read(bs)) > 0)
                {
                    bt.write(bs, 0, len);
                }
                byte[] content = bt.toByteArray();
                result = new String(content,"UTF-8");
            }
            try {
	            if(!(result.equals("")))
	            {               
	                JSONObject jsonObj = new JSONObject(result);
	                //解析房间列表和总页数
	                JSONArray arrays = jsonObj.getJSONArray("roomlist");
	                int totalpages = jsonObj.getInt("totalpages");
	                if(jsonObj.getInt("roomcount")==0){///////直播列表为空
	                	return "列表没有数据";
	                }
	                if(page > totalpages){
	                	return "没有更多数据";
	                }
	                if(arrays.length() ==0){//////没有新的直播数据
	                	return "没有新的数据";
	                }
					if(list!=null){
	                	for (int i = 0; i < arrays.length(); i++) {
	            			JSONObject jsonObject = arrays.getJSONObject(i);
	            			list.add(new RoomListInfo(jsonObject.getString("roomid"),
	            					jsonObject.getString("roomname"),
	            					jsonObject.getString("roomvisitcount"),
	            					jsonObject.getString("roomvisitoraccess"),
	            					jsonObject.getString("roompic")));
	            			}
	                }
	                return "success";
	            }else{
	                return "未知错误";
	            }
	        	}catch (Exception e) {
					e.printStackTrace();
					return "error";
				} 
        } catch (Exception e) {
            e.printStackTrace();
            // A connection or read failure returns "error", so unlike the first method nothing
            // falls through past the try.
            return "error";
        }
        finally{
        	try
            {
            	if (is != null) is.close();
            	if (os != null) os.close();
            	if (bt != null) bt.close();
        		if (con != null) con.disconnect();
            }
            catch(Exception e)
            {
                
            }
        	
        }
	}
}
