/*
 * Fills chat rows for a list of user comments: each row shows the sender's avatar, name and
 * bracketed time, then a message body chosen by the markup in the message text. Text with a font
 * tag is shown in one colour. Text with an img tag is either plain text with inline face images or
 * an uploaded picture thumbnail, and anything else is shown as plain text. The face drawables are
 * resolved once in the constructor and looked up through emojiIndex while rows are built. Tapping
 * a picture row opens a centred popup that loads the full image and sizes itself to the screen.
 */
package com.alteto.livestreamplayer.player.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alteto.livestreamplayer.DO.UserComment;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.player.view.CircularImage;
import com.alteto.livestreamplayer.util.JsoupHtml;

import java.lang.reflect.Field;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied, so the count and rows follow whatever the caller puts in this
	 * list.
	 */
	private List<UserComment> list;
	private DisplayImageOptions options;
	private ImageSize mImageSize;
	private JsoupHtml jsoupHtml;
	/**
	 * Slot i holds the resource id of emoji_(i+1); a slot whose drawable field cannot be read
	 * stays 0.
	 */
	private int[] imageIds = new int[60];

	public CommentAdapter(Context context, List<UserComment> list) {
		super();
		this.context = context;
		this.list = list;

		jsoupHtml = new JsoupHtml();

		// Avatars and thumbnails are loaded toward 100 by 100 pixels, cached in memory and on
		// disk, and decoded as RGB_565.
		mImageSize = new ImageSize(100, 100);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Looks up emoji_1 to emoji_60 on R.drawable by field name; any failure skips just that
		// slot and the loop goes on.
		for (int i = 0; i < 60; i++) {
			try {
				@SuppressWarnings("rawtypes")
				Class drawable = R.drawable.class;
				Field field = drawable.getDeclaredField("emoji_" + (i + 1));
				int resourceId = Integer.parseInt(field.get(null).toString());
				imageIds[i] = resourceId;
			} catch (Exception e) {
				continue;
			}
		}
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and its child views found once, then kept in the tag; a recycled
		// row reuses them.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_comment_layout, null);
			holder = new ViewHolder();
			holder.img_small = (ImageView) convertView
					.findViewById(R.id.img_small);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_info);
			holder.user_img = (CircularImage) convertView
					.findViewById(R.id.user_img);
			holder.submit_time = (TextView) convertView
					.findViewById(R.id.submit_time);
			holder.comment = (TextView) convertView
					.findViewById(R.id.user_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may come from a picture message, so its popup click listener is
			// cleared before the row is rebound.
			convertView.setOnClickListener(null);
		}
		// Placeholder first, so a recycled row does not show the previous user's avatar while the
		// new one loads. The load is bound to the view, so one the row was recycled from is dropped
		// before its callback.
		holder.user_img.setImageResource(R.drawable.user_icon);
		ImageLoader.getInstance().displayImage(list.get(position).getFrompic(),
				new ImageViewAware(holder.user_img), options, mImageSize, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						holder.user_img.setImageBitmap(loadedImage);
					}
				}, null);
		// Reset to the text layout first, because the picture branch hides the comment and shows
		// the thumbnail on this same reused view.
		holder.comment.setVisibility(View.VISIBLE);
		holder.img_small.setVisibility(View.GONE);
		holder.user_name.setText(list.get(position).getFromname());
		holder.submit_time.setText("["
				+ list.get(position).getFromdate() + "]");
		holder.user_name.setTextColor(Color.LTGRAY);
		holder.submit_time.setTextColor(Color.LTGRAY);
		if (list.get(position).getMsifo().contains("<font")) { // 带颜色的消息
			String[] text = jsoupHtml.parseComments(list.get(position).getMsifo());
			// A null parse result returns the row with avatar, name and time set but the comment
			// text not rewritten.
			if (text == null)
				return convertView;
			// The text shows in red for "red" and in black for any other colour.
			holder.comment.setText(text[1]);
			holder.comment.setTextColor(Color.BLACK);
			if (text[0].equals("red")) {
				holder.comment.setTextColor(Color.RED);
			}

		} else if (list.get(position).getMsifo().contains("<img")) {
			// The kind is in slot 0: for emoji, slot 1 is the text with [img] placeholders and
			// slot 2 the face ids; for uploadIMG, slot 1 is the picture address.
			Object[] objects = jsoupHtml.parseIMG(list.get(position).getMsifo());
			if (objects == null)
				return convertView;
			String method = (String) objects[0];
			if (method.equals("emoji")) { // 表情消息
				String msg = (String) objects[1];
				holder.comment.setText(msg);
				String[] emojiID = (String[]) objects[2];
				holder.comment.setText("");
				// Rebuilds the text piece by piece: text before the first placeholder, then for
				// each id a face span and the text up to the next placeholder. For
				// "hi[img]yo[img]" with ids "3" and "7": "hi" is appended, emoji_3 replaces the
				// first [img], "yo" is appended, emoji_7 replaces the second, and msg ends empty.
				int j = 0;
				for (String id : emojiID) {
					if(j == 0){
						int index = msg.indexOf("[img]");
						if (index > 0) {
							holder.comment.append(msg.substring(0, index));
							msg = msg.substring(index);
						}
					}
					int i = emojiIndex(id);
					// Each id fills one 5-character "[img]" placeholder, and the span covers all
					// of it. An id outside 1..60 leaves the literal "[img]" text.
					SpannableString spanString = new SpannableString("[img]");
					if (i >= 0) {
						Bitmap b = BitmapFactory.decodeResource(
								context.getResources(), imageIds[i]);
						ImageSpan imgSpan = new ImageSpan(context, b);
						spanString.setSpan(imgSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.comment.append(spanString);
					// Drops the placeholder just replaced; this needs msg to start with [img], so
					// the text must hold at least one placeholder per id.
					msg = msg.substring(5);
					int index = msg.indexOf("[img]");
					// An index of 0 means the next placeholder is already at the front, so no
					// plain text is appended between two faces.
					if (index > 0) {
							holder.comment.append(msg.substring(0, index));
							msg = msg.substring(index);
						}
					j++;
				}
				// The text after the last face.
				holder.comment.append(msg);
				holder.comment.setTextColor(Color.BLACK);
			} else if (method.equals("uploadIMG")) { // 图片消息
				holder.comment.setVisibility(View.GONE);
				holder.img_small.setVisibility(View.VISIBLE);
				final String comment = (String) objects[1];
				// The thumbnail loads into the reused image view, and the listener sets the bitmap
				// again once it arrives.
				ImageLoader.getInstance().displayImage(comment, new ImageViewAware(holder.img_small),
						options, mImageSize, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, final Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								holder.img_small.setImageBitmap(loadedImage);
							}
						}, null);
				// The listener covers the whole row and opens the full picture from the same
				// address as the thumbnail.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showPopupWindow(v, comment);
					}
				});
			}

		} else {
			holder.comment.setText(list.get(position).getMsifo());
			holder.comment.setTextColor(Color.BLACK);
		}
		return convertView;
	}

	/**
	 * Face ids count from 1, as the player sends them, so "1" selects emoji_1 at index 0.
	 * Non-numeric or out-of-range ids give -1.
	 */
	private int emojiIndex(String id) {
		try {
			int i = Integer.parseInt(id);
			return (i >= 1 && i <= imageIds.length) ? i - 1 : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * 
	 * @param view
	 *            点击的view，用来获得背景，在背景上显示图片，如不需要，可直接点击的图片View传递进来
	 * @param imgUrl
	 *            图片的地址，本地或者网络图片
	 */
	private void showPopupWindow(View view, String imgUrl) {
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.surf_img_layout, null);
		final ImageView surf_img = (ImageView) contentView
				.findViewById(R.id.surf_img_big);

		// 显示图片代码
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.logobig).showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The popup opens at once and shows the loading or failure image; the loaded image and its
		// size are set when loading completes.
		ImageLoader.getInstance().displayImage(imgUrl, surf_img, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// 第一步获得当前屏幕的宽，高
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				int width = wm.getDefaultDisplay().getWidth();
				int height = wm.getDefaultDisplay().getHeight();

				ViewGroup.LayoutParams param = surf_img.getLayoutParams();
				// The picture takes 70% of the screen width and keeps its aspect ratio: on a
				// 1080-pixel-wide screen a 400x300 image gets width 756 and height
				// 300*1080*7/10/400 = 567.
				param.width = width * 7 / 10;
				// col 图片高度
				int col = loadedImage.getHeight() * width * 7 / 10
						/ loadedImage.getWidth();
				param.height = col;
				surf_img.setLayoutParams(param);
				surf_img.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

		// The last argument makes the popup focusable, so it receives the Back key as well as
		// touches outside it.
		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setTouchable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});

		// 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.popwindow_round));

		// 设置好参数之后再show
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

	}

	/**
	 * Child views of one row, found once at inflation and stored as the row's tag.
	 */
	static class ViewHolder {
		TextView user_name;
		TextView submit_time;
		TextView comment;
		CircularImage user_img;
		ImageView img_small;
	}
}
