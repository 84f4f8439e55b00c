/*
 * Draws the view's bitmap inside a disc whose diameter is the view's shorter side. The bitmap is
 * scaled so that its own shorter side equals that diameter. The disc sits against the view's
 * top-left corner and shows the top-left part of the scaled picture. Any drawable that is not a
 * BitmapDrawable, and a view with no size yet, fall back to ImageView's normal drawing.
 */
package com.alteto.livestreamplayer.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture cut to the largest circle the view holds.
 */
public class CircularImage extends ImageView {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Only a BitmapDrawable gives a bitmap for the shader, and a zero width or height would
		// make both the diameter and the scale zero.
		if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// For a 200x300 view and a 100x400 bitmap, size is 200 and scale is 2, so the bitmap
		// covers 200x800 and the circle at (100,100) with radius 100 shows its top-left 200x200
		// part.
		float size = Math.min(getWidth(), getHeight());
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Scales the picture to cover the circle's square.
		float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
		matrix.setScale(scale, scale);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(size / 2, size / 2, size / 2, paint);
	}
}
