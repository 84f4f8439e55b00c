/*
 * Shows the signed-in user's collected rooms in a pull-to-refresh list with paging, and opens a
 * room's player when a row is tapped. onCreate first checks the user-info content provider and
 * closes the screen when no usable login is found, and onResume then triggers a refresh. Each
 * refresh or load-more runs runnable on a new thread with the page number stamped in its message.
 * handler merges the rows on the main thread, advances page on success and switches the empty
 * view. A row tap fetches room and user info on GetRoomInfoThread, and GoHandler starts
 * VlcVideoActivity when both succeed.
 */
package com.alteto.livestreamplayer.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.alteto.livestreamplayer.login.LoginActivity;
import com.alteto.livestreamplayer.me.http.HttpGet;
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

public class CollectActivity extends Activity {
    private PtrFrameLayout layout;
    private ImageView back;
    private ListView roomlist;
    private ImageView no_img;
    private TextView no_text;
    private LoadMoreListViewContainer loadMoreContainer;
    private List<String> status = new ArrayList<>();
    private String userID = "";
    /**
     * Next page to request. Each refresh resets it to 1, and a successful load raises it to the
     * loaded page plus one.
     */
    private int page = 1;

    private void parseStart() {
        Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
        Cursor cursor = getContentResolver().query(uri, new String[]{"userID", "guyType"}, null, null, null);
        // Only the first row is read. A row with an empty userID or a guyType below 1 closes the
        // screen, and no row at all opens the login screen first.
        if (cursor.moveToNext()) {
            userID = cursor.getString(cursor.getColumnIndex("userID"));
            String guyType = cursor.getString(cursor.getColumnIndex("guyType"));
            if (userID == null || userID.equals("") || Integer.parseInt(guyType) < 1) {
                Toast.makeText(this, "尚未登录", Toast.LENGTH_SHORT).show();
                // finish does not return from onCreate, so the views below are still set up after
                // this call.
                finish();
            }
        } else {
            Toast.makeText(this, "尚未登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_room_list);
        initList();
        initView();
    }

    private void initView() {
        TextView textView = (TextView) findViewById(R.id.room_list_bar_text);
        textView.setText("我收藏的课堂");
        back = (ImageView) findViewById(R.id.room_list_top_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        no_img = (ImageView) findViewById(R.id.list_null_back_img);
        no_text = (TextView) findViewById(R.id.list_none_text);
        no_text.setText("没有访问过其他房间");
    }

    private void initList() {
        roomlist = (ListView) findViewById(R.id.room_load_more_list_view);

        roomlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                roomID = list.get(position).getRoomid();
                // The dialog is indeterminate and cannot be cancelled, so it stays until GoHandler
                // dismisses it.
                dialog = ProgressDialog.show(CollectActivity.this, "进入房间中", "正在加载中...", true, false);
                getRoomInfoThread = new GetRoomInfoThread();
                // The handler is created here on the main thread before the thread starts. The
                // thread's closing sendMessage therefore reaches a handler that already exists and
                // runs on the UI thread.
                goHandler = new GoHandler();
                getRoomInfoThread.start();
            }
        });

        layout = (PtrFrameLayout) findViewById(R.id.room_load_more_list_view_ptr_frame);
        // A refresh keeps its header showing for at least 1000 ms even when the reply comes back
        // sooner.
        layout.setLoadingMinTime(1000);
        layout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh starts over from page 1, whose rows then replace the list.
                page = 1;
                new Thread(runnable).start();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is offered only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, roomlist, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.room_load_more_list_view_container);
        loadMoreContainer.useDefaultHeader();

        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Load-more reuses the same runnable and sends the current page, which handler has
                // already advanced past the last page that loaded.
                new Thread(runnable).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after leaving the player, so the list
        // is reloaded from page 1 each time.
        layout.autoRefresh();
    }

    private List<RoomListInfo> list = new ArrayList<>();
    private CollectRoomListAdapter adapter;

    /**
     * Written by GetRoomInfoThread and read by GoHandler; each list request hands on its own result.
     */
    private String isSuccess = "error";
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            // The rows are fetched on this worker thread and handed to the main thread, where
            // the adapter reads list, with their page, read once, and their result.
            List<RoomListInfo> rows = new ArrayList<>();
            Message msg = handler.obtainMessage(page, rows);
            msg.getData().putString("isSuccess", httpGet.updateCollectRoomList(rows, "", msg.what, userID));
            handler.sendMessage(msg);
        }
    };

    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A later page that a refresh has overtaken is dropped; the refresh ends the loading
            // views.
            if (msg.what > 1 && msg.what != page) {
                return;
            }
            String result = msg.getData().getString("isSuccess");
            // With more than six rows the list scrolls so row size minus six is at the top, e.g.
            // row 4 of 10, keeping the newest rows in view.
            if (list.size() > 6) {
                roomlist.setSelection(list.size() - 6);
            }
            layout.refreshComplete();
            boolean success = false;
            boolean hasMore = false;
            // A reply other than "success" reports load-more as finished with no more pages.
            if (result.equals("success")) {
                success = true;
                hasMore = true;
            }
            loadMoreContainer.loadMoreFinish(success, hasMore);
            // Page 1 replaces the rows, a later page adds to them.
            if (msg.what == 1) {
                list.clear();
            }
            // Rows are appended whether or not the reply is "success".
            list.addAll((List<RoomListInfo>) msg.obj);
            if (result.equals("success")) {
                // A new adapter is set on every success; a failure notifies the old one.
                roomlist.setAdapter(adapter = new CollectRoomListAdapter());
                if (list.size() > 6) {
                    roomlist.setSelection(list.size() - 6);
                }
                // page advances only on success, so a failed load-more asks for the same page next
                // time.
                page = msg.what + 1;
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Toast.makeText(CollectActivity.this, result, Toast.LENGTH_SHORT).show();
            }
            // No adapter is set before the first success, so a first failed load also shows the
            // empty view, hiding the list and its pull frame.
            if (roomlist.getAdapter() == null || roomlist.getAdapter().getCount() == 0) {
                no_img.setVisibility(View.VISIBLE);
                roomlist.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            } else {
                no_img.setVisibility(View.GONE);
                roomlist.setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Holds one row's views in the row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView live_name;
        ImageView live_img;
    }

    class CollectRoomListAdapter extends BaseAdapter {

        /**
         * Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
         * per pixel instead of the four of ARGB_8888.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.room_img_default)
                .showImageOnFail(R.mipmap.room_img_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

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
            // The position doubles as the id, so an id names a place in the list, not a room.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated only when the list has none to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(CollectActivity.this).inflate(R.layout.room_list_layout, null);
                holder = new ViewHolder();
                holder.live_img = (ImageView) convertView.findViewById(R.id.list_room_pic);
                holder.live_name = (TextView) convertView.findViewById(R.id.list_room_name);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            holder.live_name.setText(list.get(position).getRoomname());
            // The load is bound to the row's picture, which shows the default image while loading
            // and on failure; a load the row was recycled from is dropped before its callback.
            ImageLoader.getInstance().displayImage(list.get(position).getRoompic(), holder.live_img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The bitmap is also set by hand on the holder's image view, the same view the
                    // load was bound to.
                    holder.live_img.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            return convertView;
        }
    }

    /**
     * Fields from here down hold the state of one room-open request, written by GetRoomInfoThread
     * and read by GoHandler. room and info are created once and reused by every tap.
     */
    private String roomID = "";
    private GetRoomInfoThread getRoomInfoThread;
    private ProgressDialog dialog;
    private GoHandler goHandler;
    private String content;
    private RoomInfo room = new RoomInfo();
    private UserInfo info = new UserInfo("", "", "", "", "", "");


    class GoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            // Room info is checked first, so when both requests fail only its message is shown.
            if (isSuccess.equals("success") && content.equals("success")) {
                Bundle bundle = new Bundle();
                // RoomInfo and UserInfo travel as Serializable extras beside the plain room and
                // user ids.
                bundle.putSerializable("roomInfo", room);
                bundle.putSerializable("userInfo", info);
                bundle.putString("roomId", roomID);
                bundle.putString("userid", userID);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(CollectActivity.this, VlcVideoActivity.class);
                startActivity(intent);
            } else if (!isSuccess.equals("success")) {
                Toast.makeText(CollectActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
            } else if (!content.equals("success")) {
                Toast.makeText(CollectActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        }
    }


    class GetRoomInfoThread extends Thread {

        @Override
        public void run() {
            super.run();

            HttpGET httpGET = new HttpGET();
            // roomID comes from the tapped row and must parse as an int, or parseInt throws
            // NumberFormatException on this thread.
            isSuccess = httpGET.httpGETRoomInfo(Integer.parseInt(roomID), room);

            Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
            Cursor cursor = CollectActivity.this.getContentResolver().query(uri, new String[]{"userID", "guyType", "guyName", "guyPic", "guyGender"},
                    null, null, null);
            // A stored login fills info from the first provider row and counts as success without
            // a request. Only when the provider has no row is the user fetched over the network.
            if (cursor.moveToNext()) {
                info.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
                info.setGuyGender(cursor.getString(cursor.getColumnIndex("guyGender")));
                info.setGuyPic(cursor.getString(cursor.getColumnIndex("guyPic")));
                info.setGuyType(cursor.getString(cursor.getColumnIndex("guyType")));
                info.setGuyName(cursor.getString(cursor.getColumnIndex("guyName")));
                info.setClassroomID(roomID);
                content = "success";
            } else {
                com.alteto.livestreamplayer.http.HttpGet httpGet = new com.alteto.livestreamplayer.http.HttpGet();
                content = httpGet.httpGETUserId(roomID, info, CollectActivity.this);
            }
            cursor.close();

            // Sent last, after both isSuccess and content are set, so GoHandler reads the results
            // of this request.
            goHandler.sendMessage(new Message());
        }
    }
}
