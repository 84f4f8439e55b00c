/*
 * Feeds an adapter view with the 60 face drawables emoji_1 to emoji_60, resolved by name through
 * reflection in the constructor as in CommentAdapter. Position p shows emoji_(p+1), so a face's
 * number is its position plus one, the numbering CommentAdapter.emojiIndex expects. getItem
 * returns that face's drawable resource id.
 */
package com.alteto.livestreamplayer.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alteto.livestreamplayer.R;

import java.lang.reflect.Field;

public class EmojiAdapter extends BaseAdapter {
	private int[] imageIds = new int[60];
	private Context context;
	
	public EmojiAdapter(Context context){
		this.context = context;
		for(int i = 0 ; i<60; i++){
			try{
				@SuppressWarnings("rawtypes")
				Class drawable = R.drawable.class;
				Field field = drawable.getDeclaredField("emoji_"+(i+1));
				int resourceId = Integer.parseInt(field.get(null).toString());
				imageIds[i] = resourceId;
			}catch(Exception e){
				continue;
			}
		}
	}
	@Override
	public int getCount() {
		// Fixed at 60 to match imageIds; a slot whose lookup failed still counts and holds 0.
		return 60;
	}

	@Override
	public Object getItem(int position) {
		return imageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.emoji_view, null);
			holder = new ViewHolder();
			holder.emoji_img = (ImageView)convertView.findViewById(R.id.emoji_image);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.emoji_img.setImageResource(imageIds[position]);
		return convertView;
	}
	static class ViewHolder{
		ImageView emoji_img;
	}

}
