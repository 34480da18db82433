/*
 * Shows one photo from the list passed by PageScrollActivity, at the "pos" extra. When the local
 * file exists it is decoded through BusUtils and set on a MyImageView. Otherwise a fresh bitmaps
 * list is created and a worker thread downloads into it. Message 0 to busHandler then moves the
 * result into the view.
 */
package bus.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import bus.dat.BusUtils;
import bus.ent.FileInfo;
import bus.ent.MyImageView;
import bus.uiass.BusHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 查看幻灯片
 * 
 */
public class PhotoViewActivity extends BusActionBarActivity {

	MyImageView imgv_img;
	Bitmap mCurBmp, mOldBmp;
	ImageView mOldView, mCurView;
	int mPos = 0;
	String title = "";
	ArrayList<FileInfo> mListFiles;
	/**
	 * Null until a download starts, then shared between the download thread that adds to it and
	 * busHandler that drains it.
	 */
	ArrayList<Bitmap> bitmaps = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		mPos = getIntent().getIntExtra("pos", 0);
		// Replaced by the action-bar title set in showImage when the local file is found.
		setTitle(getIntent().getStringExtra("title"));

		mListFiles = (ArrayList<FileInfo>) getIntent().getSerializableExtra("list");
		showImage(mPos);
		Log.d("显示图片", String.valueOf(mPos));

	}

	private void showImage(int pos) {

		// 图片显示控件
		imgv_img = (MyImageView) findViewById(R.id.photoimageView);
		// 要显示的图片信息
		FileInfo fileInfo = mListFiles.get(pos);

		File file = new File(fileInfo.getLocalFile() + "/");
		if (file.exists()) {
			// 读取本地文件
			mCurBmp = BusUtils.getBitmapFromFile(file, 1280, 960);
			imgv_img.setImageBitmap(mCurBmp);
			getSupportActionBar().setTitle(
					String.format("%1$s (%2$s)", "查看照片",
							fileInfo.getDisName()));
		} else {
			// 当本地文件不存在时
			bitmaps = new ArrayList<Bitmap>();
			downloadBitmap(fileInfo.getDisName());
		}
	}

	/**
	 * Shows entries from last to first, removing each, so the view ends on the first bitmap and
	 * the list ends empty. An empty list leaves the current image unchanged.
	 */
	final BusHandler busHandler = new BusHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int len = bitmaps.size();
				while (len > 0) {
					Log.d("tag", bitmaps.size() + "");
					imgv_img.setImageBitmap(bitmaps.get(len - 1));
					bitmaps.remove(len - 1);
					len = bitmaps.size();
				}
			}
		}

	};

	/*** 在手机没有下载图片的情况下 加载图片 **/
	public void downloadBitmap(final String url) {
		Log.d("tag1111111111111111111", url);
		// The network read happens off the UI thread. The result reaches the view only through
		// bitmaps and message 0.
		new Thread(new Runnable() {
			public void run() {
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A malformed address ends the thread without sending a message, so the view
					// keeps whatever it showed.
					return;
				}
				try {
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// A stream that cannot be decoded adds null, and the handler then sets null,
					// which clears the image.
					bitmaps.add(BitmapFactory.decodeStream(is));
					is.close();
					busHandler.sendEmptyMessage(0);
				} catch (IOException e) {
					e.printStackTrace();
					// An I/O failure still sends message 0; with nothing added, the handler loop
					// does not run.
					busHandler.sendEmptyMessage(0);
				}
			}
		}).start();

	}

	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating, so no menu items appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
