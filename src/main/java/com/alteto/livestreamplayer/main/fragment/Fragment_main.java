/*
 * Shows the main screen: a grid of live rooms with pull-to-refresh and load-more, a header with a
 * three-page ad pager that turns by itself, a search box, and a plus-button menu. Network calls
 * run on plain threads and report back through Handlers on the main thread. List pages go to
 * loadmoreHandler, keyed by page number. Ads go to adshandler, which builds the pager. Opening a
 * room, from the grid or from an ad, runs GetRoomInfoThread, and its result goes to GoHandler,
 * which opens the player. Those steps share roomID, room, info, isSucess and content, and a second
 * entry started before the first finishes writes over the same fields.
 */
package com.alteto.livestreamplayer.main.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.alteto.livestreamplayer.live.LiveRoomListActivity;
import com.alteto.livestreamplayer.main.MipcaActivityCapture;
import com.alteto.livestreamplayer.main.SearchActivity;
import com.alteto.livestreamplayer.main.adapter.AdPageAdapter;
import com.alteto.livestreamplayer.main.adapter.LiveRoomListAdapter;
import com.alteto.livestreamplayer.player.VlcVideoActivity;
import com.alteto.livestreamplayer.player.http.HttpGET;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreGridViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Fragment_main extends Fragment {

    private PtrFrameLayout layout;
    private LoadMoreGridViewContainer loadMoreContainer;
    private GridViewWithHeaderAndFooter live_list;
    private View headView;
    private EditText search_edit;
    private LinearLayout pagerLayout;
    private TextView adstext;
    /**
     * Room entry's result: GetRoomInfoThread writes it and GoHandler reads it. The ad load and the
     * list pages keep their results to themselves.
     */
    private String content;
    private ViewPager adViewPager;
    private List<View> pageViews;
    private List<RoomListInfo> adslist = new ArrayList<>();
    /**
     * Indicator dots, one per ad page, found in the header layout; the dot at the shown index gets
     * the focused image.
     */
    private ImageView[] imageViews;
    private AdPageAdapter adapter;
    /**
     * Index of the ad page to show, shared by the rotation thread, atomicOption and
     * AdPageChangeListener, which resets it when the user swipes.
     */
    private AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * The ad rotation of the current view runs while this holds; the view's destruction ends it.
     */
    private boolean isContinue = true;
    private ProgressDialog dialog;
    private GetRoomInfoThread getRoomInfoThread;
    private GoHandler goHandler;
    private String roomID = "";
    /**
     * Room-info result from GetRoomInfoThread; GoHandler opens the player only when this and
     * content are both "success", and otherwise shows whichever one failed as a toast.
     */
    private String isSucess = "error";
    private RoomInfo room = new RoomInfo();
    /**
     * Filled from the user-info provider or over HTTP by GetRoomInfoThread, then handed to the
     * player with the room.
     */
    private UserInfo info = new UserInfo("","","","","","");
    private ImageView topbar_plus;
    private List<RoomListInfo> list = new ArrayList<RoomListInfo>();
    /**
     * Category and keywords go with every list request; keywords is set only briefly by a search
     * and reset to empty, so list pages are fetched without keywords.
     */
    private int category = 0;
    private String keywords = "";
    /**
     * Page number of the next list request; refresh sets it to 1, load-more adds one before
     * fetching, and loadmoreHandler compares incoming pages with it.
     */
    private int page = 1;
    private static final int SCANNING_REQUEST_CODE = 1;

    /**
     * Room pictures show the default room image while loading and after a failure, are cached in
     * memory and on disk, and are decoded as RGB_565, which uses two bytes per pixel instead of
     * four.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.room_img_default)
            .showImageOnFail(R.mipmap.room_img_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Builds the ad pager only when exactly three ads came, because initPageAdapter and
     * initCirclePoint read indices 0 to 2; with any other count the header shows no pager.
     */
    private Handler adshandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(adslist.size() == 3){
                initViewPager(headView);
            }
        }
    };

    /**
     * Carries the rotation thread's page index to the main thread, where the ViewPager can be
     * changed; setCurrentItem then fires AdPageChangeListener.onPageSelected.
     */
    private final Handler viewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            adViewPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };


    /**
     * Runs after each refresh or load-more thread finishes, ending both the pull-to-refresh and
     * load-more indicators. msg.what is the page fetched, msg.obj its rooms, and the data's
     * "content" its result; the rooms change here, on the main thread, where the grid reads them.
     */
    private Handler loadmoreHandler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // A later page that a refresh has overtaken is dropped; the refresh ends the loading
            // views.
            if(msg.what > 1 && msg.what != page){
                return;
            }
            String result = msg.getData().getString("content");
            boolean hasData = false,hasMore = false;
            layout.refreshComplete();
            if(result.equals("success")){
                hasData = hasMore = true;
            }
            loadMoreContainer.loadMoreFinish(hasData, hasMore);
            // Page 1 replaces the rooms, a later page adds to them.
            if(msg.what == 1){
                list.clear();
            }
            list.addAll((List<RoomListInfo>) msg.obj);
            live_list.setAdapter(new LiveRoomListAdapter(list, getActivity()));
            // setAdapter resets the scroll position, so the selection is set after it, for a page
            // that load-more added; a refresh starts at the top.
            // With more than six rooms, the selection moves to the sixth item from the end. For
            // example, 20 rooms gives selection 14.
            if(msg.what > 1 && list.size() > 6){
                live_list.setSelection(list.size() - 6);
            }
            live_list.clearFocus();

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The header is inflated with no parent because the grid adds it as a header view, not the
        // fragment layout.
        headView= LayoutInflater.from(getActivity()).inflate(
                R.layout.gridview_head, null);
           // initList must run before initView, since initView calls layout.autoRefresh() on the
           // frame that initList looks up; that call starts the first page-1 load.
           initList(view);
           initView(view);
           initAds();

        live_list.setSelection(0);
        return view;
    }

    /**
     * Fetches the ads off the main thread. adshandler then builds the pager on the main thread
     * once adslist is filled; it goes by the ads that came, so the result string is not kept.
     */
    private void initAds(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpGet get = new HttpGet();
                get.mainAds(adslist);
                adshandler.sendMessage(new Message());
            }
        };
        new Thread(runnable).start();
    }

    private void initList(View view){
        live_list = (GridViewWithHeaderAndFooter) view.findViewById(R.id.main_load_more_grid_view);
        live_list.addHeaderView(headView);
        live_list.clearFocus();
        live_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no rooms loaded, a tap does nothing. The grid counts the header's two cells
                // first, so position 2 maps to room 0.
                if(list.size() > 0){
                    roomID = list.get(position - 2).getRoomid();
                    dialog = ProgressDialog.show(getActivity(), "进入房间中",
                            "正在加载中...", true, false);
                    getRoomInfoThread = new GetRoomInfoThread();
                    // goHandler is created here on the main thread, so its messages are handled
                    // there, and before start(), so the thread finds it set when it finishes.
                    goHandler = new GoHandler();
                    getRoomInfoThread.start();
                }
            }
        });
        layout = (PtrFrameLayout) view.findViewById(R.id.main_load_more_grid_view_ptr_frame);
        // Keeps the refresh header visible for at least one second, even when the page comes back
        // sooner.
        layout.setLoadingMinTime(1000);
        layout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, live_list, header);

            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting to the first page makes a refresh replace the rooms, once they come,
                // rather than append to them.
                page = 1;
                Thread onRefreshThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpGet httpGet = new HttpGet();
                        // The rooms, their page, read once, and their result go to the handler.
                        List<RoomListInfo> rows = new ArrayList<RoomListInfo>();
                        Message msg = loadmoreHandler.obtainMessage(page, rows);
                        msg.getData().putString("content", httpGet.httpGETRoomListInfo(rows,category,msg.what,keywords));

                        loadmoreHandler.sendMessage(msg);
                    }
                });
                onRefreshThread.start();
            }
        });
        loadMoreContainer = (LoadMoreGridViewContainer) view.findViewById(R.id.main_load_more_grid_view_container);
        loadMoreContainer.setAutoLoadMore(true);
        loadMoreContainer.useDefaultHeader();
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // The page is raised here on the main thread before the worker starts; if a
                // refresh resets page to 1 first, the worker requests page 1 and loadmoreHandler
                // takes it as a refresh.
                page++;
                Thread onloadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpGet httpGet = new HttpGet();
                        List<RoomListInfo> rows = new ArrayList<RoomListInfo>();
                        // The page is read once into msg.what, so the request and the handler's
                        // staleness check both use the same number.
                        Message msg = loadmoreHandler.obtainMessage(page, rows);
                        msg.getData().putString("content", httpGet.httpGETRoomListInfo(rows,category,msg.what,keywords));

                        loadmoreHandler.sendMessage(msg);
                    }
                });
                onloadThread.start();
                }
        });
    }

    private void initView(View view){
        search_edit = (EditText) view.findViewById(R.id.search_edit);
        search_edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on Enter's key-down only, so a single press doesn't fire twice on key-up.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    search_edit.clearFocus();
                    // A non-empty query opens SearchActivity with it as the "keywords" extra;
                    // either way the box and keywords are cleared, so later list pages still use
                    // empty keywords.
                    if(!search_edit.getText().toString().equals("")){
                        Toast.makeText(getActivity().getApplicationContext(),search_edit.getText().toString(),Toast.LENGTH_SHORT).show();
                        keywords = search_edit.getText().toString();
                        Intent intent = new Intent();
                        intent.putExtra("keywords",keywords);
                        intent.setClass(getActivity(),SearchActivity.class);
                        startActivity(intent);
                        keywords = "";
                        search_edit.setText("");
                    }
                    else{
                        keywords = "";
                        search_edit.setText("");
                    }
                }
                // Returning false leaves the key event to the EditText's own handling.
                return false;
            }
        });

        topbar_plus = (ImageView) view.findViewById(R.id.main_bar_plus);
        topbar_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
        layout.autoRefresh();
    }


    /**
     * Adds a new ViewPager to the header, sizes it to the screen, shows the first ad's name,
     * builds the three pages and dots, and starts the rotation thread.
     */
    private void initViewPager(View view){
        pagerLayout = (LinearLayout) view.findViewById(R.id.view_pager_content);
        adViewPager = new ViewPager(getActivity().getApplicationContext());
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Full screen width by two fifths of the height; for example, 1080 by 1920 gives a 1080 by
        // 768 pager.
        adViewPager.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels, (dm.heightPixels * 2) / 5));
        pagerLayout.addView(adViewPager);
        adstext = (TextView) view.findViewById(R.id.adv_text);
        adstext.setText(adslist.get(0).getRoomname());
        initPageAdapter();
        // Must follow initPageAdapter, because the dot array is sized from pageViews.
        initCirclePoint(view);
        adViewPager.setAdapter(adapter);
        adViewPager.setOnPageChangeListener(new AdPageChangeListener());
        // rotates the ad pages every few seconds, until this view is destroyed or rebuilt with a
        // pager of its own
        isContinue = true;
        final ViewPager pager = adViewPager;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass posts the current index and then sleeps in atomicOption. The first
                // page is posted at once, and each later index follows about three seconds after
                // the one before.
                while (isContinue && pager == adViewPager) {
                    viewHandler.sendEmptyMessage(atomicInteger.get());
                    atomicOption();
                }
            }
        }).start();
    }

    /**
     * Waits 3000 ms so each page shows for about three seconds, then advances the shared ad index
     * from the page shown, wrapping back to the first page. With three pages the index runs 0, 1,
     * 2, then 3 - 3 = 0.
     */
    private void atomicOption() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        atomicInteger.incrementAndGet();
        if (atomicInteger.get() > imageViews.length - 1) {
            atomicInteger.getAndAdd(-3);
        }
    }

    /**
     * Builds one ImageView per ad. Each picture loads asynchronously and is set only when loading
     * completes; if it fails or is cancelled, that page stays without an image. Tapping a page
     * starts the same room entry as a grid tap, for that ad's room.
     */
    private void initPageAdapter(){
        pageViews = new ArrayList<>();
        final ImageView img1 = new ImageView(getActivity().getApplicationContext());

        ImageLoader.getInstance().loadImage(adslist.get(0).getRoompic(), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bit) {
                img1.setImageBitmap(bit);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ad's room replaces roomID before the thread starts, because
                // GetRoomInfoThread reads the field instead of taking an argument.
                roomID = adslist.get(0).getRoomid();
                dialog = ProgressDialog.show(getActivity(), "进入房间中",
                        "正在加载中...", true, false);
                getRoomInfoThread = new GetRoomInfoThread();
                goHandler = new GoHandler();
                getRoomInfoThread.start();

            }
        });
        pageViews.add(img1);

        final ImageView img2 = new ImageView(getActivity().getApplicationContext());
        ImageLoader.getInstance().loadImage(adslist.get(1).getRoompic(), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bit) {
                img2.setImageBitmap(bit);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomID = adslist.get(1).getRoomid();
                dialog = ProgressDialog.show(getActivity(), "进入房间中",
                        "正在加载中...", true, false);
                getRoomInfoThread = new GetRoomInfoThread();
                goHandler = new GoHandler();
                getRoomInfoThread.start();

            }
        });
        pageViews.add(img2);

        final ImageView img3 = new ImageView(getActivity().getApplicationContext());
        ImageLoader.getInstance().loadImage(adslist.get(2).getRoompic(), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bit) {
                img3.setImageBitmap(bit);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomID = adslist.get(2).getRoomid();
                dialog = ProgressDialog.show(getActivity(), "进入房间中",
                        "正在加载中...", true, false);
                getRoomInfoThread = new GetRoomInfoThread();
                goHandler = new GoHandler();
                getRoomInfoThread.start();
            }
        });
        pageViews.add(img3);
        adapter = new AdPageAdapter(pageViews);
    }


    /**
     * Takes the three dot views from the header layout by fixed ids and marks the first as focused
     * to match the first page shown.
     */
    private void initCirclePoint(View view){
        imageViews = new ImageView[pageViews.size()];
        for(int i=0;i<3;i++){
            if(i == 0){
                imageViews[i] = (ImageView) view.findViewById(R.id.adv_point1);
            }
            else if(i == 1){
                imageViews[i] = (ImageView) view.findViewById(R.id.adv_point2);
            }
            else if(i == 2){
                imageViews[i] = (ImageView) view.findViewById(R.id.adv_point3);
            }
            if(i == 0){
                imageViews[i].setImageResource(R.mipmap.point_focused);
            }
            else {
                imageViews[i].setImageResource(R.mipmap.point_unfocused);
            }
        }
    }


    private final class AdPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Runs for automatic turns and user swipes alike. It copies the position into
         * atomicInteger so rotation continues from the page on screen, then updates the dots and
         * the ad's name.
         */
        @Override
        public void onPageSelected(int position) {
            atomicInteger.getAndSet(position);
            imageViews[position].setImageResource(R.mipmap.point_focused);
            adstext.setText(adslist.get(position).getRoomname());
            for(int i=0;i<imageViews.length;i++){
                if(position != i)
                    imageViews[i].setImageResource(R.mipmap.point_unfocused);
            }
        }
    }

    /**
     * Shows the PopAdapter menu as a dropdown below the tapped view. An item opens the scanner,
     * search or the live room list, and the scanner returns its result under
     * SCANNING_REQUEST_CODE.
     */
    private void showPopupWindow(View v) {
        View contentView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.fragment_main_popupwindow, null);
        ListView list = (ListView)contentView.findViewById(R.id.pop_list);
        list.setAdapter(new PopAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match PopAdapter rows: 0 opens the scanner for a result under
                // SCANNING_REQUEST_CODE, 1 opens search, 2 opens the live room list.
                switch (position){
                    case 0:
                        Intent scanIntent = new Intent();
                        scanIntent.setClass(getActivity(), MipcaActivityCapture.class);
                        scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(scanIntent, SCANNING_REQUEST_CODE);
                        break;
                    case 1:
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SearchActivity.class);
                        getActivity().startActivity(intent);
                        break;
                    case 2:
                        Intent intent1 = new Intent();
                        intent1.setClass(getActivity(), LiveRoomListActivity.class);
                        getActivity().startActivity(intent1);
                        break;
                }
            }
        });
        // The last argument makes the popup focusable, so it takes key and touch input while
        // shown.
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets every touch reach the popup's own handling.
                return false;
            }
        });

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round));

        popupWindow.showAsDropDown(v);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stopping the flag ends the rotation loop after its current sleep, so no more page changes
     * are posted to a pager that is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isContinue = false;
    }


    /**
     * Three menu rows in the order the popup's click switch expects; row 0 keeps the icon and text
     * of pop_list_layout, while rows 1 and 2 get their own.
     */
    class PopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, ignoring convertView; with three rows the cost
            // is small.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_list_layout, null);
            ImageView imgView = (ImageView)view.findViewById(R.id.pop_img);
            TextView textView = (TextView)view.findViewById(R.id.pop_text);

            switch (position){
                case 1:
                    imgView.setImageResource(R.mipmap.search);
                    textView.setText("搜索课程");
                    break;
                case 2:
                    imgView.setImageResource(R.mipmap.live_class);
                    textView.setText("我要直播");
                    break;
                default:break;
            }
            return view;
        }
    }



    /**
     * Handles the end of a room entry on the main thread. The dialog is dismissed first in every
     * case, then the player opens or one failure message appears.
     */
    class GoHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            // Room-info failure is checked before content, so when both fail only the room-info
            // message is shown.
            if(isSucess.equals("success") && content.equals("success")){
                Bundle bundle = new Bundle();
                bundle.putSerializable("roomInfo",room);
                bundle.putSerializable("userInfo",info);
                bundle.putString("roomId", roomID);
                bundle.putString("userid",info.getUserID());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(getActivity(), VlcVideoActivity.class);
                getActivity().startActivity(intent);
            }
            else if(!isSucess.equals("success")){
                Toast.makeText(getActivity(),isSucess,Toast.LENGTH_SHORT).show();
            }else if(!content.equals("success")){
                Toast.makeText(getActivity(),content,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the room, then the user, from the first row of the user-info provider or, if there is
     * none, over HTTP for this room. Only when the user step returns "success" does it record the
     * room in the recent-room list, and that call's result replaces content. It then signals
     * GoHandler.
     */
    class GetRoomInfoThread extends Thread{
        @Override
        public void run() {
            super.run();
            HttpGET httpGET = new HttpGET();
            // roomID must parse as an int; the room's data is written into the shared room object,
            // and the returned string becomes isSucess.
            isSucess = httpGET.httpGETRoomInfo(Integer.parseInt(roomID),room);
            Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{"userID", "guyType", "guyName", "guyPic", "guyGender"}, null, null, null);
            // Only the first provider row is read; its user is tied to this room through
            // setClassroomID.
            if(cursor.moveToNext()){
                info.setUserID(cursor.getString(cursor.getColumnIndex("userID")));
                info.setGuyGender(cursor.getString(cursor.getColumnIndex("guyGender")));
                info.setGuyPic(cursor.getString(cursor.getColumnIndex("guyPic")));
                info.setGuyType(cursor.getString(cursor.getColumnIndex("guyType")));
                info.setGuyName(cursor.getString(cursor.getColumnIndex("guyName")));
                info.setClassroomID(roomID);
                content = "success";
            }
            else {
                HttpGet get = new HttpGet();
                content = get.httpGETUserId(roomID, info, getActivity());
            }
            // The cursor is closed on both branches, after any fallback HTTP call.
            cursor.close();

            if(content.equals("success")){
                com.alteto.livestreamplayer.me.http.HttpGet get = new com.alteto.livestreamplayer.me.http.HttpGet();
                content = get.updateRecentRoomList(null, 1, info.getUserID(), roomID);
            }

            // The message carries no data; GoHandler reads the fields this thread set before
            // sending it.
            goHandler.sendMessage(new Message());
        }
    }
}
