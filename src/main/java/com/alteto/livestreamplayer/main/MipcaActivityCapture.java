/*
 * Scans a QR code with the camera and hands its text back to the caller. The surface callback
 * records the holder. onResume opens the camera, attaches the preview callback, binds the holder
 * through surfaceCreated and starts the preview, and onPause undoes these steps and releases the
 * camera. Each preview frame is decoded on its own, and the first frame that decodes sets the
 * result and finishes.
 */
package com.alteto.livestreamplayer.main;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alteto.livestreamplayer.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR code scanner: decodes the camera's preview frames and returns the first code's text as the
 * extra "result" with RESULT_OK.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// The surface can already exist when the activity resumes, so the stored holder is bound
		// here. If it is still null, the system's later surfaceCreated call binds it, because the
		// camera is open by then.
		surfaceCreated(holder);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before release, so no frame is delivered for a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Preview frames are NV21, whose first width * height bytes are the luminance plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop starts at 0,0 and covers the whole frame, and false leaves it unflipped.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		try {
			// Either can be missing: the camera before onResume, and the holder before the surface
			// exists.
			if (camera != null && holder != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that a later onResume does not bind a destroyed surface.
		this.holder = null;
	}
}
