/*
 * Shows a live camera preview on a SurfaceView through surface callbacks. The camera is opened
 * when the surface is created, gets its preview size and starts previewing when the surface
 * changes, and is stopped and released when the surface is destroyed. onTakePhoto hands the
 * shutter and picture callbacks to the camera.
 */
package org.pritevel.helloandroid.pois;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import org.pritevel.helloandroid.R;

public class PoiShowActivity extends Activity
{
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed. Both surfaceChanged and
	 * onTakePhoto rely on it being open.
	 */
	private Camera pCamera=null;
	SurfaceView  pSurface = null;
	SurfaceHolder pSurfaceHolder = null;
	Camera.PictureCallback pPictureCB = new Camera.PictureCallback()
	{		
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}		
	};
	Camera.ShutterCallback pShutterCB = new Camera.ShutterCallback()
	{		
		public void onShutter()
		{
		}
	};
	SurfaceHolder.Callback pSHCallback = new SurfaceHolder.Callback()
	{		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Camera.Parameters p = pCamera.getParameters();
            // The preview size follows the surface's current width and height and is applied
            // before the preview display is attached.
            p.setPreviewSize(width, height);
            pCamera.setParameters(p);
			try {
                pCamera.setPreviewDisplay(pSurfaceHolder);
                pCamera.startPreview();
            } catch (IOException e) {
            	
            }			
		}
		
		public void surfaceCreated(SurfaceHolder holder)
		{
			pCamera = Camera.open();		
		}
		
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			pCamera.stopPreview();
            pCamera.release();
            pCamera = null;
		}
	}; 
	
	class CameraShotCallback implements Camera.PictureCallback
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			//TODO nomefile
		}
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.poishow);		
		
		pSurface = (SurfaceView) findViewById(R.id.PoiShowSurface);
		pSurfaceHolder = pSurface.getHolder();
		pSurfaceHolder.addCallback(pSHCallback);
		// Push buffers let the camera write preview frames straight into this surface.
		pSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		super.onCreate(savedInstanceState);
	}
	
	protected void onTakePhoto()
	{
		CameraShotCallback cb = new CameraShotCallback();
		// In takePicture, the raw-image slot gets pPictureCB and the JPEG slot gets a new
		// CameraShotCallback.
		pCamera.takePicture(pShutterCB, pPictureCB, cb);
	}
	
}
