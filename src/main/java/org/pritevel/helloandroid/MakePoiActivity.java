/*
 * Shows a live camera preview with a shoot/resume toggle and a save button. The click button
 * switches between two states. In Preview it captures a picture, enables saving and relabels
 * itself "Riprendi". In Stopped it disables saving, relabels itself "Scatta" and restarts the
 * preview.
 */
package org.pritevel.helloandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.pritevel.helloandroid.utils.CameraPreview;

public class MakePoiActivity extends Activity {
	// ----------------------------------------------
	// Fields
	// ----------------------------------------------
	enum Status {
		Preview, Stopped
	};
	private CameraPreview mCamera;
	private Button        mClick;
	/**
	 * Starts in Preview, to match the camera view that onCreate adds.
	 */
	private Status        mStatus = Status.Preview;
	private Button        mSaveButt;
	// ----------------------------------------------
	// --------- On create
	// ----------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ------------------- Layout
		setContentView(R.layout.makepoi);
		// ------------------- Preview
		mCamera = new CameraPreview(this);
		((FrameLayout) findViewById(R.id.MakePoiPreview)).addView(mCamera);
		// ------------------- Button
		mClick = (Button) findViewById(R.id.MakePoiClick);
		// The listener uses mSaveButt, which is assigned further down; clicks are only delivered
		// after onCreate returns.
		mClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// --------- Preview === Stopped
				if( mStatus == Status.Preview ) {
					mCamera.takePicture();
					mSaveButt.setEnabled(true);
					mClick.setText("Riprendi");
					mStatus = Status.Stopped;
					// Returning here stops the Stopped branch below from running in the same click
					// and undoing this change.
					return;
				}
				// --------- Stopped === Preview
				if ( mStatus == Status.Stopped ) {
					mSaveButt.setEnabled(false);
					mClick.setText("Scatta");
					mStatus = Status.Preview;
					mCamera.startPreview();
					return;
				}
			}
		});
		// ------------------ Save button
		mSaveButt = (Button) findViewById(R.id.MakePoiSave);
		mSaveButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
	}
}
