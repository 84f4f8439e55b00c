/*
 * Client for three endpoints of one web service: a paged, keyword-filtered room list, a guest
 * login for a room, and a top-rooms list. Each method opens an HttpURLConnection with 10-second
 * connect and read timeouts, reads the whole body into memory and decodes it as UTF-8 JSON. It
 * then appends RoomListInfo entries to the caller's list or fills the caller's UserInfo. Results
 * come back as status strings ("success", "error" or a Chinese message) rather than exceptions.
 * The calls block on network I/O, and Android refuses network work on the main thread.
 */
package com.alteto.livestreamplayer.http;

import android.content.Context;

import com.alteto.livestreamplayer.DO.RoomListInfo;
import com.alteto.livestreamplayer.DO.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpGet {

	// 获取房间列表
	public  String httpGETRoomListInfo(List<RoomListInfo> roomList, int clid,
			int page, String keyWord) {
		try {
			// keyWord must be non-null, because only UnsupportedEncodingException is caught here.
			// Encoding keeps spaces and non-ASCII text valid in the query; for example, "a b"
			// becomes "a+b".
			keyWord = URLEncoder.encode(keyWord, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// All parameters travel in the URL even though the method is POST; no body is written.
		String httpUrl = "http://stream-portal.example/WebService/classroomlist.json.asp?clid="
				+ clid + "&page=" + page + "&keyword=" + keyWord;
		String requestResult = null;
		HttpURLConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		try {
			URL url = new URL(httpUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);

			// getResponseCode sends the request. Any status other than 200 returns "error" without
			// reading the body.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 获取响应的输入流对象
				is = con.getInputStream();
				// 很明显,把如下代码括起来的意思就是：返回的数据若是二进制字节流，
				// 则需要将二进制字节流转变为我们认识的字符串
				byte[] buffer = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				// Reads 8 KB chunks until the end of the stream, so the full response is in memory
				// before parsing starts.
				while ((len = is.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}
				byte[] jsonBytes = baos.toByteArray();
				requestResult = new String(jsonBytes, "UTF-8");
				try {
					// An empty body returns "未知错误" instead of reaching the JSON parser.
					if (!requestResult.equals("")) {
						JSONObject root = new JSONObject(requestResult);
						JSONArray listArray = root.getJSONArray("roomlist");
						int totalPages = root.getInt("totalpages");
						int count = root.getInt("roomcount");
						// The checks run in this order: zero rooms, then a page beyond totalpages,
						// then an empty array. For example, page 4 with totalpages 3 and roomcount
						// 20 returns "没有更多数据" and adds nothing.
						if (count == 0) {
							return "列表没有数据";
						} else if (page > totalPages) {
							return "没有更多数据";
						} else if (listArray.length() == 0) {
							return "没有新的数据";
						} else {
							// Entries are appended, so the caller's list builds up across pages.
							// If a key is missing partway through, the method returns "error", and
							// entries already added from this page remain in the list.
							for (int j = 0; j < listArray.length(); j++) {
								JSONObject jsonObj = listArray.getJSONObject(j);
								roomList.add(new RoomListInfo(jsonObj
										.getString("roomid"), jsonObj
										.getString("roomname"), jsonObj
										.getString("roomvisitcount"), jsonObj
										.getString("roomvisitoraccess"),
										jsonObj.getString("roompic")));
							}
							return "success";
						}
					} else {
						return "未知错误";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}
			} else {
				return "error";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			// Runs on every path, including the early returns above; exceptions thrown while
			// closing are ignored.
			try {
				// 关闭各种打开的流对象
				if (is != null) is.close();
				if (os != null) os.close();
				if (baos != null) baos.close();
				if (con != null) con.disconnect();
			} catch (Exception e2) {

			}
		}
	}

	// 游客登录
	public  String httpGETUserId(String roomid, UserInfo userInfo, Context context) {
		String requestResult = null;
		HttpURLConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		try {
			URL url = new URL("http://stream-portal.example/WebService/guestloginForClassRoomID.asp");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Needed before getOutputStream. The body is roomid sent exactly as given, so it must
			// already be form-safe.
			con.setDoOutput(true);
			os = con.getOutputStream();
			os.write(("roomid=" + roomid).getBytes("UTF-8"));
			// The response code is requested only after the body is written, which completes the
			// POST.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 获取响应的输入流对象
				is = con.getInputStream();
				// 很明显,把如下代码括起来的意思就是：返回的数据若是二进制字节流，
				// 则需要将二进制字节流转变为我们认识的字符串
				byte[] buffer = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				while ((len = is.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}
				byte[] jsonBytes = baos.toByteArray();
				requestResult = new String(jsonBytes, "UTF-8");
				try {
					if (!requestResult.equals("")) {
						JSONObject root = new JSONObject(requestResult);
						// Fields are set one at a time. If a key is missing partway through,
						// userInfo is left partly updated and the method returns "error".
						JSONObject userJSON = root.getJSONObject("onlineuser");
						userInfo.setUserID(userJSON.getString("ID"));
						// The classroom id comes from the argument, not from the reply.
						userInfo.setClassroomID(roomid);
						userInfo.setGuyType(userJSON.getString("GuyType"));
						userInfo.setGuyName(userJSON.getString("GuyName"));
						userInfo.setGuyPic(userJSON.getString("GuyPic"));
						userInfo.setGuyGender(userJSON.getString("GuyGender"));
						return "success";
					} else {
						return "未知错误";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}

			} else {
				return "error";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			try {
				// 关闭各种打开的流对象
				if (is != null) is.close();
				if (os != null) os.close();
				if (baos != null) baos.close();
				if (con != null) con.disconnect();
			} catch (Exception e2) {
				// A return inside finally overrides any earlier return, so a failure while closing
				// replaces even "success" with this message.
				return "网络错误，请检查网络";
			}
		}
	}

	// 获取主页广告
	public  String mainAds(List<RoomListInfo> roomList) {
		String requestResult = null;
		HttpURLConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		try {
			// Takes no parameters; the service decides which rooms the list contains.
			URL url = new URL(
					"http://stream-portal.example/WebService/classroomlist_top3.json.asp");
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			// The output stream is opened but nothing is written, so the POST body is empty.
			os = con.getOutputStream();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 获取响应的输入流对象
				is = con.getInputStream();
				// 很明显,把如下代码括起来的意思就是：返回的数据若是二进制字节流，
				// 则需要将二进制字节流转变为我们认识的字符串
				byte[] buffer = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				while ((len = is.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}
				byte[] jsonBytes = baos.toByteArray();
				requestResult = new String(jsonBytes, "UTF-8");
				try {
					if (!requestResult.equals("")) {
						JSONObject root = new JSONObject(requestResult);
						JSONArray listArray = root.getJSONArray("roomlist");
						// There are no count or page checks here: an empty roomlist still returns
						// "success" and adds nothing to the list.
						for (int j = 0; j < listArray.length(); j++) {
							JSONObject jsonObj = listArray.getJSONObject(j);
							roomList.add(new RoomListInfo(jsonObj.getString("roomid"),jsonObj.getString("roomname"),
									jsonObj.getString("roomvisitcount"),jsonObj.getString("roomvisitoraccess"),
										jsonObj.getString("roompic")));
						}
						return "success";
					} else {
						return "未知错误";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "error";
				}

			} else {
				return "error";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			try {
				// 关闭各种打开的流对象
				if (is != null) is.close();
				if (os != null) os.close();
				if (baos != null) baos.close();
				if (con != null) con.disconnect();
			} catch (Exception e2) {
				// As in httpGETUserId, this return overrides whatever result the try block
				// produced.
				return "网络错误，请检查网络";
			}
		}
	}

}
