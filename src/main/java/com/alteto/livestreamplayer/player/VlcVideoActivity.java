/*
 * Plays a classroom's live RTMP stream through LibVLC on a SurfaceView and shows the room's
 * comment list below it, with a comment box, an emoji picker and a collect (favourite) button.
 * onCreate wires the views and listeners, reads the room from the launching Intent and asks the
 * server on a worker thread whether the room is collected. onResume starts playback and binds
 * UpdateCommentsService, and onPause stops playback and unbinds the service. Every HTTP call runs
 * on a worker thread and hands its result to a Handler, so views change only on the main thread.
 * Static fields share the player, the views, the comment list and the buffering state with the
 * static UpdateCommentRecevier, which counts buffering ticks from the service's broadcasts and
 * shows the comments those broadcasts carry.
 */
package com.alteto.livestreamplayer.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.UserComment;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.me.http.HttpGet;
import com.alteto.livestreamplayer.player.adapter.CommentAdapter;
import com.alteto.livestreamplayer.player.adapter.EmojiAdapter;
import com.alteto.livestreamplayer.player.http.HttpGET;
import com.alteto.livestreamplayer.player.service.UpdateCommentsService;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.util.VLCInstance;

/**
 * Implements SurfaceHolder.Callback so the surface lifecycle attaches and detaches LibVLC's
 * output. It implements IVideoPlayer so that LibVLC can report the video size through
 * setSurfaceSize.
 */
public class VlcVideoActivity extends Activity implements SurfaceHolder.Callback, IVideoPlayer{
	
	private static final String TAG = "[VlcVideoActivity]";
	/**
	 * Set in onCreate and used as the Context for both adapters and by the refresh listener. It is
	 * cleared when the user confirms leaving.
	 */
	public static VlcVideoActivity activity;
	
	private RoomInfo room;
	/**
	 * Static so the static receiver can check isPlaying and stop playback. It is filled in
	 * initVideoPlayer and stays null if getLibVlcInstance throws on the first call.
	 */
	private static LibVLC mMediaPlayer;
	private static SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private static View mLoadingView;
	private static View mRefreshView;
	/**
	 * These are message codes for mHandler, which carries out loading-view and resize work on the
	 * main thread.
	 */
	private static final int HANDLER_BUFFER_START = 1;
	private static final int HANDLER_BUFFER_END = 2;
	private static final int HANDLER_SURFACE_SIZE = 3;
	/**
	 * These hold the last sizes reported by the surface or by LibVLC, and onConfigurationChanged
	 * posts them again after a rotation.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	private int mSarNum;
	private int mSarDen;
	private String roomId;
	private EditText comment_edit;
	private TextView fullscreen;
	private TextView fullscreen_text;
	private TextView classname;
	private UserInfo userInfo;
	private LinearLayout custom_layout;
	private RelativeLayout comment_edit_bar;
	private RelativeLayout info_bar;
	private View landScreenBar;
	private ImageView img_expression;
	private GridView emojiGrid;
	private EmojiAdapter emojiAdapter;
	private View emojiLayout;
	private String comment;
	/**
	 * The same list object is given to CommentAdapter and to the service, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private static List<UserComment> list;
	private static CommentAdapter adapter;
	private static ListView comment_list;
	private String uploadstatus;
	/**
	 * Rises by 10 on each update broadcast while buffering without playing. Ticks give 10, then
	 * 20, then 30, and only the third passes the "> 20" check and times out.
	 */
	private static int buffer_time = 0;
	private static boolean isBuffering = false;
	/**
	 * Counts the landscape bar's showings; only the timer of the latest one hides it.
	 */
	private int infoBarShows;
	private UpdateCommentsService service;
	/**
	 * Keeps the video frame's portrait height while landscape sets it to MATCH_PARENT. The
	 * starting 320 is used only if portrait is restored before any landscape switch has saved a
	 * height.
	 */
	private static int port_height = 320;
	private FrameLayout videoLayout;
	private TextView info_bar_roomInfo;
	/**
	 * Holds the server's answer to the collect request, and only "success" marks the room as
	 * collected.
	 */
	private String isSuccess = "";
	private boolean isCollect = false;
	private TextView collect;
	private String userid;
	/**
	 * Built in parseIntent from the room's server, path and stream name, and it stays "" when the
	 * Intent has no extras.
	 */
	private String rtmpURL = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this;
		setContentView(R.layout.activity_video_vlc);
		// The list must exist before initView, because the adapter is built on it there.
		list = new ArrayList<UserComment>();
		// Views are found before setListener and parseIntent, which both use them.
		initView();
		setListener();
		parseIntent();
		parsecollect();
	}
	
	/**
	 * Registers the click that sends the collect request, then at once starts a thread that asks
	 * for the current collect state.
	 */
	private void parsecollect(){
		collect = (TextView)findViewById(R.id.player_collect_text);
		collect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Runnable runnable = new Runnable(){
					@Override
					public void run() {
						HttpGet httpGet = new HttpGet();
						// Runs on a worker thread and stores the answer in isSuccess.
						// collectHandler reads it on the main thread after the empty message
						// arrives.
						isSuccess = httpGet.updateCollectRoomList(null, roomId, 1 ,userid);
						collectHandler.sendMessage(new Message());
					}
					
				};
				new Thread(runnable).start();
			}
		});
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				HttpGET httpGet = new HttpGET();
				String result = httpGet.isCollect(userid, roomId);
				// Any other answer leaves isCollect unchanged (false unless set before), so the
				// button stays clickable.
				if(result.equals("collect")){
					isCollect = true;
				}else if(result.equals("not collect")){
					isCollect = false;
				}
				getcollectHandler.sendMessage(new Message());
			}
		};
		new Thread(runnable).start();		
	}
	/**
	 * Created during field setup on the main thread, so handleMessage runs there. It shows the
	 * collected label with clicks disabled, or the plain label with clicks enabled.
	 */
	private Handler getcollectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isCollect){
				collect.setText("已收藏");
				collect.setClickable(false);
			}else{
				collect.setText("收藏");
				collect.setClickable(true);
			}
		}
	};
	/**
	 * Only "success" changes the button, so after a failed request the button stays clickable and
	 * no message is shown.
	 */
	private Handler collectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isSuccess.equals("success")){
				collect.setText("已收藏");
				collect.setClickable(false);
			}
		}
	};
	
	/**
	 * Both the landscape bar and the emoji grid start hidden.
	 */
	private void initView(){	
		info_bar_roomInfo = (TextView)findViewById(R.id.info_bar_roominfo);
		landScreenBar = findViewById(R.id.land_screen_bar);
		landScreenBar.setVisibility(View.GONE);
		emojiLayout = findViewById(R.id.emoji_grid_layout);
		emojiLayout.setVisibility(View.GONE);
		classname = (TextView)findViewById(R.id.class_room_name);
		fullscreen_text = (TextView) findViewById(R.id.video_fullscreen);
		videoLayout = (FrameLayout)findViewById(R.id.live_stream_video_screen);
		comment_edit = (EditText)findViewById(R.id.comment_edit);
		comment_edit.clearFocus();
		fullscreen = (TextView) findViewById(R.id.live_stream_fullscreen);
		custom_layout = (LinearLayout)findViewById(R.id.custom_layout);
		info_bar = (RelativeLayout)findViewById(R.id.info_bar);
		comment_edit_bar = (RelativeLayout)findViewById(R.id.comment_edit_bar);
		comment_list = (ListView)findViewById(R.id.comment_listview);
		// This adapter is attached to the ListView only when comments arrive, in
		// uploadCommentHandler or in the receiver.
		adapter = new CommentAdapter(activity, list);
		img_expression = (ImageView)findViewById(R.id.img_expression);
		emojiAdapter = new EmojiAdapter(activity);
		emojiGrid = (GridView)findViewById(R.id.emoji_gridview);
		emojiGrid.setAdapter(emojiAdapter);
	}
	
	private void setListener(){
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The grid's item at the position is read as a drawable resource id and decoded
				// into the bitmap for the span.
				Bitmap b = BitmapFactory.decodeResource(activity.getResources(), (Integer) adapter.getItemAtPosition(position));
				ImageSpan imgSpan = new ImageSpan(activity, b);
				// The tag carries a 1-based index, so position 0 gives "<emt>1</emt>". The
				// ImageSpan covers the whole tag, so the box shows the picture while
				// getText().toString() still yields the tag text that is uploaded.
				String text = "<emt>" + (position + 1) + "</emt>";
				SpannableString spanString = new SpannableString(text);
                spanString.setSpan(imgSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                comment_edit.append(spanString);
			}
		});
		comment_edit.setOnKeyListener(new View.OnKeyListener() {
			 @Override
			 public boolean onKey(View v, int keyCode, KeyEvent event) {  
				 // Reacts only on key down, and returning true consumes Enter so no newline
				 // reaches the box.
				 if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {//回车键  
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);  
					if (inputMethodManager.isActive()){  
						inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  
					} 
					comment_edit.clearFocus();
					// Empty text sends nothing, and the box is cleared either way. The text is
					// copied to the comment field, which the upload thread reads.
					if(!comment_edit.getText().toString().equals("")){
						comment = comment_edit.getText().toString();
						new Thread(runnableUploadMessage).start();
					}
					comment_edit.setText("");
					return true;
				}
				 return false;  
			 }  
		});
		
		// Toggles between portrait and landscape. Any other orientation value matches neither
		// branch and changes nothing.
		fullscreen_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (VlcVideoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					VlcVideoActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (VlcVideoActivity.this.getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					VlcVideoActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}

			}
		});
		// The same toggle as fullscreen_text, for the button on the info bar.
		fullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VlcVideoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					VlcVideoActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (VlcVideoActivity.this.getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					VlcVideoActivity.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}

			}
		});
		
		img_expression.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only GONE and VISIBLE are ever set on this layout, so the two branches cover
				// every state it can be in.
				if(emojiLayout.getVisibility() == View.GONE){
					emojiLayout.setVisibility(View.VISIBLE);
				}else if(emojiLayout.getVisibility() == View.VISIBLE){
					emojiLayout.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	/**
	 * With no extras, room, roomId and userid stay null and rtmpURL stays "". When extras exist,
	 * room must be non-null.
	 */
	private void parseIntent(){
		Intent intent = super.getIntent();
		if(intent.getExtras() != null){
			Bundle bundle = intent.getExtras();
			room = (RoomInfo)bundle.getSerializable("roomInfo");
			roomId = bundle.getString("roomId");
			userid = bundle.getString("userid");
			userInfo = (UserInfo)bundle.getSerializable("userInfo");
			rtmpURL = "rtmp://" + room.getServerIP() + '/' + room.getLocalURL() + '/' + room.getStreamName();
			classname.setText(room.getClassRoomName());
			info_bar_roomInfo.setText(room.getClassRoomName());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Playback is restarted on every resume because onPause stops it.
		initVideoPlayer();
	}
	
	private void initVideoPlayer() {
		mSurfaceView = (SurfaceView) findViewById(R.id.video);
		callLandBar();
		mLoadingView = findViewById(R.id.video_loading);
		mRefreshView = findViewById(R.id.video_refresh);

		// A LibVlcException is only printed.
		try {
			mMediaPlayer = VLCInstance.getLibVlcInstance();
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
		
		// The refresh view appears after the receiver times out buffering. Clicking it repeats the
		// start steps and sets isBuffering, so tick counting begins again.
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mMediaPlayer.eventVideoPlayerActivityCreated(true);
				EventHandler em = EventHandler.getInstance();
				em.addHandler(mVlcHandler);
				activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				System.out.println(16);
				mSurfaceView.setKeepScreenOn(true);
				mMediaPlayer.playMRL(rtmpURL);
				isBuffering = true;
				mRefreshView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.VISIBLE);
			}
		});
		
		mSurfaceHolder = mSurfaceView.getHolder();
		// The callback lets surfaceCreated attach LibVLC's output once the surface exists.
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		mSurfaceHolder.addCallback(this);
		mMediaPlayer.eventVideoPlayerActivityCreated(true);
		EventHandler em = EventHandler.getInstance();
		em.addHandler(mVlcHandler);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSurfaceView.setKeepScreenOn(true);
		mMediaPlayer.playMRL(rtmpURL);
		// The receiver counts timeout ticks while this is true, until the MediaPlayerPlaying event
		// clears it.
		isBuffering = true;
		Intent intent = new Intent();
		intent.setClass(this, UpdateCommentsService.class);
		// BIND_AUTO_CREATE creates the service if needed, and connection receives it in
		// onServiceConnected.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mMediaPlayer != null) {
			// Stops playback and unbinds the service bound in initVideoPlayer, and the next
			// onResume starts both again.
			mMediaPlayer.stop();
			mSurfaceView.setKeepScreenOn(false);
			unbindService(connection);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			// Undoes the registration made in initVideoPlayer so that mVlcHandler stops receiving
			// player events.
			mMediaPlayer.eventVideoPlayerActivityCreated(false);
			EventHandler em = EventHandler.getInstance();
			em.removeHandler(mVlcHandler);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the portrait panels, goes fullscreen and lets the video frame fill the
		// screen.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // land
			custom_layout.setVisibility(View.GONE);
			comment_edit_bar.setVisibility(View.GONE);
			info_bar.setVisibility(View.GONE);
			landScreenBar.setVisibility(View.VISIBLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			android.view.ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
			// The portrait height is saved before it is overwritten, so that the portrait branch
			// can put it back.
			port_height = lp.height;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoLayout.setLayoutParams(lp);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			custom_layout.setVisibility(View.VISIBLE);
			comment_edit_bar.setVisibility(View.VISIBLE);
			info_bar.setVisibility(View.VISIBLE);
			// The bar is set GONE just after this, so this timer's message finds the bar hidden
			// and does nothing.
			new Thread(runnableInfoBar).start();
			landScreenBar.setVisibility(View.GONE);
			android.view.ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
			lp.height = port_height;
			videoLayout.setLayoutParams(lp);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Posts a resize with the last known sizes so the surface refills the new layout.
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth,
				mVideoVisibleHeight, mSarNum, mSarDen);
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mMediaPlayer != null) {
			// Output is attached only when a player exists.
			mSurfaceHolder = holder;
			mMediaPlayer.attachSurface(holder.getSurface(), this);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.attachSurface(holder.getSurface(), this);
		}
		// A report with zero width keeps the previous size.
		if (width > 0) {
			mVideoHeight = height;
			mVideoWidth = width;
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mMediaPlayer != null) {
			mMediaPlayer.detachSurface();
		}
	}
	
	/**
	 * Called through IVideoPlayer. Removing any pending resize before sending one merges a burst
	 * of reports into a single changeSurfaceSize on the main thread.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		mHandler.removeMessages(HANDLER_SURFACE_SIZE);
		mHandler.sendEmptyMessage(HANDLER_SURFACE_SIZE);
	}
	
	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading() {
		mLoadingView.setVisibility(View.GONE);
	}
	
	/**
	 * Touches are handled only in landscape: true consumes them, and false in portrait leaves them
	 * to normal handling. Each showing raises infoBarShows, so for example show (count 1), hide,
	 * then show (count 2) within 6 seconds makes the first timer's message, with what 1, be
	 * ignored.
	 */
	private void callLandBar(){
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						if(landScreenBar.getVisibility() == View.VISIBLE){
							landScreenBar.setVisibility(View.GONE);
						}else if(landScreenBar.getVisibility() == View.GONE){
							landScreenBar.setVisibility(View.VISIBLE);
							infoBarShows++;
							new Thread(runnableInfoBar).start();
						}
					}
					return true;
				}else{
					return false;
				}
			}
		});
	}
	
	private void changeSurfaceSize() {
		// Fixes the surface buffer at the stored video size, while the view itself stretches to
		// fill its parent.
		mSurfaceHolder.setFixedSize(mVideoWidth,mVideoHeight);
		android.view.ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mSurfaceView.setLayoutParams(lp);
		mSurfaceView.invalidate();
	}
	
	/**
	 * Uploads the comment, then fetches the room's comments again, all on a worker thread.
	 */
	private Runnable runnableUploadMessage = new Runnable() {

		@Override
		public void run() {
			HttpGET get = new HttpGET();
			uploadstatus = get.uploadComments(roomId,userInfo,comment);
			// Fetches the comments into a list of its own. uploadCommentHandler puts them in the
			// shown list and reattaches the adapter, on the main thread.
			List<UserComment> comments = new ArrayList<UserComment>();
			get.httpGETCommentList(roomId, comments);
			// The fetched list travels as msg.obj, and the what value 0 is not read.
			uploadCommentHandler.sendMessage(uploadCommentHandler.obtainMessage(0, comments));
		}
	};
	
	private Runnable runnableInfoBar = new Runnable() {

		@Override
		public void run() {
			// Inside run, "this" is the same object as runnableInfoBar, so the thread holds the
			// monitor that wait needs. The thread sleeps about 6 seconds, then asks the main
			// thread to hide the landscape bar, naming the showing it was started for.
			int shown = infoBarShows;
			synchronized (this) {
				try {
					// wait releases the monitor while it waits, so timers started close together
					// each wait their own 6 seconds instead of queueing. No notify is called on
					// this object, so it returns at the timeout unless interrupted.
					runnableInfoBar.wait(6000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Even after an interrupt the message is still sent, which only hides the bar
				// sooner.
				infoBarHandler.sendMessage(infoBarHandler.obtainMessage(shown));
			}
			
		}
	};
	
	/**
	 * Runs on the main thread. It hides the bar only if it is still shown, and only for the latest
	 * showing, so a late message after the user has hidden it, or shown it again, does nothing.
	 */
	private Handler infoBarHandler = new Handler(){
		public void handleMessage(Message msg) {
			// msg.what is the showing count captured when the timer thread started.
			if(msg.what == infoBarShows && landScreenBar.getVisibility() == View.VISIBLE){
				landScreenBar.setVisibility(View.GONE);
			}
		};
	};
	
	/**
	 * Runs on the main thread after an upload. On failure the status string itself is shown as the
	 * toast.
	 */
	private Handler uploadCommentHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(uploadstatus.equals("success")){
				List<UserComment> comments = (List<UserComment>) msg.obj;
				// The room holds at least the comment just sent, so an empty answer is a failed
				// fetch, and the comments shown stay.
				if(!comments.isEmpty()){
					list.clear();
					list.addAll(comments);
				}
				// Setting the adapter again makes the ListView read the refilled list.
				comment_list.setAdapter(adapter);
				scrollMyListViewToBottom();
				Toast.makeText(VlcVideoActivity.this, "提交评论成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(VlcVideoActivity.this, uploadstatus, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Dispatches the loading and resize codes so that the view changes happen on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_BUFFER_START:
				showLoading();
				break;
			case HANDLER_BUFFER_END:
				hideLoading();
				break;
			case HANDLER_SURFACE_SIZE:
				changeSurfaceSize();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Registered with EventHandler. It reads the event code from the message's data bundle and
	 * acts only on MediaPlayerPlaying.
	 */
	private Handler mVlcHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null || msg.getData() == null)
				return;
			
			switch (msg.getData().getInt("event")) {
			// Clearing isBuffering here stops the receiver from counting timeout ticks, and the
			// count starts from zero for the next buffering.
			case EventHandler.MediaPlayerPlaying: // playback started, buffering is over
				isBuffering = false;
				buffer_time = 0;
				// Removing a pending hide before sending one leaves only a single hide queued.
				mHandler.removeMessages(HANDLER_BUFFER_END);
				mHandler.sendEmptyMessage(HANDLER_BUFFER_END);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * post defers the selection until the ListView has taken the new data. getCount() - 1 is the
	 * last row, so 12 comments select row 11.
	 */
	private static void scrollMyListViewToBottom() {
		comment_list.post(new Runnable() {
			@Override
			public void run() {
				comment_list.setSelection(adapter.getCount() - 1);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first press of Back, not repeats from holding the key. Returning true
		// stops the default handling from finishing the activity before the dialog is answered.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认退出直播吗？");
			builder.setTitle("提示");
			// The "confirm" action is on the negative button, and it resets the static buffering
			// state so the next opening starts counting from zero.
			builder.setNegativeButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Empties the shared list object before the static reference to it is
							// dropped.
							list.clear();
							adapter = null;
							isBuffering = false;
							buffer_time = 0;
							roomId = "";
							comment_list = null;
							list = null;
							service = null;
							activity = null;
							VlcVideoActivity.this.finish();
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}	
	
	/**
	 * A final field, so the same connection object goes to bindService and to unbindService.
	 */
	private final MyConnection connection = new MyConnection();
	class MyConnection implements ServiceConnection{
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The cast to the service's own binder type works only for a bind within the same
			// process.
			UpdateCommentsService.UpdateCommentsBind binder = (UpdateCommentsService.UpdateCommentsBind)arg1;
			service = binder.getUpdateService();
			System.out.println("onservice connected roomId:"+roomId+" list size:"+list.size());
			// The service starts from the comments shown; those it fetches come back with its
			// broadcasts, and the receiver shows them.
			service.updateComments(roomId,list);
			// Gives the service the room and user it works for.
			service.setConnectUtil(roomId, userid);
		}
		public void onServiceDisconnected(ComponentName name) {
			
		}
	}
	
	/**
	 * Static, so it reaches the activity only through its static fields. Each broadcast with
	 * "update" set is one tick of the buffering timeout.
	 */
	public static class UpdateCommentRecevier extends BroadcastReceiver{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnect = intent.getBooleanExtra("isconnect", false);
			if(intent.getBooleanExtra("update", false)){
				// Ticks count only while buffering and not playing, so a stream that starts
				// playing stops the count.
				if(!mMediaPlayer.isPlaying() && isBuffering){
					buffer_time += 10;
				}
				if((buffer_time > 20) && isBuffering){
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mSurfaceView.setKeepScreenOn(false);
					}
					mLoadingView.setVisibility(View.GONE);
					// On timeout the loading view gives way to the refresh view, and the count and
					// flag are reset for the next try.
					mRefreshView.setVisibility(View.VISIBLE);
					buffer_time = 0;
					isBuffering = false;
				}
				// A broadcast with "update" set must also carry a "message" extra. Only the value
				// "update" replaces the shown comments.
				if(intent.getStringExtra("message")
						.equals("update")){
					// The service's copy of the comments goes into the shown list here, on the
					// main thread.
					list.clear();
					list.addAll((List<UserComment>) intent.getSerializableExtra("comments"));
					comment_list.setAdapter(adapter);
					scrollMyListViewToBottom();
				}
			}
			if(isConnect){
				String status = intent.getStringExtra("status");
				if(status.equals("down")){
				}else{
				}
			}
		}
		
	}
}
