/*
 * Lists the logged-in user's rooms in a pull-to-refresh, load-more list, and lets the user create
 * a room or fetch a room's push address. Every request runs on a new thread, which leaves its
 * answer in a field or message and posts to a Handler; the Handler updates the views on the main
 * thread. Paging shares the page field: a refresh sets it to 1, the loader reads it once into its
 * message, and the handler sets it one past the page it accepted. list and status run in parallel,
 * index for index, and the adapter reads both.
 */
package com.alteto.livestreamplayer.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alteto.livestreamplayer.DO.RoomListInfo;
import com.alteto.livestreamplayer.LiveStreamPlayerApplication;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.live.http.HttpGet;
import com.alteto.livestreamplayer.login.LoginActivity;
import com.alteto.livestreamplayer.main.adapter.LiveRoomListAdapter;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's own live rooms with their status, paged as the other room lists; a new room
 * is created here, and tapping a room shows its push address. With no user logged in, the login
 * screen opens instead.
 */
public class LiveRoomListActivity extends Activity {
    private ListView roomlist;
    private PtrFrameLayout layout;
    private LoadMoreListViewContainer loadMoreContainer;
    /**
     * One status string for each room, at the same index as the room in list; LiveRoomAdapter
     * reads both by position, so they are cleared and filled together.
     */
    private List<String> status = new ArrayList<String>();
    private List<RoomListInfo> list = new ArrayList<RoomListInfo>();
    private LiveRoomAdapter adapter;
    /**
     * Next page to load: a refresh sets it to 1, and each accepted successful answer sets it to
     * that answer's page plus one.
     */
    private int page = 1;
    private ImageView no_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader reads the user's ID, so without a user this screen hands over to login and
        // finishes before any view is set up.
        if (LiveStreamPlayerApplication.userInfo == null) {
            Toast.makeText(this, "尚未登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_room_list);
        initList();
        initView();
        // autoRefresh calls onRefreshBegin below, which starts the first load of page 1.
        layout.autoRefresh();
    }

    private void initView() {
        ((TextView) findViewById(R.id.room_list_bar_text)).setText("我的直播间");
        findViewById(R.id.room_list_top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        no_img = (ImageView) findViewById(R.id.list_null_back_img);
        ((TextView) findViewById(R.id.list_none_text)).setText("还没有直播间");
        View add = findViewById(R.id.room_list_add_text);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddRoomDialog();
            }
        });
    }

    /**
     * Asks for the four values addRoom sends; an empty one keeps the dialog open.
     */
    private void showAddRoomDialog() {
        final View form = LayoutInflater.from(this).inflate(R.layout.dialog_add_room, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("创建直播间").setView(form)
                .setPositiveButton("创建", null).setNegativeButton("取消", null).show();
        // The listener is set on the shown button, not through the builder, because a builder
        // listener dismisses the dialog on every tap; this way an empty field keeps it open.
        // getButton only returns the button after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // values is final so the worker thread can read it; the fields fill it in the
                // order of ids, and addRoom receives them in that order.
                final String[] values = new String[4];
                int[] ids = {R.id.add_room_title_edit, R.id.add_room_plan_edit, R.id.add_room_desc_edit, R.id.add_room_access_edit};
                for (int i = 0; i < ids.length; i++) {
                    EditText edit = (EditText) form.findViewById(ids[i]);
                    if (TextUtils.isEmpty(edit.getText())) {
                        // The field's own hint names it in the toast.
                        Toast.makeText(LiveRoomListActivity.this, edit.getHint() + "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    values[i] = edit.getText().toString();
                }
                dialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The answer travels in the field addResult, which handleMessage reads
                        // once the message arrives.
                        addResult = new HttpGet().addRoom(values[0], values[1], values[2], values[3]);
                        addHandler.sendMessage(new Message());
                    }
                }).start();
            }
        });
    }

    private String addResult;

    private Handler addHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the exact text "success" counts, and any other text is shown as it is. A
            // success refreshes from page 1, so the new room appears.
            if (addResult.equals("success")) {
                Toast.makeText(LiveRoomListActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                layout.autoRefresh();
            } else {
                Toast.makeText(LiveRoomListActivity.this, addResult, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private String streamURL;

    /**
     * Shows the room's push address, for the user to give to a streaming tool.
     */
    private Handler streamHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            new AlertDialog.Builder(LiveRoomListActivity.this).setTitle("推流地址").setMessage(streamURL)
                    .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("推流地址", streamURL));
                        }
                    }).setNegativeButton("关闭", null).show();
        }
    };

    private void initList() {
        roomlist = (ListView) findViewById(R.id.room_load_more_list_view);
        roomlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The room ID is read here on the main thread before the worker starts, because
                // list can be replaced while the request runs.
                final String roomID = list.get(position).getRoomid();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        streamURL = new HttpGet().getStreamURL(roomID, "", "");
                        streamHandler.sendMessage(new Message());
                    }
                }).start();
            }
        });
        layout = (PtrFrameLayout) findViewById(R.id.room_load_more_list_view_ptr_frame);
        // Keeps the refresh header shown for at least 1000 ms.
        layout.setLoadingMinTime(1000);
        layout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, roomlist, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Setting page to 1 before the load makes the loader ask for page 1 and marks any
                // later page still in flight as stale for handleMessage.
                page = 1;
                new Thread(runnable).start();
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.room_load_more_list_view_container);
        loadMoreContainer.useDefaultHeader();
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Load-more leaves page as it is, so it asks for the page after the last accepted
                // one.
                new Thread(runnable).start();
            }
        });
    }

    /**
     * Refresh and load-more share this runnable. Each run fills its own fresh lists, so two
     * overlapping runs do not mix their rows.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            List<RoomListInfo> rows = new ArrayList<RoomListInfo>();
            List<String> states = new ArrayList<String>();
            // The rows go to the main thread, where the adapter reads list and status, with their
            // page, read once, and their result.
            Message msg = handler.obtainMessage(page, new List<?>[]{rows, states});
            msg.getData().putString("isSuccess", httpGet.updateRoomList(rows, msg.what, LiveStreamPlayerApplication.userInfo.getUserID(), states));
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
            layout.refreshComplete();
            boolean success = result.equals("success");
            loadMoreContainer.loadMoreFinish(success, success);
            // Page 1 replaces the rows, a later page adds to them.
            if (msg.what == 1) {
                list.clear();
                status.clear();
            }
            // The rows are added whether or not the request succeeded.
            List<?>[] answer = (List<?>[]) msg.obj;
            list.addAll((List<RoomListInfo>) answer[0]);
            status.addAll((List<String>) answer[1]);
            if (success) {
                // Each success sets a new adapter, which returns the list to its top. setSelection
                // then moves to the last six rows: with 20 rows the list shows from row 14,
                // covering rows 14 to 19.
                roomlist.setAdapter(adapter = new LiveRoomAdapter());
                if (list.size() > 6) {
                    roomlist.setSelection(list.size() - 6);
                }
                // page follows the answer's own page, not the field: after page 2 succeeds, the
                // next load asks for page 3.
                page = msg.what + 1;
            } else {
                // On failure the current adapter is only notified, so the rows added above still
                // appear; before the first success there is no adapter to notify.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Toast.makeText(LiveRoomListActivity.this, result, Toast.LENGTH_SHORT).show();
            }
            // When there are no rows, the empty image takes the place of the whole refresh layout,
            // after a failure as well as after a success.
            if (list.size() == 0) {
                no_img.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
            } else {
                no_img.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The home grid's cell, with the room's status after its name.
     */
    class LiveRoomAdapter extends LiveRoomListAdapter {
        /**
         * The base adapter keeps a reference to the activity's list, so the clear and addAll in
         * handleMessage reach it.
         */
        LiveRoomAdapter() {
            super(list, LiveRoomListActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // roomstatus "1" is a room that is live now.
            ((TextView) view.findViewById(R.id.list_room_name)).append("1".equals(status.get(position)) ? " (直播中)" : " (未直播)");
            return view;
        }
    }
}
