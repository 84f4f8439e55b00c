/*
 * Shows the me tab and sends row taps to other screens. onCreateView only finds the views and
 * registers this fragment as their click listener. onResume fills in the name and picture from
 * LiveStreamPlayerApplication.userInfo, with a login prompt and the default icon when no user is
 * stored. onClick picks the target activity by the tapped view's ID.
 */
package com.alteto.livestreamplayer.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.LiveStreamPlayerApplication;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.login.LoginActivity;
import com.alteto.livestreamplayer.me.ChangePassActivity;
import com.alteto.livestreamplayer.me.CollectActivity;
import com.alteto.livestreamplayer.me.RecentActivity;

/**
 * The me tab: the stored user's name and picture, or a login prompt, and one row a screen.
 */
public class Fragment_me extends Fragment implements View.OnClickListener {
    private TextView user_name;
    private ImageView user_img;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.user_icon)
            .showImageOnFail(R.drawable.user_icon)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        user_name = (TextView) view.findViewById(R.id.me_user_name);
        user_img = (ImageView) view.findViewById(R.id.me_user_img);
        view.findViewById(R.id.me_recent).setOnClickListener(this);
        view.findViewById(R.id.me_collect).setOnClickListener(this);
        view.findViewById(R.id.me_change_pass).setOnClickListener(this);
        view.findViewById(R.id.me_login).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every return, so a login made meanwhile shows at once.
        UserInfo userInfo = LiveStreamPlayerApplication.userInfo;
        if (userInfo == null) {
            user_name.setText("点击登录");
            // The icon is set back explicitly, so a picture shown earlier does not stay once no
            // user is stored.
            user_img.setImageResource(R.drawable.user_icon);
        } else {
            user_name.setText(userInfo.getGuyName());
            ImageLoader.getInstance().displayImage(userInfo.getGuyPic(), user_img, options);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.me_recent:
                intent.setClass(getActivity(), RecentActivity.class);
                break;
            case R.id.me_collect:
                intent.setClass(getActivity(), CollectActivity.class);
                break;
            case R.id.me_change_pass:
                intent.setClass(getActivity(), ChangePassActivity.class);
                break;
            // Only four views register this listener, so default is reached only by the login row,
            // and it opens login even when a user is stored.
            default:
                intent.setClass(getActivity(), LoginActivity.class);
                break;
        }
        startActivity(intent);
    }
}
