/*
 * Shows the image grid for a new circle post. Files with an empty display name get the add-photo
 * drawable; all others get a decode of the local file scaled to fit 200x200, with no download.
 */
package bus.uiass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bus.dat.BusUtils;
import bus.ent.FileInfo;
import bus.host.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 发布圈子的图片格子：每个文件显示本地图片，显示名为空的那项(最后一项)是添加按钮
 */
public class GridViewImgAdapter extends FileListAdapter {

	public GridViewImgAdapter(Context context, ArrayList<FileInfo> files) {
		super(context, files);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.unit_grid_img, parent, false);
		}
		ImageView img = (ImageView) view.findViewById(R.id.img_grid);
		FileInfo fi = mFiles.get(position);
		if (fi.getDisName().equals("")) {
			img.setImageResource(R.drawable.add_photo);
		} else {
			// Uses getLocalFile, not getLocalImage as the base class does, so the picked file
			// itself is shown.
			img.setImageBitmap(BusUtils.getBitmapFromFile(new File(fi.getLocalFile()), 200, 200));
		}
		return view;
	}
}
