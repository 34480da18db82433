/*
 * Lets the user pick up to a maximum number of images from the device's media store. loadBuckets
 * groups the query rows into folders, and the spinner sets mBucket to choose which folder the grid
 * shows. Taps toggle each ImageItem's isSelected flag while mSelCount tracks the total across all
 * folders. onDoneClick gathers every selected path from every folder and returns them as the
 * imagelist extra with RESULT_OK.
 */
package bus.host;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.ent.BusConfig;
import bus.ent.ImageBucket;
import bus.ent.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 本地相册：MediaStore里的图片按文件夹分组，最多勾选max张，
 * 完成时返回RESULT_OK和imagelist(勾选图片的路径)。
 */
public class AlbumActivity extends BusActionBarActivity {
	/**
	 * Upper bound on selections, taken from the max extra, or from BusConfig.MaxPhotoSelected when
	 * the extra is absent.
	 */
	int mMax;
	/**
	 * Counts selected items across all folders, so switching folders keeps both the selections and
	 * the limit.
	 */
	int mSelCount = 0;
	ArrayList<ImageBucket> mBuckets = new ArrayList<ImageBucket>();
	/**
	 * Stays null only when no images were found; the grid adapter then reports zero items.
	 */
	ImageBucket mBucket; // 正在显示的文件夹
	BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		mMax = getIntent().getIntExtra("max", BusConfig.MaxPhotoSelected);
		loadBuckets();
		ArrayList<String> names = new ArrayList<String>(mBuckets.size());
		for (ImageBucket bucket : mBuckets) {
			// Labels such as Camera (12) pair each folder name with its image count. Names follow
			// mBuckets order, so a spinner position picks the matching bucket.
			names.add(String.format("%1$s (%2$d)", bucket.bucketName, bucket.count));
		}
		// The first folder holds the newest image, because buckets are created while walking rows
		// in DATE_ADDED descending order.
		if (mBuckets.size() > 0) {
			mBucket = mBuckets.get(0);
		}
		Spinner spn = (Spinner) findViewById(R.id.spn_bucket);
		ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spnAdapter);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mBucket = mBuckets.get(position);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		GridView grid = (GridView) findViewById(R.id.grid_album);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mBucket == null ? 0 : mBucket.imageList.size();
			}

			@Override
			public Object getItem(int position) {
				return mBucket.imageList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = LayoutInflater.from(AlbumActivity.this).inflate(R.layout.unit_grid_img, parent, false);
				}
				// thumbnailPath equals the full image path, so each cell decodes the original file
				// scaled down to fit 200x200.
				ImageItem item = mBucket.imageList.get(position);
				((ImageView) view.findViewById(R.id.img_grid)).setImageBitmap(
						BusUtils.getBitmapFromFile(new File(item.thumbnailPath), 200, 200));
				CheckBox chk = (CheckBox) view.findViewById(R.id.chk_grid);
				chk.setVisibility(View.VISIBLE);
				// The checkbox state comes from the item rather than from the recycled view, so a
				// reused cell shows the right state.
				chk.setChecked(item.isSelected);
				return view;
			}
		};
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = mBucket.imageList.get(position);
				// Adding beyond mMax is refused with a toast, but unchecking is always allowed.
				// For example, with max 9 and 9 selected, tapping a selected image drops the count
				// to 8.
				if (!item.isSelected && mSelCount >= mMax) {
					Toast.makeText(AlbumActivity.this, String.format("最多选择%1$d张图片", mMax), Toast.LENGTH_SHORT).show();
					return;
				}
				item.isSelected = !item.isSelected;
				mSelCount += item.isSelected ? 1 : -1;
				mAdapter.notifyDataSetChanged();
				showCount();
			}
		});
		showCount();
	}

	private void showCount() {
		setTitle(String.format("已选 %1$d / %2$d", mSelCount, mMax));
	}

	// 读取MediaStore的图片，按文件夹(BUCKET_DISPLAY_NAME)分组，新的在前
	private void loadBuckets() {
		Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		// A null cursor leaves mBuckets empty, so the screen shows no folders.
		if (cur == null) return;
		int idCol = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int dataCol = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int nameCol = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		// The LinkedHashMap keeps folders in the order their first, newest image was met.
		LinkedHashMap<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		while (cur.moveToNext()) {
			ImageItem item = new ImageItem();
			item.imageId = cur.getString(idCol);
			item.imagePath = cur.getString(dataCol);
			item.thumbnailPath = item.imagePath;
			String name = cur.getString(nameCol);
			ImageBucket bucket = map.get(name);
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = name;
				bucket.imageList = new ArrayList<ImageItem>();
				map.put(name, bucket);
			}
			bucket.imageList.add(item);
			bucket.count++;
		}
		cur.close();
		mBuckets.addAll(map.values());
	}

	public void onDoneClick(View view) {
		// Walks folders and images in display order, so paths come out grouped by folder rather
		// than in tap order.
		ArrayList<String> paths = new ArrayList<String>(mSelCount);
		for (ImageBucket bucket : mBuckets) {
			for (ImageItem item : bucket.imageList) {
				if (item.isSelected) paths.add(item.imagePath);
			}
		}
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("imagelist", paths));
		finish();
	}
}
