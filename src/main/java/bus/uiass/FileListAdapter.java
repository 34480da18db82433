/*
 * Backs the photo and video grids: each cell shows a file's display name and its local image. When
 * the image is missing, the cell shows a placeholder and starts a DownPool download to the local
 * path. A successful download posts notifyDataSetChanged to the UI thread, so the next getView
 * finds the file and decodes it.
 */
package bus.uiass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bus.dat.BusUtils;
import bus.dat.DownPool;
import bus.dat.DownloadItem;
import bus.ent.FileInfo;
import bus.host.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片/视频的格子适配器。本地没有图片时经DownPool下载，下载成功后重画。
 */
public class FileListAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<FileInfo> mFiles;
	final BusHandler mHandler = new BusHandler();

	public FileListAdapter(Context context, ArrayList<FileInfo> files) {
		mContext = context;
		// The list is kept by reference, so callers may fill it and then call
		// notifyDataSetChanged, as PhotosActivity.loadFiles does.
		mFiles = files;
	}

	public ArrayList<FileInfo> getFiles() {
		return mFiles;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.unit_file_item, parent, false);
		}
		FileInfo fi = mFiles.get(position);
		((TextView) view.findViewById(R.id.lab_file_name)).setText(fi.getDisName());
		ImageView img = (ImageView) view.findViewById(R.id.img_file);
		// 视频显示它的JPG截图
		File file = new File(fi.getLocalImage());
		if (file.exists()) {
			img.setImageBitmap(BusUtils.getBitmapFromFile(file, 320, 240));
		} else {
			img.setImageResource(R.drawable.sc_imgbg);
			DownPool.download(fi.getImageUrl(), fi.getLocalImage(), new DownloadItem.OnTransListener() {
				public void onBegin(DownloadItem sender, int fileLen) {
				}
				public void onLoading(DownloadItem sender, int idxLen, int fileLen) {
				}
				// 在下载线程里回调，回到界面线程再刷新
				public void onComplete(DownloadItem sender, int fileLen, String err) {
					// Only the result text ok triggers a redraw. Any other result leaves the
					// placeholder, and a later getView of that cell requests the download again.
					if ("ok".equals(err)) {
						mHandler.sendRun(0, new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}
			});
		}
		return view;
	}
}
