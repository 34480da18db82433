/*
 * Records video into a SurfaceView through MovieRecorder, which is built on a background thread
 * each time the activity starts. The recordVideo click handler toggles between starting and
 * stopping. On stop it hands the recorded file path back to the caller under "data" with result
 * code 1.
 */
package bus.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import bus.uiass.MovieRecorder;

public class CaptureVideoActivity extends Activity {
	/**
	 * volatile so the instance written by the start thread is seen by the UI thread in
	 * recordVideo.
	 */
	volatile MovieRecorder mMovieRecorder;
	boolean mRecording = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_video);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		new Thread(){

			@Override
			public void run() {
				mMovieRecorder = new MovieRecorder((SurfaceView) findViewById(R.id.surf_view));			
			}
			
		}.start();
	}
	
	public void recordVideo(View view){
		// The recorder is still being made on its thread.
		if(mMovieRecorder == null) return;
		if(!mRecording){
			mRecording = true;
			mMovieRecorder.startRecording();
		}else{
			mRecording = false;
			// The returned path is what the calling activity reads from the "data" extra.
			String filePath = mMovieRecorder.stopRecording();
			Intent intent = new Intent();
			intent.putExtra("data",filePath);
			setResult(1,intent);
		}
		
	}
}
