/*
 * A horizontal strip of thumbnail cards for one record field holding video file names, with a
 * trailing add button when the widget is editable. The add button opens VideosActivity in
 * selection mode, and when that activity stops, a card is appended for each FileInfo stored under
 * "checkedfiles". Each card's tag is its file name and getValue returns those tags in order.
 * Thumbnails come from RecordPageView.setDataFileImage, and tapping an editable card opens
 * RecordFileViewActivity. Adding any card marks the widget as changed.
 */
package bus.uiass;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bus.dat.BusUtils;
import bus.ent.FileInfo;
import bus.ent.RecordValue;
import bus.ent.RecordWeiget;
import bus.host.BusActionBarActivity;
import bus.host.R;
import bus.host.RecordFileViewActivity;
import bus.host.VideosActivity;

public class VideoView extends HorizontalScrollView implements ValueWeiget{

	RecordPageView rootView;
	RecordWeiget mWeiget;
	LinearLayout mContainer;
	RecordValue mValue;
	boolean mIsChange;
		
	public VideoView(Context context,RecordPageView parent,RecordWeiget weiget) {
		super(context);
		mWeiget = weiget;
		rootView = parent;
		mContainer = new LinearLayout(context);
		addView(mContainer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mContainer.setGravity(Gravity.CENTER_VERTICAL);
		if(mWeiget.canEdit()){
			// Added in the constructor before any card, and cards are inserted before it, so it
			// stays the last child.
			mContainer.addView(new ImageView(context){{
					setPadding(20, 0, 2, 0);
					setImageResource(R.drawable.add_video);
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, VideosActivity.class);
							intent.putExtra("sel", true);
							BusActionBarActivity.startActivity(context, intent, new BusActionBarActivity.CycleEvent() {
								@Override
								public void onCreate(BusActionBarActivity activity) {
								}
								@Override
								public void onResume(BusActionBarActivity activity) {
								}
								@Override
								public void onPause(BusActionBarActivity activity) {
								}
								@Override
								public void onStop(BusActionBarActivity activity) {
									// The selection is read when the chooser stops; each card name
									// is the file id followed by its extension, e.g. id abc and
									// ".mp4" give "abc.mp4".
									Object obj = BusUtils.getExtra("checkedfiles");
									if(obj != null && (obj instanceof FileInfo[])){
										FileInfo[] fis = (FileInfo[])obj;
										for(FileInfo fi : fis){
											addImageCard(fi.getFid() + fi.getExt());
										}
									}
								}
							});
						}
					});
				}}
			);
		}
	}

	/**
	 * Appends one card per stored file name without removing existing cards, which
	 * RecordPageView.setViewData clears first through resetViewData.
	 */
	@Override
	public void setViewData(RecordValue value) {
		mValue = value;
		String[] vals = mValue.getMultiValues();
		if(vals != null && vals.length > 0){
			for(int i=0;i<vals.length;i++){
				addImageCard(vals[i]);
			}
		}
		// addImageCard sets the flag for each loaded card, so it is cleared here to count only
		// later additions.
		resetChangeState();
	}
	
	private void addImageCard(String imageName){
		ImageView imageView = new ImageView(getContext());
		imageView.setPadding(2, 0, 2, 0);
		// Inserted just before the add button of an editable widget, so it stays at the end.
		mContainer.addView(imageView,mContainer.getChildCount() - (mWeiget.canEdit() ? 1 : 0), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rootView.setDataFileImage(imageView, imageName);
		// The tag holds the file name that getValue returns and that a tap passes to the viewer.
		imageView.setTag(imageName);
		if(mWeiget.canEdit()){
			imageView.setOnClickListener(cardClickListener);
		}
		// Any added card sets this, whether loaded or picked; setViewData clears it after loading.
		mIsChange = true;
	}
	
	@Override
	public void resetViewData() {
		// Removes every card but leaves the add button, which only an editable widget has.
		while(mContainer.getChildCount() > (mWeiget.canEdit() ? 1 : 0)){
			mContainer.removeViewAt(0);
		}
	}

	@Override
	public Object getValue() {
		// Leaves out the add button; the result is the tag of each remaining card in order.
		int count = mContainer.getChildCount() - (mWeiget.canEdit() ? 1 : 0);
		String[] result = new String[count];
		View view;
		for(int i=0;i<count;i++){
			view = mContainer.getChildAt(i);
			result[i] = view.getTag().toString();
		}
		return result;
	}

	@Override
	public boolean hasChange() {
		return mIsChange;
	}

	@Override
	public void resetChangeState() {
		mIsChange = false;
	}

	/**
	 * Opens the viewer with the file name and type 1, passing the page, its record (created empty
	 * if needed) and this widget's loaded value through BusUtils extras.
	 */
	private OnClickListener cardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), RecordFileViewActivity.class);
			intent.putExtra("file", (String)v.getTag());
			intent.putExtra("type", 1);
			BusUtils.putExtra("rcpage", rootView.getRecordPage());
			BusUtils.putExtra("rcdata", rootView.getPageData());
			BusUtils.putExtra("rcval", mValue);
			getContext().startActivity(intent);
		}
	};

}
