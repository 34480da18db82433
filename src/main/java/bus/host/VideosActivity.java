/*
 * Reuses the photo list for videos and adds a create action that records a clip with
 * CaptureVideoActivity. When recording returns, a background thread adds the file to the local
 * table, links it to the children from BusConfig and uploads it. It then reloads the list and
 * shows the outcome in a toast on the UI thread.
 */
package bus.host;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import bus.ent.BusConfig;
import bus.ent.FileInfo;
import bus.ent.FileRelat;
import bus.ent.FileUploader;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频列表：文件类型为1的PhotosActivity。新建打开CaptureVideoActivity录像，录好的视频上传后重读列表
 */
public class VideosActivity extends PhotosActivity {
	public VideosActivity() {
		// Set before onCreate, which reads mFileType for the title and the table query.
		mFileType = 1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_create, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_create) {
			startActivityForResult(new Intent(this, CaptureVideoActivity.class), 1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// CaptureVideoActivity交回结果码1，data是录好的文件路径；老师的视频关联到班上的孩子
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != 1) return;
		new Thread() {
			@Override
			public void run() {
				final FileInfo lf = FileInfo.loadLocalFile(new File(data.getStringExtra("data")), 1);
				lf.insert();
				// The && skips the upload when linking fails, so done is true only when both steps
				// succeed.
				final boolean done = FileRelat.submitFile(BusConfig.getChilds(), new ArrayList<FileInfo>() {{
					add(lf);
				}}) && new FileUploader().upload(lf);
				mHandler.sendRun(1, new Runnable() {
					@Override
					public void run() {
						loadFiles();
						Toast.makeText(VideosActivity.this, done ? "上传成功" : "上传失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
