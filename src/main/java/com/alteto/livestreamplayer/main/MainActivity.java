/*
 * Hosts a bottom bar of three tabs. Two of them switch between fragments shown in one container,
 * and the middle one opens the live room list as a separate activity. The selected tab index is
 * kept in choseitem and applied again on every resume, after the fragment manager reference is
 * set. A scanned-code result arriving in onActivityResult is parsed into a room id and a user id.
 * A worker thread then fetches room and user details into shared fields, and GoHandler reads them
 * on the main thread to open the video player when both fetches report "success".
 */
package com.alteto.livestreamplayer.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.live.LiveRoomListActivity;
import com.alteto.livestreamplayer.main.fragment.Fragment_main;
import com.alteto.livestreamplayer.main.fragment.Fragment_me;
import com.alteto.livestreamplayer.player.VlcVideoActivity;
import com.alteto.livestreamplayer.player.http.HttpGET;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private TextView text_main,text_me;
	private ImageView img_main,img_open,img_me;
	private LinearLayout main,live,me;
	private ProgressDialog dialog;
	private FragmentManager fManager;
	private GoHandler goHandler;
	private Fragment_main fragment_main;
	private Fragment_me fragment_me;
	/**
	 * Index of the selected tab, either 0 or 2; 1 is never stored because the middle tab opens an
	 * activity rather than a fragment.
	 */
	private int choseitem=0;
	
	private String roomID="";
	private String userID="";
	
	private GetRoomInfoThread getRoomInfoThread;
	/**
	 * isSucess and content hold the two fetch results; GetRoomInfoThread writes them before
	 * sending its message, and GoHandler reads them only after that message arrives.
	 */
	private String isSucess="error";
	/**
	 * room and info are filled in place by the fetches and then handed to the player as
	 * Serializable extras.
	 */
	private RoomInfo room=new RoomInfo();
	private UserInfo info=new UserInfo("", "", "", "", "", "");
	private String content="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
        getWindow().addFlags(  WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
    } 
		setContentView(R.layout.activity_main);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// fManager is first assigned here rather than in onCreate, so setChioceItem can only work
		// once the activity has resumed.
		fManager = getSupportFragmentManager();
		setChioceItem(choseitem);
	}
			

	private void initView() {
		text_main=(TextView)findViewById(R.id.main_bar_main_text);
		text_me=(TextView)findViewById(R.id.main_bar_me_text);
		
		img_main=(ImageView)findViewById(R.id.main_bar_main_img);
		img_open=(ImageView)findViewById(R.id.main_bar_live_img);
		img_me=(ImageView)findViewById(R.id.main_bar_me_img);
		
		main=(LinearLayout)findViewById(R.id.main_bar_main);
		live=(LinearLayout)findViewById(R.id.main_bar_live);
		me=(LinearLayout)findViewById(R.id.main_bar_me);
		
		main.setOnClickListener(this);
		me.setOnClickListener(this);
		live.setOnClickListener(this);
	}

	/**
	 * Resets both tabs to the grey look, hides every fragment already added, then highlights the
	 * chosen tab and adds its fragment on first use or shows it afterwards, all in one
	 * transaction. Any item other than 0 or 2 leaves both fragments hidden and both tabs grey.
	 */
	private void setChioceItem(int item) {
		FragmentTransaction fm = fManager.beginTransaction();
		clearChioce();
		hideFragments(fm);
		switch (item) {
		case 0:
			text_main.setTextColor(getResources().getColor(R.color.blue_theme_00aaff));
			img_main.setImageResource(R.mipmap.home_selected);
			if (fragment_main == null) {
				fragment_main = new Fragment_main();
				fm.add(R.id.main_screen, fragment_main);
			} else {
				fm.show(fragment_main);
			}
			break;
		case 2:
			text_me.setTextColor(getResources().getColor(R.color.blue_theme_00aaff));
			img_me.setImageResource(R.mipmap.icon_user_selected);
			if (fragment_me == null) {
				fragment_me = new Fragment_me();
				fm.add(R.id.main_screen, fragment_me);
			} else {
				fm.show(fragment_me);
			}
			break;
		}
		fm.commit();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_bar_main:
			setChioceItem(0);
			// Stored so that onResume restores the same tab after returning from another activity.
			choseitem=0;
			break;
		case R.id.main_bar_live:
			Intent i=new Intent();
			// The live tab leaves choseitem unchanged, so coming back shows the tab that was
			// selected before.
			i.setClass(this, LiveRoomListActivity.class);
			startActivity(i);
			break;
		case R.id.main_bar_me:
			setChioceItem(2);
			choseitem=2;
			break;
		}
	}

	private void hideFragments(FragmentTransaction fm) {
		if (fragment_main != null) {
			fm.hide(fragment_main);
		}
		if (fragment_me != null) {
			fm.hide(fragment_me);
		}
	}

	public void clearChioce() {
		text_main.setTextColor(getResources().getColor(R.color.text_color_6b6b6f));
		text_me.setTextColor(getResources().getColor(R.color.text_color_6b6b6f));
		
		img_main.setImageResource(R.mipmap.home);
		img_me.setImageResource(R.mipmap.icon_user);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, and its data is expected to carry the scanned text under the
		// extra "result"; any other result code does nothing.
		switch(resultCode){
    	case RESULT_OK:
    		if (resultCode == RESULT_OK) {
    			// The non-cancelable progress dialog is dismissed on each failure branch below, or
    			// by GoHandler once the fetch ends.
    			dialog=ProgressDialog.show(this, "解析二维码", "正在加载中...", true,false);
    			String roomUrl=data.getExtras().getString("result");
    			// A code of the live site holds at least its 26-character prefix.
    			if (roomUrl.contains("live.example") && roomUrl.length() >= 26) {
    				// Example: a code whose text after the 26th character is "123_abc" splits into
    				// id[0]="123" and id[1]="abc"; a text of just "123" gives a one-element array.
    				String[] id=roomUrl.substring(26).split("_");
    				// An empty remainder, or one starting with "_", leaves id[0] empty. A room id is
    				// digits that parseInt reads.
    				if(id[0].equals("")||id[0]==null||!id[0].matches("\\d{1,9}")){
    					dialog.dismiss();
    					Toast.makeText(this, "您扫描的二维码有误", Toast.LENGTH_SHORT).show();
    				}else{
    					roomID=id[0];
    					// Without a second part there is no user id, so no fetch is started and
    					// the not-logged-in message is shown.
    					if (id.length>1) {
    						userID=id[1];
    						getRoomInfoThread=new GetRoomInfoThread();
    						// Created here on the main thread before the worker starts, so the
    						// worker's sendMessage has a target bound to the main looper.
    						goHandler=new GoHandler();
    						getRoomInfoThread.start();
    					}
    					else {
    						dialog.dismiss();
    						Toast.makeText(this, "您尚未登录或注册", Toast.LENGTH_SHORT).show();
						}
    				}
    			}else {
    				dialog.dismiss();
					Toast.makeText(this, "您扫描的二维码有误", Toast.LENGTH_SHORT).show();
				}
    		}
			break;

		default:
			break;
    	}
	}
	
	class GetRoomInfoThread extends Thread{
		@Override
		public void run() {
			super.run();
			// Runs both requests one after the other on this thread, then posts one empty message
			// that serves only as a completion signal.
			HttpGET get=new HttpGET();
//			isSucess数据解析信息
			isSucess=get.httpGETRoomInfo(Integer.parseInt(roomID), room);
			content=get.httpGETUserInfo(userID, info);
						goHandler.sendMessage(new Message());
		}
	}
	
	class GoHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// Navigation happens only when both results equal "success"; in every other case the
			// dialog is dismissed and nothing more is shown.
			if(isSucess.equals("success")&&content.equals("success")){
					Bundle bundle=new Bundle();
					bundle.putSerializable("roomInfo", room);
					bundle.putSerializable("userInfo", info);
					bundle.putString("roomId", roomID);
					bundle.putString("userid", userID);
					Intent intent=new Intent();
					intent.putExtras(bundle);
					intent.setClass(MainActivity.this, VlcVideoActivity.class);
					startActivity(intent);
			}else if(isSucess.equals("success")&&!content.equals("success")){

			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first event of a held key, so holding Back opens
		// one dialog. Returning true consumes the key, so the activity is not finished by default.
		// The button labelled confirm ends the whole process with System.exit, and the cancel
		// button only closes the dialog.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("确认退出示例直播课堂嘛？");
			builder.setTitle("提示");
			builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					System.exit(-1);
					
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			return true;
		}else
		return super.onKeyDown(keyCode, event);
	}
}
