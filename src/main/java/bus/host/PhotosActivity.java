/*
 * Shows the photos or videos of one owner from the local file table in a grid, and keeps the grid
 * current with FileSyncer. onCreate reads the table, registers for sync completion and requests a
 * list download. Each completion reruns loadFiles on the UI thread, refilling the adapter's list
 * in place. The adapter is also published statically, and in selection mode onStop hands the
 * checked files back through BusUtils.
 */
package bus.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import bus.dat.BusUtils;
import bus.dat.FileTabler;
import bus.ent.BusConfig;
import bus.ent.FileInfo;
import bus.ent.FileSyncer;
import bus.uiass.BusHandler;
import bus.uiass.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 照片列表。extra owner: 1 家里, 2 学校(默认为登录类型)；sel为true时是选择模式，
 * 勾选的文件在离开时作为BusUtils的checkedfiles(FileInfo[])交回。
 */
public class PhotosActivity extends BusActionBarActivity {
	/**
	 * Replaced in each onCreate, so it points at the adapter of the most recently created list
	 * screen.
	 */
	static FileListAdapter smFileAdapter;
	/**
	 * Subclasses set this in their constructor, before onCreate reads it for the title and the
	 * table query.
	 */
	int mFileType = 0; // 0-->图片 1-->视频
	int mOwner;
	boolean mSelMode;
	GridView mGrid;
	FileListAdapter mFileAdapter;
	final BusHandler mHandler = new BusHandler();

	// 同步在后台线程完成，回到界面线程重读文件表
	final FileSyncer.OnSyncCompleteListener mSyncListener = new FileSyncer.OnSyncCompleteListener() {
		@Override
		public void onComplete(String state) {
			mHandler.sendRun(0, new Runnable() {
				@Override
				public void run() {
					loadFiles();
				}
			});
		}
	};

	/**
	 * 最近打开的列表的适配器，ViewPhotoActivity和PageScrollActivity按它翻页
	 */
	public static FileListAdapter getFileAdapter() {
		return smFileAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos);
		setTitle(mFileType == 0 ? R.string.title_photo : R.string.title_video);
		mOwner = getIntent().getIntExtra("owner", BusConfig.LoginType);
		mSelMode = getIntent().getBooleanExtra("sel", false);
		mGrid = (GridView) findViewById(R.id.grid_files);
		mFileAdapter = new FileListAdapter(this, new ArrayList<FileInfo>());
		smFileAdapter = mFileAdapter;
		mGrid.setAdapter(mFileAdapter);
		if (mSelMode) {
			mGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		} else {
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openFile(position);
				}
			});
		}
		loadFiles();
		FileSyncer.addListener(mSyncListener);
		// The listener is registered before the download is requested, so a quick completion still
		// reaches this screen.
		FileSyncer.dowloadList(mOwner);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops later sync completions from reloading a destroyed screen.
		FileSyncer.removeListener(mSyncListener);
		super.onDestroy();
	}

	// 从文件表读取该owner、该类型的文件，新的在前
	void loadFiles() {
		FileTabler ftab = new FileTabler(BusConfig.getDataConn());
		List<Map<String, Object>> rows = ftab.getDatas(null, "owner=? AND type=?",
				new String[] { String.valueOf(mOwner), String.valueOf(mFileType) }, null, null, "intime desc");
		ftab.close();
		// The list is cleared and refilled in place because the adapter and smFileAdapter share
		// this same object.
		ArrayList<FileInfo> files = mFileAdapter.getFiles();
		files.clear();
		for (Map<String, Object> row : rows) {
			files.add(FileInfo.getFileInfo(row));
		}
		// 位置已变，之前的勾选作废
		mGrid.clearChoices();
		mFileAdapter.notifyDataSetChanged();
	}

	void openFile(final int position) {
		FileInfo fi = (FileInfo) mFileAdapter.getItem(position);
		if (fi.getType() == 0) {
			startActivity(new Intent(this, ViewPhotoActivity.class) {{
				putExtra("pos", position);
			}});
			return;
		}
		// 同RecordFileViewActivity.onPlayClick：有本地文件放本地的，否则放网络地址
		Intent it = new Intent(Intent.ACTION_VIEW);
		if (new File(fi.getLocalFile()).exists()) {
			it.setDataAndType(Uri.parse(fi.getLocalFile()), "video/mp4");
		} else {
			it.setDataAndType(Uri.parse(fi.getFileUrl()), "video/mp4");
		}
		startActivity(it);
	}

	@Override
	protected void onStop() {
		// 先放好勾选结果，基类onStop里调用者的CycleEvent才读取；只在离开时交回，切到别处时交回空的
		if (mSelMode) {
			SparseBooleanArray checks = mGrid.getCheckedItemPositions();
			ArrayList<FileInfo> sels = new ArrayList<FileInfo>();
			for (int i = 0; i < mFileAdapter.getCount(); i++) {
				if (isFinishing() && checks.get(i)) {
					sels.add((FileInfo) mFileAdapter.getItem(i));
				}
			}
			// In selection mode the key is always written, even when nothing is checked, so an
			// earlier checkedfiles value is replaced.
			BusUtils.putExtra("checkedfiles", sels.toArray(new FileInfo[sels.size()]));
		}
		super.onStop();
	}
}
