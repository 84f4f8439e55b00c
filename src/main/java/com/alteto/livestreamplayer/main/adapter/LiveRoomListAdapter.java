/*
 * Binds a list of rooms to grid cells, each showing the room's name and loading its picture
 * through the shared ImageLoader. The list is held by reference, so when a caller changes it and
 * notifies, the cells show the change; LiveRoomListActivity subclasses this adapter to add a
 * status.
 */
package com.alteto.livestreamplayer.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alteto.livestreamplayer.DO.RoomListInfo;
import com.alteto.livestreamplayer.R;

import java.util.List;

/**
 * One home grid cell a room: its picture (the default room picture while loading and on failure)
 * and its name.
 */
public class LiveRoomListAdapter extends BaseAdapter {
	private List<RoomListInfo> list;
	private Context context;
	/**
	 * RGB_565 uses half the memory per pixel of ARGB_8888, and pictures are cached both in memory
	 * and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.room_img_default)
			.showImageOnFail(R.mipmap.room_img_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public LiveRoomListAdapter(List<RoomListInfo> list, Context context) {
		this.list = list;
		this.context = context;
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
		// The position serves as the ID, so an ID belongs to a place in the list, not to a room.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled cell carries its ViewHolder in its tag, so the findViewById lookups run once
		// per inflated cell.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.room_list_layout, null);
			holder = new ViewHolder();
			holder.live_img = (ImageView) convertView.findViewById(R.id.list_room_pic);
			holder.live_name = (TextView) convertView.findViewById(R.id.list_room_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.live_name.setText(list.get(position).getRoomname());
		// The default room picture stays in place until the picture loads, and remains if loading
		// fails.
		ImageLoader.getInstance().displayImage(list.get(position).getRoompic(), holder.live_img, options);
		return convertView;
	}

	static class ViewHolder {
		ImageView live_img;
		TextView live_name;
	}
}
