/*
 * Shows the photos of a shared file list full screen, one at a time, in a two-view ViewSwitcher,
 * starting at the index passed in the intent extra "pos". A horizontal fling steps to the previous
 * or next photo. setSwitcherImage decodes the new bitmap into the switcher's hidden view, then
 * showPrevious or showNext slides it in. The outgoing bitmap is parked in mOldBmp/mOldView until
 * the slide-out animation ends, when it is recycled. makeView records every view it creates so the
 * back key handler can free whatever bitmaps remain.
 */
package bus.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import bus.dat.BusUtils;
import bus.ent.FileInfo;
import bus.uiass.FileListAdapter;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ViewPhotoActivity extends BusActionBarActivity implements ViewSwitcher.ViewFactory {
	private String tag = ViewPhotoActivity.class.getSimpleName();
	
	/**
	 * mCurBmp is the bitmap on screen; mOldBmp is the one sliding out, kept only until its
	 * animation ends.
	 */
	Bitmap mCurBmp, mOldBmp;
	ImageView mCurView, mOldView;
	
	/**
	 * Index into mListAdapter of the photo currently shown.
	 */
	int mPos = 0;
	
	ViewSwitcher mSwitcher;
	/**
	 * Every ImageView created by makeView, walked on back to free their bitmaps.
	 */
	ArrayList<ImageView> mImageViews;
	FileListAdapter mListAdapter;
	
	private static final float MIN_FLING_VELOCITY = 10F;
	private GestureDetector mGestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewphoto);
		// The adapter is taken from PhotosActivity, so "pos" indices refer to that same list.
		mListAdapter = PhotosActivity.getFileAdapter();
		// The count is only a capacity; makeView fills the list.
		mImageViews = new ArrayList<ImageView>(mListAdapter.getCount());
		mSwitcher = (ViewSwitcher)findViewById(R.id.imgSwitcher);
		// setFactory calls makeView to build the switcher's children, so mImageViews must already
		// exist here.
		mSwitcher.setFactory(this);
		setupOnTouchListeners(mSwitcher.getRootView());
		
		mPos = getIntent().getIntExtra("pos", 0);
		
		setSwitcherImage(mPos);
		// The photo was put on the hidden next view, so showNext brings it on screen.
		mSwitcher.showNext();
	}
	
	/**
	 * Puts the photo at pos on the view not shown and moves the current bitmap and view into the
	 * old fields for later release; a missing file leaves the view empty, and the title reads like
	 * "3 / 10 (name)" for pos 2 of 10.
	 */
	private void setSwitcherImage(int pos) {
		if(mPos<0 || mPos>mListAdapter.getCount()) return;
		mOldBmp = mCurBmp;
		mOldView = mCurView;
		FileInfo fileInfo = (FileInfo)mListAdapter.getItem(pos);
		File file = new File(fileInfo.getLocalFile());
		mCurView = (ImageView)mSwitcher.getNextView();
		if(file.exists())	mCurBmp = BusUtils.getBitmapFromFile(file, 1280, 960);
		else				mCurBmp = null;
		mCurView.setImageBitmap(mCurBmp);
		getSupportActionBar().setTitle(String.format("%1$d / %2$d (%3$s)", pos+1, mListAdapter.getCount(), fileInfo.getDisName()));
	}

	/**
	 * mFling is true while a slide-out animation runs, so overlapping flings cannot stack image
	 * changes.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		boolean mFling = false;
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (mFling) return false;
			ImageView currentView = (ImageView) mSwitcher.getCurrentView();
			Animation.AnimationListener animListen = new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation){ mFling = true; }
				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the old photo has slid off, its view is cleared before the bitmap is
					// recycled, so the view never draws a recycled bitmap.
					if(mOldBmp!=null) {
						mOldView.setImageBitmap(null);
						mOldBmp.recycle(); mOldBmp = null; mOldView = null;
					}
					mFling = false;
					System.gc();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
			};
			// Mostly vertical flings, or horizontal speed of 10 or less, are consumed without
			// changing photo; velocityX -300 with velocityY 50 moves to the next photo.
			if (Math.abs(velocityY) > Math.abs(velocityX) || Math.abs(velocityX) <= MIN_FLING_VELOCITY){
				return true;
			}
			Log.d(tag, String.valueOf(velocityX));

			// Positive X velocity is a left-to-right swipe, which goes back one photo and stops at
			// the first.
			if (velocityX > 0)	// left to right
			{
				if(mPos<=0) return true;
				mSwitcher.setInAnimation(AnimationUtils.loadAnimation(ViewPhotoActivity.this, android.R.anim.slide_in_left));
				Animation animOut = AnimationUtils.loadAnimation(ViewPhotoActivity.this, android.R.anim.slide_out_right);
				animOut.setAnimationListener(animListen);
				mSwitcher.setOutAnimation(animOut);
				setSwitcherImage(--mPos);
				mSwitcher.showPrevious();
			}
			else
			{
				// A right-to-left swipe advances only while a later photo exists; at the last one
				// nothing happens.
				if(mPos<mListAdapter.getCount()-1){
					mSwitcher.setInAnimation(AnimationUtils.loadAnimation(ViewPhotoActivity.this, R.anim.slide_in_right));
					Animation animOut = AnimationUtils.loadAnimation(ViewPhotoActivity.this, R.anim.slide_out_left);
					animOut.setAnimationListener(animListen);
					mSwitcher.setOutAnimation(animOut);
					setSwitcherImage(++mPos);
					mSwitcher.showNext();
				}
				else if(mPos==mListAdapter.getCount()-1){
				}
			}
			return true;
		}
	}
	
	private void setupOnTouchListeners(View rootView){
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		
		View.OnTouchListener rootListener = new View.OnTouchListener(){
	        @Override
			public boolean onTouch(View v, MotionEvent event){
	            mGestureDetector.onTouchEvent(event);
	            // Returning true keeps the root view receiving the rest of the gesture after
	            // ACTION_DOWN, which the detector needs to recognise a fling.
	            return true;
	        }
	    };
	    rootView.setOnTouchListener(rootListener);
	}
	
	
	
	// release the photo bitmaps when going back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, the views are detached and each bitmap and drawing cache they hold is recycled;
		// the isRecycled checks stop a bitmap from being recycled twice.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			mSwitcher.setVisibility(View.GONE); // 隐藏显示照片的布局
			mSwitcher.removeAllViewsInLayout();
			for(ImageView iv : mImageViews){
				BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
				if (bd != null && bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
					bd.getBitmap().recycle();
				}
				if (iv.getDrawingCache() != null && !iv.getDrawingCache().isRecycled()) {
					iv.getDrawingCache().recycle();
				}
				iv.setImageBitmap(null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public View makeView() {
		// Called by the ViewSwitcher for each child: a black view filling the frame, with the
		// photo scaled to fit inside.
		ImageView view = new ImageView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mImageViews.add(view);
		return view;
	}
}
