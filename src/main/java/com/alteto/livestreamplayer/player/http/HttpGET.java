/*
 * Posts form-encoded requests to fixed endpoints of a live-class web service and turns each reply
 * into a status string for the caller. Each method opens its own HttpURLConnection, writes the
 * request body, reads the whole reply into memory, decodes it as UTF-8 and parses it as JSON or
 * plain text. Data-bearing replies are written into objects the caller passes in (RoomInfo,
 * UserInfo or the comment list), which change only on the success paths. No state is shared
 * between methods, and every call blocks the calling thread for the network round trip before it
 * disconnects.
 */
package com.alteto.livestreamplayer.player.http;

import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.UserComment;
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

public class HttpGET {
    /**
     * Turns any value into a form-safe string: String.valueOf maps null to "null", and UTF-8 URL
     * encoding turns "a b&c" into "a+b%26c", so user text cannot add extra form fields.
     */
    private static String formValue(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

	//根据房间号获取房间信息
    public String httpGETRoomInfo(int roomid, RoomInfo roomInfo) {
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        ByteArrayOutputStream bis = null;
        String str = "";
        String answer = null;

        try {
            URL url = new URL("http://live.example/webservice/getLiveclassForRoomID.json.asp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 设置超时间为20秒
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);

            conn.setDoOutput(true);
            output = conn.getOutputStream();
            // roomid is an int, so the body needs no encoding; room 42 sends "roomid=42".
            output.write(("roomid=" + roomid).getBytes());
            // getResponseCode sends the request and waits for the reply, so the body must be
            // written before this call.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                byte[] bytes = new byte[8192];
                int len = 0;
                bis = new ByteArrayOutputStream();

                // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192
                // bytes is appended in order.
                while ((len = input.read(bytes)) >= 1) {
                    bis.write(bytes, 0, len);
                }

                bytes = bis.toByteArray();
                // Decoding happens once after all chunks are collected, so a multi-byte UTF-8
                // character split across two reads is still decoded correctly.
                str = new String(bytes, "UTF-8");

                // 处理数据
                if (!str.equals("")) {
                    // A body that is not JSON, or lacks "classroom" or "status", throws here and
                    // is caught below, so the caller gets the network-error string rather than an
                    // exception.
                    JSONObject json = new JSONObject(str);
                    JSONObject object = json.getJSONObject("classroom");
                    String status = object.getString("status");

                    // Status "0" means the room is missing, and "1" fills roomInfo; any other
                    // value leaves roomInfo untouched.
                    if (status.equals("0")) {
                        answer = "访问房间不存在";
                    } else if (status.equals("1")) {
                        roomInfo.setClassRoomName(object.getString("ClassroomName"));
                        roomInfo.setServerIP(object.getString("ServerIP"));
                        roomInfo.setLocalURL(object.getString("LocalURL"));
                        roomInfo.setStreamName(object.getString("StreamName"));
                        answer = "success";
                    } else {
                        answer = "未知错误";
                    }
                } else {
                    answer = "未知错误";
                }
            } else {
                answer = "网络错误，请检查网络";
            }
        } catch (Exception e) {
            answer = "网络错误，请检查网络";
        } finally {
            // A return inside finally replaces whatever answer the try block chose, so a failure
            // while closing reports a network error even after a successful parse.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (bis != null) bis.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                return "网络错误，请检查网络";
            }
        }
        return answer;
    }

    //获取最新评论列表
    public String httpGETCommentList(String roomId, List<UserComment> list) {
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        ByteArrayOutputStream bis = null;
        String str = "";
        String answer = null;

        try {
            URL url = new URL("http://live.example/WebService/chatmsgRecord.asp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            // 设置超时间为5秒
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);  

            conn.setDoOutput(true);
            output = conn.getOutputStream();
            // The room id is URL-encoded, unlike the int room id in the room-info request.
            output.write(("roomid=" + formValue(roomId)).getBytes());
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                byte[] b = new byte[8192];
                int len = 0;
                bis = new ByteArrayOutputStream();

                while ((len = input.read(b)) >= 1) {
                    bis.write(b, 0, len);
                }

                byte[] data = bis.toByteArray();
                str = new String(data, "UTF-8");

                // 处理数据
                if (!str.equals("")) {
                    JSONObject json = new JSONObject(str);
                    // msicount is read as the number of comments; zero means there is nothing to
                    // show and the list is left unchanged.
                    int msicount = json.getInt("msicount");

                    // 没有评论
                    if (msicount == 0) {
                        answer = "not new";
                    } else {
                        JSONArray array = json.getJSONArray("address");
                        // The entry at index msicount - 1 is treated as the newest; with msicount
                        // 3 it reads index 2, and a count larger than the array throws and ends in
                        // the network-error string.
                        JSONObject object = array.getJSONObject(msicount - 1);

                        // 列表最后一条评论已为最新
                        if (list.size() > 0 && list.get(list.size() - 1).getFromdate().equals(object.getString("fromdate")) && list.get(list.size() - 1).getFromname().equals(object.getString("fromname").replace(" ", "")) && list.get(list.size() - 1).getMsifo().equals(object.getString("msifo"))) {
                            answer = "not new";
                        } else {
                            // 清空原列表
                            list.clear();

                            // 获取最新评论信息
                            for (int i = 0; i < array.length(); i++) {
                                object = array.getJSONObject(i);
                                UserComment comment = new UserComment(object.getString("msifo"), object.getString("fromname").replace(" ", ""), object.getString("frompic"), object.getString("fromdate"));
                                list.add(comment);
                            }

                            // "update" tells the caller the list now holds the full, newer set of
                            // comments.
                            answer = "update";
                        }
                    }
                } else {
                    answer = "未知错误";
                }
            } else {
                // Unlike the other methods, a non-200 reply here yields the unknown-error string,
                // not the network-error one.
                answer = "未知错误";
            }
        } catch (Exception e) {
            answer = "网络错误，请检查网络";
        } finally {
            // Close failures are swallowed here, so the answer chosen above is always returned.
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (bis != null) bis.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {

            }
        }
        return answer;
    }

    //获取用户信息
    public String httpGETUserInfo(String userId, UserInfo userInfo) {
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        ByteArrayOutputStream bis = null;
        String str = "";
        String answer = null;

        try {
            URL url = new URL("http://live.example/WebService/getLiveOnlineUserForID.json.asp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 设置超时间为20秒
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);

            conn.setDoOutput(true);
            output = conn.getOutputStream();
            // The user id is sent as "id", URL-encoded.
            output.write(("id=" + formValue(userId)).getBytes());
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                byte[] bytes = new byte[8192];
                int len = 0;
                bis = new ByteArrayOutputStream();

                while ((len = input.read(bytes)) >= 1) {
                    bis.write(bytes, 0, len);
                }

                bytes = bis.toByteArray();
                str = new String(bytes, "UTF-8");

                // 处理数据
                if (!str.equals("")) {
                    JSONObject json = new JSONObject(str);
                    // A missing "onlineuser" object, or any missing key read below, throws
                    // JSONException and is reported as a network error.
                    JSONObject object = json.getJSONObject("onlineuser");

                    // Only GuyName, GuyType and GuyGender must be non-empty; ClassroomID and
                    // GuyPic are copied whatever they hold.
                    if (object.getString("GuyName") != null && !object.getString("GuyName").equals("") && object.getString("GuyType") != null && !object.getString("GuyType").equals("") && object.getString("GuyGender") != null && !object.getString("GuyGender").equals("")) {
                        // The stored user id is the caller's argument, not a value from the reply.
                        userInfo.setUserID(userId);
                        userInfo.setClassroomID(object.getString("ClassroomID"));
                        userInfo.setGuyName(object.getString("GuyName"));
                        userInfo.setGuyType(object.getString("GuyType"));
                        userInfo.setGuyGender(object.getString("GuyGender"));
                        userInfo.setGuyPic(object.getString("GuyPic"));
                        answer = "success";
                    } else {
                        // When the reply lacks a name, type or gender, the user is reported as
                        // unknown and userInfo is not modified.
                        answer = "用户不存在，二维码有误";
                    }
                } else {
                    answer = "未知错误";
                }
            } else {
                answer = "网络错误，请检查网络";
            }
        } catch (Exception e) {
            answer = "网络错误，请检查网络";
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (bis != null) bis.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e1) {
                return "网络错误，请检查网络";
            }
        }
        return answer;
    }

    //心跳包,判断服务器网络通信状态
    public String isConnect(String phoneID, String roomId) {
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String string = "";
        String result = null;

        try {
            URL url = new URL("http://live.example/WebService/updateLiveOnlineUserForlastLinkTime.json.asp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 设置超时间为5秒
            conn.setConnectTimeout(5000);
            // 设置从主机读取数据超时（单位：毫秒）
            conn.setReadTimeout(5000);
            
            conn.setDoOutput(true);
            outputStream = conn.getOutputStream();
            // Both ids are encoded into one body, for example "guyid=abc&roomid=7".
            outputStream.write(("guyid=" + formValue(phoneID) + "&roomid=" + formValue(roomId)).getBytes());
            int responseCode = conn.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                byte[] bytes = new byte[8192];
                int len = 0;
                byteArrayOutputStream = new ByteArrayOutputStream();
                
                while ((len = inputStream.read(bytes)) >= 1) {
                    byteArrayOutputStream.write(bytes, 0, len);
                }
                
                bytes = byteArrayOutputStream.toByteArray();
                string = new String(bytes, "UTF-8");
                
                // 处理数据
                if (!string.equals("") && string.equals("success")) {
                    result = "success";
                } else {
                    result = "down";
                }
            } else {
                // A non-200 reply means "down", while timeouts and refused connections reach the
                // catch and give the network-error string, so the caller can tell a rejecting
                // server from an unreachable one.
                result = "down";
            }
        } catch (Exception e) {
            result = "网络错误，请检查网络";
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
                if (byteArrayOutputStream != null) byteArrayOutputStream.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                return "网络错误，请检查网络";
            }
        }
         
        return result;
    }
    
    //提交评论信息
    public String uploadComments(String roomid, UserInfo userInfo, String comment) {
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        ByteArrayOutputStream bis = null;
        String str = "";
        String answer = null;

        try {
            URL url = new URL("http://live.example/WebService/updateliveChatMsgInfo.json.asp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 设置超时间为5秒
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setDoOutput(true);
            output = conn.getOutputStream();
            // 评论内容需编码，避免 & 或 + 等字符破坏表单参数
            output.write(("ClassRoomID=" + formValue(roomid) + "&MsgInfo=" + formValue(comment) + "&FromGuyName=" + formValue(userInfo.getGuyName()) + "&FromGuyGender=" + formValue(userInfo.getGuyGender()) + "&FromGuyPic=" + formValue(userInfo.getGuyPic())).getBytes("UTF-8"));
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                byte[] bytes = new byte[8192];
                int len = 0;
                bis = new ByteArrayOutputStream();

                while ((len = input.read(bytes)) >= 1) {
                    bis.write(bytes, 0, len);
                }

                bytes = bis.toByteArray();
                str = new String(bytes, "UTF-8");

                // 处理数据
                if (!str.equals("") && str.equals("success")) {
                    answer = "success";
                } else {
                    answer = "提交失败";
                }
            } else {
                answer = "网络错误，请检查网络";
            }
        } catch (Exception e) {
            answer = "网络错误，请检查网络";
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (bis != null) bis.close();
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                return "网络错误，请检查网络";
            }
        }
        return answer;
    }

    //判断是否已收藏
    public String isCollect(String usid, String roomid) {
        HttpURLConnection conn = null;
        OutputStream output = null;
        InputStream input = null;
        ByteArrayOutputStream bis = null;
        String str = "";
        String answer = null;

        try {
            URL url = new URL("http://live.example/WebService/classroomFavStatesForUseridAndRoomid.json.asp");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 设置超时间为10秒
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            conn.setDoOutput(true);
            output = conn.getOutputStream();
            // usid and roomid are URL-encoded the same way as the other requests.
            output.write(("usid=" + formValue(usid) + "&roomid=" + formValue(roomid)).getBytes("UTF-8"));
            int responseCode = conn.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                byte[] bytes = new byte[8192];
                int len = 0;
                bis = new ByteArrayOutputStream();

                while ((len = input.read(bytes)) >= 1) {
                    bis.write(bytes, 0, len);
                }

                bytes = bis.toByteArray();
                str = new String(bytes, "UTF-8");

                // 处理数据
                if (!str.equals("") && str.equals("1")) {
                    answer = "collect";
                } else if (str.equals("0")) {
                    answer = "not collect";
                } else {
                    answer = "未知错误";
                }
            } else {
                // A non-200 reply and a thrown exception give the same network-error string.
                answer = "网络错误，请检查网络";
            }
        } catch (Exception e) {
          // This is the only method that prints the caught exception before mapping it to the
          // network-error string.
          e.printStackTrace();
          answer = "网络错误，请检查网络";
        } finally {
          try {
              if (input != null) input.close();
              if (output != null) output.close();
              if (bis != null) bis.close();
              if (conn != null) conn.disconnect();
          } catch (Exception e1) {
              // As in the other methods, a close failure overrides the collected answer.
              return "网络错误，请检查网络";
          }
        }
        return answer;
    }
}
