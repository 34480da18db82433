/*
 * Pages through the file list held by PhotosActivity's adapter in a Gallery, starting at the "pos"
 * extra. Each selection sets the title to a one-based "n / total (name)" string. A tap opens
 * PhotoViewActivity with that position, the same title and the whole list.
 */
package bus.host;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import bus.ent.FileInfo;
import bus.ent.PageAdapter;
import bus.uiass.FileListAdapter;

import java.io.File;
import java.util.ArrayList;

public class PageScrollActivity extends BusActionBarActivity {
	private Gallery gallery;// 画廊对象

	private String TAG = this.getClass().getName();
	FileListAdapter mListAdapter;
	/**
	 * Static, so each onCreate reassigns it, and the listeners read whatever list is current when
	 * an event fires.
	 */
	static ArrayList<FileInfo> mListFiles;
	int mPos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_scroll);
		mPos = getIntent().getIntExtra("pos", 0);

		gallery = (Gallery) findViewById(R.id.gallery1);
		mListAdapter = PhotosActivity.getFileAdapter();
		// The gallery's PageAdapter and the title totals from mListAdapter both read this same
		// list.
		mListFiles = mListAdapter.getFiles();
		// 1.实例化pageadapter
		PageAdapter pageAdapter = new PageAdapter(this, mListFiles);
		// 画廊对象设置适配器
		gallery.setAdapter(pageAdapter);
		gallery.setSelection(mPos);

		// 设置画廊的项目选择监听器

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				FileInfo thisImg = mListFiles.get(position);
				Log.d(TAG, thisImg.getImageUrl() + "\n" + thisImg.getLocalFile());
				File file = new File(thisImg.getLocalFile());
				if (!file.exists()) {
					// 未下载到目录
				}

				// Example: position 2 of 10 files named "a.jpg" gives "3 / 10 (a.jpg)".
				setTitle(String.format("%1$d / %2$d (%3$s)",
						position + 1,
						mListAdapter.getCount(),
						mListFiles.get(position).getDisName()));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// 画廊的Item没有被选择
				Log.d(TAG, "没有选择");

			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final int pos = position;
				// An anonymous Intent subclass sets its extras in an instance initializer, reading
				// pos copied into a final local.
				startActivity(new Intent(PageScrollActivity.this,
						PhotoViewActivity.class) {
					{
						putExtra("pos", pos);
						putExtra("title", String.format("%1$d / %2$d (%3$s)",
								pos + 1,
								mListAdapter.getCount(),
								mListFiles.get(pos).getDisName()));
						// The list travels as a Serializable extra, so every FileInfo in it must
						// be serializable at runtime, and PhotoViewActivity reads it back with
						// getSerializableExtra.
						putExtra("list", mListFiles);
						

					}
				});
			}
		});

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
