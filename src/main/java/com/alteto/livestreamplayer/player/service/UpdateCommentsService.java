/*
 * Runs two background polling loops for a chat room while an activity is bound: one fetches the
 * room's comment list every 10 seconds and one checks the user's connection status every 60
 * seconds. Each loop sends its result as a broadcast with the action
 * android.intent.action.UpdateCommentsReceiver, for which onBind registers a
 * VlcVideoActivity.UpdateCommentRecevier. The activity reaches the service through the binder and
 * starts the loops with updateComments and setConnectUtil; setConnectUtil must follow onBind,
 * which creates the shared HttpGET. Unbinding clears the run flag, stops the service and
 * unregisters the receiver.
 */
package com.alteto.livestreamplayer.player.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.alteto.livestreamplayer.DO.UserComment;
import com.alteto.livestreamplayer.player.VlcVideoActivity;
import com.alteto.livestreamplayer.player.http.HttpGET;

import java.util.ArrayList;
import java.util.List;

public class UpdateCommentsService extends Service {
	private VlcVideoActivity.UpdateCommentRecevier commentRecevier;

	private String roomId;
	private List<UserComment> list;

	/**
	 * Stops both polling loops of this instance, so a left room's loops end even when another
	 * room is entered before they wake.
	 */
	private boolean isRun = true;

	private String userid;
	private HttpGET get;

	@Override
	public IBinder onBind(Intent intent) {
		UpdateCommentsBind bind = new UpdateCommentsBind();
		commentRecevier = new VlcVideoActivity.UpdateCommentRecevier();
		get = new HttpGET();
		IntentFilter filter = new IntentFilter();
		isRun = true;
		filter.addAction("android.intent.action.UpdateCommentsReceiver");
		registerReceiver(commentRecevier, filter);
		return bind;
	}

	/**
	 * 配合Activity调用
	 * 
	 */
	public class UpdateCommentsBind extends Binder implements IBinder {
		public UpdateCommentsService getUpdateService() {
			return UpdateCommentsService.this;
		}
	}

	/**
	 * 每10秒更新一次留言
	 * 
	 * @param roomId
	 * @param list
	 */
	public void updateComments(String roomId, List<UserComment> list) {
		System.out.println("update roomId:" + roomId + " list size:"
				+ list.size());
		this.roomId = roomId;
		// The service polls into a list of its own; each update hands the player a copy, which it
		// shows on the main thread.
		this.list = new ArrayList<UserComment>(list);
		new Thread(runnableUpdateMessage).start();
	}

	public void setConnectUtil(String roomId, String userid) {
		this.userid = userid;
		this.roomId = roomId;
		new Thread(RunnableisConnect).start();
	}
	
	public void stopUpdate(){
		isRun = false;
	}

	private Runnable runnableUpdateMessage = new Runnable() {

		@Override
		public void run() {
			// Here this is the Runnable itself, the same object as runnableUpdateMessage, so the
			// wait below holds the monitor it needs; isRun is checked again only after each
			// 10-second wait.
			synchronized (this) {
				while (isRun) {
					// Each poll makes its own HttpGET, while the connection loop uses the field
					// set in onBind.
					HttpGET get = new HttpGET();
					System.out.println("roomId:" + roomId + " list size:"
							+ list.size() + " " + this.toString());
					String message = get.httpGETCommentList(roomId, list);
					Intent intent = new Intent();
					intent.putExtra("update", true);
					intent.putExtra("message", message);
					// The broadcast carries a copy of the polled list and is marked by the update
					// extra; connection broadcasts are marked by isconnect instead.
					intent.putExtra("comments", new ArrayList<UserComment>(list));
					intent.setAction("android.intent.action.UpdateCommentsReceiver");
					sendBroadcast(intent);
					try {
						runnableUpdateMessage.wait(10000);
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
		}
	};

	private Runnable RunnableisConnect = new Runnable() {

		@Override
		public void run() {
			synchronized (this) {
				while (isRun) {
					String connect_status = get.isConnect(userid, roomId);
					Intent intent = new Intent();
					intent.putExtra("isconnect", true);
					intent.putExtra("status", connect_status);
					intent.setAction("android.intent.action.UpdateCommentsReceiver");
					sendBroadcast(intent);
					try {
						RunnableisConnect.wait(60000);
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
		}
	};

	@Override
	public boolean onUnbind(Intent intent) {
		stopUpdate();
		System.out.println("clear service");
		stopSelf();
		unregisterReceiver(commentRecevier);
		// Returning true asks the system to call onRebind rather than onBind on a later bind.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("service Destory");
	}
}
