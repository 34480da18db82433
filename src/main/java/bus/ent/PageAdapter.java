/*
 * Shows each file of a FileListAdapter list as one full-size Gallery page, decoding the local
 * image when present and showing a placeholder drawable otherwise.
 */
package bus.ent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import bus.dat.BusUtils;
import bus.uiass.FileListAdapter;
import bus.host.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 画廊适配器：每页一个文件的本地图片，未下载的显示占位图
 */
@SuppressWarnings("deprecation")
public class PageAdapter extends FileListAdapter {

	public PageAdapter(Context context, ArrayList<FileInfo> files) {
		super(context, files);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The recycled view is reused only when it is an ImageView. Unlike FileListAdapter, this
		// never starts a download for a missing image.
		ImageView iv = view instanceof ImageView ? (ImageView) view : new ImageView(parent.getContext());
		iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		File file = new File(getFiles().get(position).getLocalImage());
		if (file.exists()) {
			iv.setImageBitmap(BusUtils.getBitmapFromFile(file, 1280, 960));
		} else {
			iv.setImageResource(R.drawable.sc_imgbg);
		}
		return iv;
	}
}
