/*
 * Client for an account web service: sending a phone verification code, registering, logging in
 * and resetting a password, each through one blocking HTTP POST of form-encoded fields. Every
 * method opens its own connection, writes the body, reads the whole reply as UTF-8 text and maps
 * it to a string result: "success", the raw reply, a network-error text or an unknown-error text.
 * Registration and login also store the returned user record in the app's userinfo content
 * provider, replacing whatever row was there before. No state is shared between calls, and none of
 * them runs off the calling thread.
 */
package com.alteto.livestreamplayer.login.http;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Holds no fields, so one instance can be used for any number of calls; each method keeps all its
 * connection state in locals.
 */
public class HttpGet {

	public HttpGet() {

	}

	/**
	 * String.valueOf turns a null argument into the four letters "null", so a null phone or
	 * password is sent as that literal text rather than failing here.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * 获取注册验证码
	 */
	public String httpGetCheckNum(String phonenumber) {
		String checknum = null;
		HttpURLConnection connection = null;
		OutputStream ous = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] temp = null;
		try {
			// Asks the service to send a registration code to the given number. Its timeouts are
			// 20000 ms, twice those of the other calls.
			URL url = new URL("http://service.example/WebService/getPhoneCode.asp");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			ous = connection.getOutputStream();
			StringBuilder params = new StringBuilder();
			params.append("regusername=" + encode(phonenumber));

			// The body is turned into bytes with the platform default charset, but after URL
			// encoding every value is plain ASCII, so the charset does not change the bytes sent.
			ous.write(params.toString().getBytes());
			// Reading the response code is what sends the request; any code other than 200 skips
			// the body and returns the unknown-error text.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				temp = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				// Reads in 8192-byte chunks until read returns -1 at end of stream, collecting the
				// bytes so that multi-byte UTF-8 characters split across chunks are decoded whole.
				while ((len = is.read(temp)) > 0) {
					baos.write(temp, 0, len);
				}
				byte[] data = baos.toByteArray();
				checknum = new String(data, "UTF-8");
				if(!checknum.equals("")){
					// Only a body of exactly "1" becomes "success". Any other non-empty body, such
					// as an error message from the server, goes back to the caller unchanged.
					if (checknum.equals("1")) {
						checknum = "success";
					}
				}else{
					checknum = "网络错误，请检查网络";
				}
				
			} else {
				// The finally block still runs after this return, but because the literal is
				// returned directly, nothing assigned to checknum there can change the result.
				return "未知错误";
			}
		} catch (Exception e) {
			e.printStackTrace();
			checknum = "网络错误，请检查网络";
		} finally {
			try {
				if (is != null) is.close();
				if (ous != null) ous.close();
				if (baos != null) baos.close();
				if (connection != null) connection.disconnect();
			} catch (Exception e) {
				// Unlike the other methods, a failure while closing streams here replaces the
				// result with the network-error text, even after a successful reply.
				checknum = "网络错误，请检查网络";
			}
		}
		return checknum;
	}

	/**
	 * Registers the account with the code from httpGetCheckNum. On success it saves the returned
	 * user into the content provider, so the user ends up logged in without calling httpLogin.
	 */
	public String httpRegister(String phone, String pass, String checknum,
			String realname, String sex, Context context) {
		String checkregister = null;
		HttpURLConnection connection = null;
		OutputStream ous = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] temp = null;
		String userId = null;
		String guyname = null;
		String guytype = null;
		String guygender = null;
		String guypic = null;
		try {
			URL url = new URL("http://service.example/WebService/getRegisterUser.asp");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			ous = connection.getOutputStream();

			// The room id is fixed at 1, which is also the classroomID written to the provider
			// below; the regqq field is always sent as the constant 110.
			String param1 = "roomid=1";
			String param2 = "&regusername=" + encode(phone);
			String param3 = "&regtruename=" + encode(realname);
			String param4 = "&regqq=110";
			String param5 = "&regsex=" + encode(sex);
			String param6 = "&regcode=" + encode(checknum);
			String param7 = "&password=" + encode(pass);

			StringBuilder params = new StringBuilder();
			params.append(param1);
			params.append(param2);
			params.append(param3);
			params.append(param4);
			params.append(param5);
			params.append(param6);
			params.append(param7);

			ous.write(params.toString().getBytes());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				temp = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				while ((len = is.read(temp)) > 0) {
					baos.write(temp, 0, len);
				}
				byte[] data = baos.toByteArray();
				checkregister = new String(data, "UTF-8");
				if (!checkregister.equals("")) {
					// A cheap text test before parsing. It needs the exact spacing "\"success\" :
					// true}", so a reply with the same JSON but different whitespace counts as a
					// failure and is returned raw.
					if (checkregister.contains("{\"onlineuser\"") && checkregister.contains("\"success\" : true}")) {
						// A missing onlineuser object or any of the five string keys throws a
						// JSONException, which the catch below turns into the network-error text.
						JSONObject dataObjs = new JSONObject(checkregister);
						JSONObject userObj = dataObjs.getJSONObject("onlineuser");
						userId = userObj.getString("UserID");
						guyname = userObj.getString("GuyName");
						guytype = userObj.getString("GuyType");
						guygender = userObj.getString("GuyGender");
						guypic = userObj.getString("GuyPic");
						
						Uri mUri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
						ContentValues values = new ContentValues();
						values.put("userID", userId);
						values.put("classroomID", 1);
						values.put("guyName", guyname);
						values.put("guyType", guytype);
						values.put("guyGender", guygender);
						values.put("guyPic", guypic);
						// Deleting every row before inserting keeps at most one stored user, so
						// the provider always holds the account that signed in most recently.
						context.getContentResolver().delete(mUri, null, null);
						context.getContentResolver().insert(mUri, values);

						checkregister = "success";
					}
				}else{
					checkregister = "网络错误，请检查网络";
				}
				
			} else {
				return "未知错误";
			}
		} catch (Exception e) {
			e.printStackTrace();
			checkregister = "网络错误，请检查网络";
		} finally {
			try {
				if (is != null) is.close();
				if (ous != null) ous.close();
				if (baos != null) baos.close();
				if (connection != null) connection.disconnect();
			} catch (Exception e) {
				
			}
		}
		return checkregister;
	}

	/**
	 * Logs in against room 1 and, if the reply matches the same success pattern as registration,
	 * replaces the stored user with the returned record and returns "success". A wrong password or
	 * other refusal returns the server's body as it stands.
	 */
	public String httpLogin(String phone, String pass, Context context) {
		String checklogin = null;
		HttpURLConnection connection = null;
		OutputStream ous = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] temp = null;
		String userId = null;
		String guyname = null;
		String guytype = null;
		String guygender = null;
		String guypic = null;
		try {
			URL url = new URL("http://service.example/WebService/userloginForClassRoomID.asp");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			ous = connection.getOutputStream();
			String param1 = "roomid=1";
			String param2 = "&username=" + encode(phone);
			String param3 = "&userpassword=" + encode(pass);
			StringBuilder params = new StringBuilder();
			params.append(param1);
			params.append(param2);
			params.append(param3);

			ous.write(params.toString().getBytes());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				temp = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				while ((len = is.read(temp)) > 0) {
					baos.write(temp, 0, len);
				}
				byte[] data = baos.toByteArray();
				checklogin = new String(data, "UTF-8");
				if (!checklogin.equals("")) {
					// Same marker check as in httpRegister; keep the two in step if the server's
					// reply format changes.
					if (checklogin.contains("{\"onlineuser\"") && checklogin.contains("\"success\" : true}")) {
						JSONObject dataObjs = new JSONObject(checklogin);
						JSONObject userObj = dataObjs
								.getJSONObject("onlineuser");
						userId = userObj.getString("UserID");
						guyname = userObj.getString("GuyName");
						guytype = userObj.getString("GuyType");
						guygender = userObj.getString("GuyGender");
						guypic = userObj.getString("GuyPic");
						
						Uri mUri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
						ContentValues values = new ContentValues();
						values.put("userID", userId);
						values.put("classroomID", 1);
						values.put("guyName", guyname);
						values.put("guyType", guytype);
						values.put("guyGender", guygender);
						values.put("guyPic", guypic);
						// If the delete or insert throws, for example because the provider is
						// missing, the result becomes the network-error text even though the
						// server accepted the login.
						context.getContentResolver().delete(mUri, null, null);
						context.getContentResolver().insert(mUri, values);

						checklogin = "success";
					}
				}else{
					checklogin = "网络错误，请检查网络";
				}
			} else {
				return "未知错误";
			}
		} catch (Exception e) {
			e.printStackTrace();
			checklogin = "网络错误，请检查网络";
		} finally {
			try {
				if (is != null) is.close();
				if (ous != null) ous.close();
				if (baos != null) baos.close();
				if (connection != null) connection.disconnect();
			} catch (Exception e) {
				
			}
		}
		return checklogin;
	}

	/**
	 * Sets a new password using a code from changepassGetCheckNum. The context parameter is not
	 * read, and nothing is written to the provider.
	 */
	public String changePass(String phone, String pass, String checknum, Context context) {
		String checkpass = null;
		HttpURLConnection connection = null;
		OutputStream ous = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] temp = null;
		try {
			URL url = new URL("http://service.example/WebService/updatepassword.asp");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			ous = connection.getOutputStream();
			String param1 = "regusername=" + encode(phone);
			String param2 = "&regcode=" + encode(checknum);
			String param3 = "&userpassword=" + encode(pass);
			StringBuilder params = new StringBuilder();
			params.append(param1);
			params.append(param2);
			params.append(param3);

			ous.write(params.toString().getBytes());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				temp = new byte[8192];
				int len = 0;
				baos = new ByteArrayOutputStream();
				while ((len = is.read(temp)) > 0) {
					baos.write(temp, 0, len);
				}
				byte[] data = baos.toByteArray();
				checkpass = new String(data, "UTF-8");
				if (!checkpass.equals("")) {
					// As with the code requests, only "1" means success; any other non-empty reply
					// is returned verbatim.
					if (checkpass.equals("1")) {
						checkpass = "success";
					}
				}else{
					checkpass = "网络错误，请检查网络";
				}			
			} else {
				return "未知错误";
			}
		} catch (Exception e) {
			e.printStackTrace();
			checkpass = "网络错误，请检查网络";
		} finally {
			try {
				if (is != null) is.close();
				if (ous != null) ous.close();
				if (baos != null) baos.close();
				if (connection != null) connection.disconnect();
			} catch (Exception e) {

			}
		}
		return checkpass;
	}

	/**
	 * Requests a password-reset code for the number. It differs from httpGetCheckNum only in the
	 * endpoint and its 10000 ms timeouts, and callers must run it before changePass.
	 */
	public String changepassGetCheckNum(String phonenumber) {
		String checknum = null;
		HttpURLConnection connection = null;
		OutputStream ous = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] temp = null;
			try {
				URL url = new URL("http://service.example/WebService/checkphonegetpass.asp");
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setDoOutput(true);
				ous = connection.getOutputStream();
				StringBuilder params = new StringBuilder();
				params.append("regusername=" + encode(phonenumber));

				ous.write(params.toString().getBytes());
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = connection.getInputStream();
					temp = new byte[8192];
					int len = 0;
					baos = new ByteArrayOutputStream();
					while ((len = is.read(temp)) > 0) {
						baos.write(temp, 0, len);
					}
					byte[] data = baos.toByteArray();
					checknum = new String(data, "UTF-8");
					if (!checknum.equals("")) {
						if (checknum.equals("1")) {
							checknum = "success";
						}
					} else {
						checknum = "网络错误，请检查网络";
					}

				} else {
					return "未知错误";
				}
			} catch (Exception e) {
				e.printStackTrace();
				checknum = "网络错误，请检查网络";
			} finally {
				try {
					if (is != null) is.close();
					if (ous != null) ous.close();
					if (baos != null) baos.close();
					if (connection != null) connection.disconnect();
				} catch (Exception e) {
					// As in httpGetCheckNum, an exception while closing overrides an otherwise
					// successful result with the network-error text.
					checknum = "网络错误，请检查网络";
				}
			}
		return checknum;
	}

}
