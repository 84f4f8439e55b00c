/*
 * Shows the signed-in user's recently visited rooms in a pull-to-refresh, load-more list, and
 * opens a tapped room in the video player. The user is read from the userinfo content provider on
 * creation, and every resume starts a refresh. Refresh and load-more both run one shared runnable
 * on a worker thread; it posts the requested page and its rows to a main-thread handler, which
 * merges them into the list the adapter reads. Tapping a row starts a worker that fills the room
 * and info fields, then posts to GoHandler, which dismisses the progress dialog and either starts
 * the player or shows the error text.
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

public class RecentActivity extends Activity {
    private ListView roomlist;
    private PtrFrameLayout layout;
    private LoadMoreListViewContainer loadMoreContainer;
    private List<String> status = new ArrayList<String>();
    private String userID = "";
    /**
     * Next page to request, where 1 means a refresh; a refresh sets it back to 1, and each
     * successful reply sets it to that reply's page plus one.
     */
    private int page = 1;
    /**
     * Result of the last room fetch: "success", or the error text that GoHandler shows as a toast.
     */
    private String isSuccess = "error";
    /**
     * Rows on screen; only the main-thread handler changes them, and the adapter reads them
     * directly.
     */
    private List<RoomListInfo> list = new ArrayList<RoomListInfo>();
    private RecentRoomListAdapter adapter;
    private ImageView back;
    private String roomID = "";
    private GoHandler goHandler;
    private GetRoomInfoThread getRoomInfoThread;
    private ProgressDialog dialog;
    /**
     * The same room and info objects are refilled on every tap and handed to the player as
     * serializable extras.
     */
    private RoomInfo room = new RoomInfo();
    private UserInfo info = new UserInfo("", "", "", "", "", "");
    /**
     * "success" when the user details came from the provider, otherwise the text returned by the
     * network user lookup.
     */
    private String content;
    private ImageView no_img;
    private TextView no_text;

    /**
     * Only the first provider row is read. The user counts as signed out when there is no row,
     * when userID is null or empty, or when guyType is below 1; only the no-row case also opens
     * LoginActivity. guyType must parse as an integer whenever userID is set. finish() only queues
     * the close, so onCreate goes on building the views afterwards.
     */
    private void parseStart() {
        Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
        Cursor cursor = getContentResolver().query(uri, new String[]{"userID", "guyType"}, null, null, null);
        if (cursor.moveToNext()) {
            userID = cursor.getString(cursor.getColumnIndex("userID"));
            String userType = cursor.getString(cursor.getColumnIndex("guyType"));
            if (userID == null || userID.equals("") || Integer.parseInt(userType) < 1) {
                Toast.makeText(this, "尚未登录", Toast.LENGTH_SHORT).show();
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
        // Runs before any loading, so userID is set before onResume's autoRefresh starts the first
        // page request.
        parseStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_room_list);
        initList();
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.room_list_bar_text)).setText("最近访问课堂");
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

    /**
     * 刷新列表
     */
    private void initList() {
        roomlist = (ListView) findViewById(R.id.room_load_more_list_view);
        roomlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                roomID = list.get(position).getRoomid();
                // The dialog cannot be cancelled and stays until GoHandler dismisses it, after the
                // fetch ends.
                dialog = ProgressDialog.show(RecentActivity.this, "进入房间中", "正在加载中...", true, false);
                getRoomInfoThread = new GetRoomInfoThread();
                // Created here on the main thread, so its messages run there. It is assigned
                // before start() because the thread posts to it when it finishes.
                goHandler = new GoHandler();
                getRoomInfoThread.start();
            }
        });
        layout = (PtrFrameLayout) findViewById(R.id.room_load_more_list_view_ptr_frame);
        // The refresh header stays at least 1000 ms, even when the load returns sooner.
        layout.setLoadingMinTime(1000);
        layout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling down starts a refresh only when the list itself cannot scroll further
                // up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, roomlist, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh restarts paging. The page-1 rows replace the list, so they do not
                // stack on old rows.
                page = 1;
                new Thread(runnable).start();
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.room_load_more_list_view_container);
        loadMoreContainer.useDefaultHeader();
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Uses the current page, which the handler moved on after the last success; for
                // example, once page 1 succeeds this requests page 2.
                new Thread(runnable).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen reloads from page 1 through onRefreshBegin.
        layout.autoRefresh();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            HttpGet httpGet = new HttpGet();
            List<RoomListInfo> rows = new ArrayList<>();
            // The message carries the page, read once, with its rows and result. This handler was
            // created with the activity, so it runs on the main thread, where list changes.
            Message msg = handler.obtainMessage(page, rows);
            // The call fills rows for the captured page and returns "success" or an error text.
            msg.getData().putString("isSuccess", httpGet.updateRecentRoomList(rows, msg.what, userID, ""));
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
            // With more than six rows the view jumps near the end; for example, 20 rows select row
            // 14.
            if (list.size() > 6) {
                roomlist.setSelection(list.size() - 6);
            }
            layout.refreshComplete();
            boolean hasMore, hasData;
            // Any result other than "success" tells the load-more footer there is neither data nor
            // a further page.
            if (result.equals("success")) {
                hasData = true;
                hasMore = true;
            } else {
                hasData = false;
                hasMore = false;
            }

            loadMoreContainer.loadMoreFinish(hasData, hasMore);
            // Page 1 replaces the rows, a later page adds to them.
            if (msg.what == 1) {
                list.clear();
            }
            // Rows are added whatever the result, including anything a failed call left in them.
            list.addAll((List<RoomListInfo>) msg.obj);
            if (result.equals("success")) {
                // Setting a new adapter resets the list position, so the selection is applied
                // again after it.
                roomlist.setAdapter(adapter = new RecentRoomListAdapter());
                if (list.size() > 6) {
                    roomlist.setSelection(list.size() - 6);
                }
                // Example: a page-2 reply makes the next load-more request page 3. A failed reply
                // leaves page unchanged, so the same page is asked for again.
                page = msg.what + 1;
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Toast.makeText(RecentActivity.this, result, Toast.LENGTH_SHORT).show();
            }
            // With no adapter yet (every load so far failed) or zero rows, the list and pull
            // layout are hidden and the empty image is shown.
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

    class RecentRoomListAdapter extends BaseAdapter {
        private DisplayImageOptions options;
        public RecentRoomListAdapter() {
            // The default picture shows while loading and on failure; images are cached in memory
            // and on disk, and RGB_565 uses 2 bytes per pixel instead of 4.
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.room_img_default).showImageOnFail(R.mipmap.room_img_default).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }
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
            // The row id is just the position, so it changes when rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Row views are inflated only when none is recycled; a recycled view brings its holder
            // back through its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(RecentActivity.this).inflate(R.layout.room_list_layout, null);
                holder = new ViewHolder();
                holder.live_img = (ImageView) convertView.findViewById(R.id.list_room_pic);
                holder.live_name = (TextView) convertView.findViewById(R.id.list_room_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.live_name.setText(list.get(position).getRoomname());
            // The load is bound to the row's picture, which shows the default image while loading
            // and on failure; a load the row was recycled from is dropped before its callback,
            // which sets the bitmap through the captured holder.
            ImageLoader.getInstance().displayImage(list.get(position).getRoompic(), holder.live_img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    holder.live_img.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView live_img;
        TextView live_name;
    }

    class GoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is dismissed on every outcome. When both lookups fail, only the room
            // error is shown.
            dialog.dismiss();
            if (isSuccess.equals("success") && content.equals("success")) {
                Bundle bundle = new Bundle();
                // The player receives the room, the user, the room id and the user id under these
                // keys.
                bundle.putSerializable("roomInfo", room);
                bundle.putSerializable("userInfo", info);
                bundle.putString("roomId", roomID);
                bundle.putString("userid", userID);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(RecentActivity.this, VlcVideoActivity.class);
                startActivity(intent);
            } else if (!isSuccess.equals("success")) {
                Toast.makeText(RecentActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
            } else if (!content.equals("success")) {
                Toast.makeText(RecentActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        }
    }

    class GetRoomInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            HttpGET get = new HttpGET();
            // isSuccess belongs to room entry; the list loads hand on results of their own.
            // roomID must parse as an integer.
            isSuccess = get.httpGETRoomInfo(Integer.parseInt(roomID), room);
            Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
            // Unlike parseStart, this read also takes the user's name, picture and gender.
            Cursor cursor = getContentResolver().query(uri, new String[]{"userID", "guyType", "guyName", "guyPic", "guyGender"}, null, null, null);
            if (cursor.moveToNext()) {
                info.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
                info.setGuyGender(cursor.getString(cursor.getColumnIndex("guyGender")));
                info.setGuyPic(cursor.getString(cursor.getColumnIndex("guyPic")));
                info.setGuyType(cursor.getString(cursor.getColumnIndex("guyType")));
                info.setGuyName(cursor.getString(cursor.getColumnIndex("guyName")));
                // The tapped room is recorded as the user's classroom.
                info.setClassroomID(roomID);
                content = "success";
            } else {
                com.alteto.livestreamplayer.http.HttpGet httpGet = new com.alteto.livestreamplayer.http.HttpGet();
                // With no provider row, the user details are fetched over the network for this
                // room into info, and the returned text becomes content.
                content = httpGet.httpGETUserId(roomID, info, RecentActivity.this);
            }
            cursor.close();
            // Posted last, after isSuccess, room, info and content are written, so GoHandler reads
            // complete results on the main thread; the message itself carries nothing.
            goHandler.sendMessage(new Message());
        }
    }
}
