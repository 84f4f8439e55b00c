package com.alteto.livestreamplayer.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
 * The logged-in user's own live rooms with their status, paged as the other room lists. With no
 * user logged in, the login screen opens instead.
 */
public class LiveRoomListActivity extends Activity {
    private ListView roomlist;
    private PtrFrameLayout layout;
    private LoadMoreListViewContainer loadMoreContainer;
    private List<String> status = new ArrayList<String>();
    private List<RoomListInfo> list = new ArrayList<RoomListInfo>();
    private int page = 1;
    private String isSuccess = "error";
    private ImageView no_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    }

    private void initList() {
        roomlist = (ListView) findViewById(R.id.room_load_more_list_view);
        layout = (PtrFrameLayout) findViewById(R.id.room_load_more_list_view_ptr_frame);
        layout.setLoadingMinTime(1000);
        layout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, roomlist, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                page = 1;
                list.clear();
                status.clear();
                new Thread(runnable).start();
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.room_load_more_list_view_container);
        loadMoreContainer.useDefaultHeader();
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                new Thread(runnable).start();
            }
        });
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HttpGet httpGet = new HttpGet();
            isSuccess = httpGet.updateRoomList(list, page, LiveStreamPlayerApplication.userInfo.getUserID(), status);
            handler.sendMessage(new Message());
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            layout.refreshComplete();
            boolean success = isSuccess.equals("success");
            loadMoreContainer.loadMoreFinish(success, success);
            if (success) {
                roomlist.setAdapter(new LiveRoomAdapter());
                if (list.size() > 6) {
                    roomlist.setSelection(list.size() - 6);
                }
                page++;
            } else {
                Toast.makeText(LiveRoomListActivity.this, isSuccess, Toast.LENGTH_SHORT).show();
            }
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
