/*
 * Records video with sound from the camera into a new time-stamped MP4 file under the data root's
 * Files folder, previewing on the given surface. startRecording must be called before
 * stopRecording, which returns the file path.
 */
package bus.uiass;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;

import bus.ent.BusConfig;

import java.io.File;
import java.io.IOException;

/**
 * 用相机录像，文件存到数据根目录的Files/下，如 Files/VID_1400000000000.MP4
 */
@SuppressWarnings("deprecation")
public class MovieRecorder {
	SurfaceView mSurfaceView;
	Camera mCamera;
	MediaRecorder mRecorder;
	File mFile;

	public MovieRecorder(SurfaceView surfaceView) {
		mSurfaceView = surfaceView;
	}

	public void startRecording() {
		File fileDir = new File(BusConfig.getDataRoot() + "Files/");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		mFile = new File(fileDir, "VID_" + System.currentTimeMillis() + ".MP4");
		mCamera = Camera.open();
		// 相机先解锁才能交给MediaRecorder
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		// MediaRecorder needs its sources set before the output format, and the encoders and
		// output file after it; the calls follow that order.
		mRecorder.setCamera(mCamera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setOutputFile(mFile.getPath());
		mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止录像，释放相机，返回录好的文件路径
	 */
	public String stopRecording() {
		mRecorder.stop();
		mRecorder.release();
		// The camera is locked again before release, reversing the unlock done for the recorder.
		mCamera.lock();
		mCamera.release();
		return mFile.getPath();
	}
}
