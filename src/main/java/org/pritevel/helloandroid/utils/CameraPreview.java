package org.pritevel.helloandroid.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview surface: opens the camera when the surface is created
 * and releases it when the surface goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera pCamera = null;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		// Push buffers let the camera fill the surface; required for preview before Android 3.0,
		// ignored after.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		pCamera = Camera.open();
		try {
			pCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// A failed display is only logged; the camera stays open until surfaceDestroyed.
			Log.d("walking", "CameraPreview: " + e.getMessage());
		}
	}

	/**
	 * Preview starts once the surface has a size, and again on every size change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		pCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		pCamera.stopPreview();
		pCamera.release();
		// Null turns takePicture and startPreview into no-ops until the surface is created again.
		pCamera = null;
	}

	// Takes a shot: the preview stops until startPreview()
	public void takePicture() {
		// With all callbacks null the shot is taken but no image data comes back.
		if (pCamera != null)
			pCamera.takePicture(null, null, null);
	}

	public void startPreview() {
		if (pCamera != null)
			pCamera.startPreview();
	}
}
