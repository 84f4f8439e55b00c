/*
 * Lets the user search rooms by keyword and lists them in a pull-to-refresh list that loads more
 * pages as it scrolls. Refresh resets page to 1 while load-more keeps it. Both run the same
 * runnable on a new thread, which fetches one page into a fresh list and posts it to handler. On
 * the main thread, handler replaces or appends the rows and advances page on success. Tapping a
 * row starts GetRoomInfoThread, which fetches the room and takes the user from a content provider
 * row or, if there is none, from the network. GoHandler then opens the player or shows the text of
 * the failing result.
 */
package com.alteto.livestreamplayer.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.RoomListInfo;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.http.HttpGet;
import com.alteto.livestreamplayer.player.VlcVideoActivity;
import com.alteto.livestreamplayer.player.http.HttpGET;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {
	private ImageView back,no_img;
	private ProgressDialog dialog;
	private TextView no_text;
	private EditText search_edit;
	private ListView roomlist;
	private GoHandler goHandler;
	private List<String> status = new ArrayList<String>();
	private String userID="";
	/**
	 * The next page to fetch: it starts at 1, is reset to 1 by refresh, and after a successful
	 * fetch becomes the fetched page plus 1.
	 */
	private int page=1;
	private String isSuccess = "error";
	/**
	 * The rows behind the adapter; only handler changes them, always on the main thread.
	 */
	private List<RoomListInfo> list=new ArrayList<RoomListInfo>();
	private SearchRoomListAdapter adapter;
	private PtrFrameLayout layout;
	private LoadMoreListViewContainer loadMoreContainer;
	private String roomID="";
	private GetRoomInfoThread getRoomInfoThread;
	private RoomInfo room = new RoomInfo();
	private UserInfo info=new UserInfo("", "", "", "", "", "");
	private String content;
	private String keywords="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
            getWindow().addFlags(  WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
        } 
		setContentView(R.layout.activity_search);
		// initList must run before parseIntent, because parseIntent calls layout.autoRefresh and
		// layout is assigned in initList; initView must also come first, to set search_edit.
		initList();
		initView();
		parseIntent();
	}
	private void parseIntent() {
			Intent i=super.getIntent();
			// A missing or empty "keywords" extra leaves the list unloaded until the user
			// searches.
			if(i != null && i.getStringExtra("keywords") != null && !i.getStringExtra("keywords").equals("")){
				keywords = i.getStringExtra("keywords");
				search_edit.setText(keywords);
				layout.autoRefresh();
			}
	}
	private void initView() {
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_edit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter is handled, so one press starts one search;
				// returning false still lets the EditText process the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager ipsm = (InputMethodManager) getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// 隐藏软键盘
					if (ipsm.isActive()) {
						ipsm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
					}

					search_edit.clearFocus();

					// Empty text clears keywords, so the refresh that follows fetches with an
					// empty keyword.
					if (!search_edit.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(),
								search_edit.getText().toString(),
								Toast.LENGTH_SHORT).show();
						keywords = search_edit.getText().toString();
					} else {
						keywords = "";
					}
					layout.autoRefresh();
				}
				return false;
			}
		});
		TextView room_list_bar_text = (TextView) findViewById(R.id.room_list_bar_text);
		room_list_bar_text.setText("搜索课程");
	}
	private void initList() {
		roomlist=(ListView) findViewById(R.id.search_load_more_list_view);
		roomlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped row's room id is read by GetRoomInfoThread; GoHandler dismisses the
				// dialog shown here.
				roomID=list.get(position).getRoomid();
				dialog=ProgressDialog.show(SearchActivity.this,"进入房间中", "正在加载中...", true,false);
    			getRoomInfoThread=new GetRoomInfoThread();
				goHandler=new GoHandler();
				getRoomInfoThread.start();
			}
		});
		layout=(PtrFrameLayout) findViewById(R.id.search_load_more_list_view_ptr_frame);
		// The refresh header stays visible for at least 1000 ms, even if the fetch returns sooner.
		layout.setLoadingMinTime(1000);
		// 下拉刷新委托
		layout.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Refresh restarts at page 1, whose rows replace the list. Load-more keeps the
				// current page and list.
				page = 1;
				new Thread(runnable).start();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,View content, View header) {
				// A pull starts a refresh only when the list is already scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						roomlist, header);
			}
		});
		// 上拉加载更多委托
		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.search_load_more_list_view_container);
		loadMoreContainer.useDefaultHeader();
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				new Thread(runnable).start();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			HttpGet getlist = new HttpGet();
			// Every search uses category 0; only the page and keywords vary.
			int category = 0;

			// Runs on a worker thread. The rows, their page, read once, and their result go to the
			// handler, so list changes only on the main thread.
			List<RoomListInfo> rows = new ArrayList<RoomListInfo>();
			// obtainMessage puts the current page in what and the rows list in obj, so the fetch
			// below uses the same page number that handler will later check.
			Message msg = handler.obtainMessage(page, rows);
			msg.getData().putString("isSuccess", getlist.httpGETRoomListInfo(rows, category, msg.what,keywords));
			handler.sendMessage(msg);
		}
	};
	@SuppressWarnings({"deprecation", "unchecked"})
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A later page that a refresh has overtaken is dropped; the refresh ends the loading
			// views.
			if (msg.what > 1 && msg.what != page) {
				return;
			}
			String result = msg.getData().getString("isSuccess");
			// Example: with 10 rows already shown, row 4 is selected, keeping the view near the
			// end of the old rows.
			if(list.size()>6){
				roomlist.setSelection(list.size()-6);
			}
			layout.refreshComplete();
			boolean hasMore=false,emptyResult=false;
			// A "success" result sets both flags true and any other result sets both false, and
			// the flags go to loadMoreFinish in the order emptyResult, then hasMore.
			if(result.equals("success")){
				hasMore=true;
				emptyResult=true;
			}
			loadMoreContainer.loadMoreFinish(emptyResult, hasMore);
			// msg.what is the page fetched: page 1 replaces the rows, a later page adds to them.
			if (msg.what == 1) {
				list.clear();
			}
			list.addAll((List<RoomListInfo>) msg.obj);
			if (result.equals("success")) {
				
				// Each successful page builds a new adapter over the same list rather than
				// notifying the old one.
				roomlist.setAdapter(adapter = new SearchRoomListAdapter());
				// setAdapter resets the scroll position, so the selection is applied again after a
				// page that load-more added; a new search starts at the top.
				if(msg.what>1 && list.size()>6){
					roomlist.setSelection(list.size()-6);
				}
				// Example: page 2 succeeding sets page to 3; a failed fetch leaves page unchanged,
				// so the next load-more requests the same page again.
				page = msg.what + 1;
			} else {
				// On failure the rows already appended are still shown through the existing
				// adapter, and the result text is shown as a toast.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				Toast.makeText(SearchActivity.this, result,Toast.LENGTH_SHORT).show();
			}
			// With no adapter yet, or an empty one, both the list and its pull frame are hidden.
			if(roomlist.getAdapter() == null || roomlist.getAdapter().getCount() == 0){
				roomlist.setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
			}else{
				roomlist.setVisibility(View.VISIBLE);
				layout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	class GoHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// The checks run in order, so a failed room fetch is reported before a failed user
			// lookup.
			if(isSuccess.equals("success")&&content.equals("success")){
					Bundle bundle=new Bundle();
					bundle.putSerializable("roomInfo", room);
					bundle.putSerializable("userInfo", info);
					bundle.putString("roomId", roomID);
					// The user id sent to the player is the one read into info by
					// GetRoomInfoThread.
					bundle.putString("userid", info.getUserID());
					Intent intent=new Intent();
					intent.putExtras(bundle);
					intent.setClass(SearchActivity.this, VlcVideoActivity.class);
					startActivity(intent);
			}else if(!isSuccess.equals("success")){
//				提示解析有问题
                 Toast.makeText(SearchActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
			}else if(!content.equals("success")){
				Toast.makeText(SearchActivity.this, content, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class GetRoomInfoThread extends Thread{
		@Override
		public void run() {
			super.run();
			HttpGET get=new HttpGET();
//			isSucess数据解析信息
			isSuccess=get.httpGETRoomInfo(Integer.parseInt(roomID), room);
			// The first provider row, if there is one, fills info, with the room id as classroom
			// id, and marks content as "success" without any network call; with no row, the user
			// is looked up by room id over the network.
			Uri uri=Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
			Cursor c=getContentResolver().query(uri, new String[]{"userID","guyType","guyName","guyPic","guyGender"}, null, null, null);
			if(c.moveToNext()){
				info.setUserID(c.getString( c.getColumnIndex("userID") ));
				info.setGuyGender(c.getString( c.getColumnIndex("guyGender")));
				info.setGuyPic(c.getString(c.getColumnIndex("guyPic")));
				info.setGuyType(c.getString( c.getColumnIndex("guyType") ));
				info.setGuyName(c.getString( c.getColumnIndex("guyName") ));
				info.setClassroomID(roomID);
				content="success";
			}else {
				HttpGet httpGet=new HttpGet();
				content=httpGet.httpGETUserId(roomID, info, SearchActivity.this);
			}
			// The cursor is closed on both branches, before the completion message is posted.
			c.close();
			goHandler.sendMessage(new Message());
		}
	}
	
	/**
	 * Caches a row's picture and name views in the convertView tag, so a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView live_img;
		TextView  live_name;
	}

	class SearchRoomListAdapter extends BaseAdapter {
		/**
		 * Shows the default room image while loading and on failure, caches images in memory and
		 * on disk, and decodes them as RGB_565.
		 */
		private DisplayImageOptions options=new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.room_img_default)
				.showImageOnFail(R.mipmap.room_img_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).
		build();
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, since rows carry no other stable key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row layout is inflated only when the list offers no recycled view.
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchActivity.this)
						.inflate(R.layout.room_list_layout, null);
				// 初始化布局元素
				holder = new ViewHolder();
				holder.live_img=(ImageView) convertView.findViewById(R.id.list_room_pic);
				holder.live_name=(TextView) convertView.findViewById(R.id.list_room_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.live_name.setText(list.get(position).getRoomname());
			// The load is bound to the row's picture, which shows the default image while loading
			// and on failure; a load the row was recycled from is dropped before its callback, which
			// writes into the holder captured for this call.
			ImageLoader.getInstance().displayImage(list.get(position).getRoompic(), holder.live_img, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					holder.live_img.setImageBitmap(loadedImage);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			return convertView;
		}

	}
}
