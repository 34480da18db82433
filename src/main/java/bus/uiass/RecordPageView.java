/*
 * A scrolling page that shows one record page as a vertical column of field widgets, loads a
 * record's values into them, and posts the changed values to the server. setRecordPage must run
 * first, because it builds mWeigetViews, the map by widget id that setViewData, saveChange and
 * hasChange walk. Images that are not stored locally are downloaded through DownPool, and each
 * finished download redraws its view through the same method. Those downloads share the counters
 * mLoaded and mTotal, the byte pair mProgress and one reused progress toast. recycle frees every
 * bitmap registered through regImageView and empties the page.
 */
package bus.uiass;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.dat.DownPool;
import bus.dat.DownloadItem;
import bus.dat.FileUriBuilder;
import bus.dat.NetAPIQuery;
import bus.dat.RecordDataTabler;
import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.RecordData;
import bus.ent.RecordPage;
import bus.ent.RecordValue;
import bus.ent.RecordWeiget;
import bus.host.RecordActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPageView  extends ScrollView{

	/**
	 * Column inside the scroll view that holds the optional background image and then each widget
	 * view.
	 */
	LinearLayout line;
	RecordPage mPage;
	RecordData mPageData;
	/**
	 * One view per widget id, filled by the load methods and read when values are saved or reset.
	 */
	HashMap<Integer,ValueWeiget> mWeigetViews;
	/**
	 * Bitmaps shown on this page, kept so recycle can free them; regImageView keeps only the first
	 * bitmap registered for a view.
	 */
	HashMap<ImageView,Bitmap> mResources = new HashMap<ImageView, Bitmap>(10);
	/**
	 * Progress percent with at most one decimal place, e.g. 12.34 formats as "12.3" and 25.0 as
	 * "25".
	 */
	DecimalFormat decimalFormat=new DecimalFormat("###.#");
	/**
	 * Finished and started image downloads since the last setRecordPage or setViewData, shown as
	 * "(loaded/total)".
	 */
	int mLoaded = 0;
	int mTotal = 0;
	Toast mDivProgress;
	/**
	 * Bytes done and total of the most recently reported download, shared by all downloads; the
	 * start value of 0 of 1 makes the first text read "0%".
	 */
	double[] mProgress = new double[]{0,1};
	
	public RecordPageView(Context context) {
		super(context);
		line = new LinearLayout(context);
		addView(line,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		line.setOrientation(LinearLayout.VERTICAL);
	}
	
	public RecordPage getRecordPage(){
		return mPage;
	}

	/**
	 * Creates an empty record for the current child on first use, so callers get a record even
	 * before any data was set.
	 */
	public RecordData getPageData(){
		if(mPageData == null){
			mPageData = getEmptyData();
		}
		return mPageData;
	}
	
	/**
	 * Resets the download counters, then adds the background and widgets below anything already in
	 * the column.
	 */
	public void setRecordPage(RecordPage page){
		mLoaded = 0;
		mTotal = 0;
		mPage = page;
		mWeigetViews = new HashMap<Integer, ValueWeiget>(mPage.hasWeiget() ? mPage.getWeigets().length : 0);
		// A page with no widgets shows only its centered background; a page with widgets shows it
		// only when its sort is 0.
		if(!mPage.hasWeiget()){
			line.setGravity(Gravity.CENTER);
			loadBackgroud();
		}else{
			if(mPage.getSort() == 0){
				loadBackgroud();
			}
		}
		if(mPage.getWeigets() != null){
			// Views are added in array order; a type not listed here gets no view and therefore
			// never contributes a value on save.
			for(RecordWeiget wg : mPage.getWeigets()){
				if(wg.getType().equals("album")){
					loadAlbum(wg);
				}else if(wg.getType().equals("video")){
					loadVideo(wg);
				}else if(wg.getType().equals("input")){
					loadInput(wg);
				}else if(wg.getType().equals("textarea")){
					loadTextArea(wg);
				}else if(wg.getType().equals("textarea")){
					loadTextArea(wg);
				}else if(wg.getType().equals("evaluate")){
					loadEvaluate(wg);
				}
			}
		}
	}
	
	/**
	 * Every widget is cleared first, so nothing of the previous student stays. Values are then
	 * routed to widgets by id; values whose id has no widget are ignored.
	 */
	public void setViewData(RecordData pageData){
		mLoaded = 0;
		mTotal = 0;
		// This is the record that saveChange later fills with edited values and posts.
		mPageData = pageData;
		resetViewData();
		// A null record, or one with no values, leaves every widget empty after the reset.
		if(pageData != null && pageData.getValues() != null){
			for(RecordValue val : pageData.getValues()){
				if(mWeigetViews.containsKey(val.getId())){
					ValueWeiget vw = mWeigetViews.get(val.getId());
					vw.setViewData(val);
				}
			}
		}
	}

	private void loadBackgroud(){
		ImageView backImage = new ImageView(getContext());
		line.addView(backImage,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setPageImage(backImage, mPage.getBackImage());
	}
	
	/**
	 * If a view with this id already exists, that view is returned and nothing is added, so one id
	 * never gets two views.
	 */
	private InputView loadInput(RecordWeiget weiget){
		InputView input;
		if(mWeigetViews.containsKey(weiget.getId())){
			input = (InputView)mWeigetViews.get(weiget.getId());
		}else{
			input = new InputView(getContext(), this, weiget);
			line.addView(input,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mWeigetViews.put(weiget.getId(), input);
		}
		return input;
	}
	
	/**
	 * Same lookup-or-create pattern as loadInput, for a multi-line text widget.
	 */
	private TextAreaView loadTextArea(RecordWeiget weiget){
		TextAreaView textarea;
		if(mWeigetViews.containsKey(weiget.getId())){
			textarea = (TextAreaView)mWeigetViews.get(weiget.getId());
		}else{
			textarea = new TextAreaView(getContext(), this, weiget);
			line.addView(textarea,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mWeigetViews.put(weiget.getId(), textarea);
		}
		return textarea;
	}
	
	private AlbumView loadAlbum(RecordWeiget weiget){
		AlbumView album;
		if(mWeigetViews.containsKey(weiget.getId())){
			album = (AlbumView)mWeigetViews.get(weiget.getId());
		}else{
			album = new AlbumView(getContext(), this, weiget);
			line.addView(album,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mWeigetViews.put(weiget.getId(), album);
		}
		return album;
	}
	
	private VideoView loadVideo(RecordWeiget weiget){
		VideoView video;
		if(mWeigetViews.containsKey(weiget.getId())){
			video = (VideoView)mWeigetViews.get(weiget.getId());
		}else{
			video = new VideoView(getContext(), this, weiget);
			line.addView(video,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mWeigetViews.put(weiget.getId(), video);
		}
		return video;
	}

	private EvaluateRadio loadEvaluate(RecordWeiget weiget){
		EvaluateRadio radio;
		if(mWeigetViews.containsKey(weiget.getId())){
			radio = (EvaluateRadio)mWeigetViews.get(weiget.getId());
		}else{
			radio = new EvaluateRadio(getContext(), this, weiget);
			line.addView(radio,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mWeigetViews.put(weiget.getId(), radio);
		}
		return radio;
	}
	
	/**
	 * Registers whatever bitmap the view now shows; setImageBitmap wraps it in a BitmapDrawable,
	 * which the cast relies on.
	 */
	private void regImageView(ImageView imageView){
		if(imageView.getDrawable() != null){
			regImageView(imageView, ((BitmapDrawable)imageView.getDrawable()).getBitmap());
		}
	}
	
	public void regImageView(ImageView imageView,Bitmap bmp){
		if(!mResources.containsKey(imageView)){
			mResources.put(imageView, bmp);
		}
	}
	
	/**
	 * Builds a record with no values from the page's ids and the child of the hosting
	 * RecordActivity, e.g. page 3, OID 7, child 12 gives
	 * {"PageID":3,"OID":7,"StudentID":12,"Values":[]}. Returns null if the JSON cannot be parsed.
	 */
	private RecordData getEmptyData(){
		ChildInfo child = ((RecordActivity)getContext()).getCurrentChild();
		RecordData data;
		try {
			data = new RecordData(new JSONObject(
					String.format("{\"PageID\":%1$d,\"OID\":%2$d,\"StudentID\":%3$d,\"Values\":[]}", mPage.getPageId(),mPage.getOId(),child.getId())
					));
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}
	
	/**
	 * Copies the value of each changed widget into the record, then posts the whole record on a
	 * worker thread; with no changed widget it only shows a "no change" toast.
	 */
	public void saveChange(){
		if(mPageData == null){
			mPageData = getEmptyData();
		}
		boolean change = false;
		// If no empty record could be built, nothing is collected and the "no change" toast is
		// shown.
		if(mPageData != null)
		for(int vk : mWeigetViews.keySet()){
			ValueWeiget vw = mWeigetViews.get(vk);
			if(vw.hasChange()){
				RecordWeiget weiget = mPage.getWeiget(vk);
				mPageData.setValue(weiget, vw.getValue());
				change = true;
			}
		}
		if(change){
			// A one-slot array lets the worker thread hand its error text to the handler, since
			// captured locals must be final.
			final String[] errMsg = new String[]{null};
			// Created on the calling thread, so the toasts and the widget refresh run there rather
			// than on the worker.
			final Handler doHand = new Handler(){
				@Override
				public void handleMessage(Message msg){
					switch(msg.what){
					case 0:
						Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
						resetChangeState();
						// Refills every widget from the record just saved, so the page shows
						// exactly what was posted.
						setViewData(mPageData);
						break;
					default:
						Toast.makeText(getContext(), errMsg[0], Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
			final ProgressDialog dialog = ProgressDialog.show(getContext(), "成长档案", "正在提交保存……");
			new Thread(){
				public void run(){
					NetAPIQuery apiQuery = new NetAPIQuery("Record");
					// The request carries the class's term id, the record's student and OID, and
					// the record's string form as "data".
					JSONObject jres = apiQuery.post("SetData", new HashMap<String,Object>(4){
						{
							put("termid", BusConfig.getClassInfo().getTermId());
							put("stuid", mPageData.getStudentId());
							put("oid", mPageData.getOId());
							put("data", mPageData.toString());
						}
					});
					try {
						// Only on status 1 is the data written to the local table and cache and
						// the widgets' change flags cleared. No reply at all is a failure too.
						if(jres != null && jres.getInt("Status") == 1){
							RecordDataTabler rdt = new RecordDataTabler(BusConfig.getDataConn());
							rdt.writeData(mPageData.getOrigiData());
							rdt.close();
							mPageData.saveCache();
							doHand.sendEmptyMessage(0);
						}else{
							errMsg[0] = jres != null ? jres.getString("Data") : "保存失败";
							doHand.sendEmptyMessage(-1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errMsg[0] = e.getMessage();
						doHand.sendEmptyMessage(-1);
					} finally{
						// Dismissed even when the reply cannot be parsed; the error is shown then.
						dialog.dismiss();
					}
				}
			}.start();
			dialog.show();
		}else{
			Toast.makeText(getContext(), "内容无改动", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stops at the first widget that reports a change.
	 */
	public boolean hasChange(){
		for(ValueWeiget vw : mWeigetViews.values()){
			if(vw.hasChange()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows a record file's picture in the view; for a name ending in .mp4 in any case, the
	 * builder is switched to the matching jpg. A local file is decoded within 640 by 480;
	 * otherwise the file is downloaded and this method runs again on success, now finding it on
	 * disk.
	 */
	public void setDataFileImage(final ImageView view, final String fileName){
		final FileUriBuilder fileUri = new FileUriBuilder(fileName,FileUriBuilder.DATAFILE);
		boolean isVid = fileName.toUpperCase().endsWith(".MP4");
		if(isVid){
			fileUri.mp4ToJpg();
		}
		File file = new File(fileUri.getLocalPath());
		if(file.exists()){
			Bitmap bmp = BusUtils.getBitmapFromFile(file, 640, 480);
			view.setImageBitmap(bmp);
			regImageView(view);
		}else{
			final Handler doHnd = new Handler(){
				public void handleMessage(Message msg) {
					synchronized(this){
						// Message 0 is a finished download, 1 is progress, and -1, a failed
						// download, matches neither branch, so nothing is drawn for it.
						if(msg.what == 0){
							setDataFileImage(view, fileName);
							mLoaded++;
							if(mDivProgress == null){
								mDivProgress = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
							} 
							if(mTotal > 0){
								// A finished file shows 100% with the counts, e.g. "100% (3/4)".
								mDivProgress.setText(String.format("100%% (%1$d/%2$d)",mLoaded,mTotal));
								mDivProgress.show();
								// Once every counted download has finished, e.g. 4 of 4, the toast
								// is cancelled and dropped so the next batch creates a new one.
								if(mLoaded >= mTotal && mDivProgress != null){
									mDivProgress.cancel();
									mDivProgress = null;
								}
							}
						}else if(msg.what == 1){
							if( mTotal > 0){
								if(mDivProgress == null){
									mDivProgress = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
								}
								// E.g. 512 of 2048 bytes with 1 of 4 files done reads "25% (1/4)".
								mDivProgress.setText(String.format("%1$s%% (%2$d/%3$d)",
										decimalFormat.format(mProgress[0]/mProgress[1]*100),mLoaded,mTotal));
								mDivProgress.show();
							}
						}
					}
				};
			};
			// Counted before the first progress message, so the total already includes this file.
			mTotal++;
			doHnd.sendEmptyMessage(1);
			DownPool.download(fileUri.getRemoteUrl(),
					fileUri.getLocalPath(), 
					new DownloadItem.OnTransListener() {
						// Each callback only posts a message; the toast and view are updated
						// through doHnd.
						public void onComplete(DownloadItem item, int fileLen,String status) {
							if(status == null || !status.equals("ok")){
								doHnd.sendEmptyMessage(-1);
							}else{
								doHnd.sendEmptyMessage(0);
							}
						}
						public void onBegin(DownloadItem item,int len) {
							mProgress[0] = 0;
							mProgress[1] = len;
							doHnd.sendEmptyMessage(1);
						}
						public void onLoading(DownloadItem item,int len, int total) {
							mProgress[0] = len;
							mProgress[1] = total;
							doHnd.sendEmptyMessage(1);
						}
					});
		}
	}
	
	/**
	 * Same download-and-retry flow as setDataFileImage, for page background images decoded within
	 * 840 by 560 and with no video check.
	 */
	public void setPageImage(final ImageView view, final String fileName){
		final FileUriBuilder fileUri = new FileUriBuilder(fileName,FileUriBuilder.PAGEIMAGE);
		File file = new File(fileUri.getLocalPath());
		if(file.exists()){
			Bitmap bmp = BusUtils.getBitmapFromFile(file, 840, 560);
			view.setImageBitmap(bmp);
			regImageView(view);
		}else{
			final Handler doHnd = new Handler(){
				public void handleMessage(Message msg) {
					synchronized(this){
						if(msg.what == 0){
							// Runs again now that the file exists locally, so the image is set and
							// registered.
							setPageImage(view, fileName);
							mLoaded++;
							// the progress toast may already be gone after the data images finished
							if(mTotal > 0 && mDivProgress != null){
								mDivProgress.setText(String.format("100%% (%1$d/%2$d)",mLoaded,mTotal));
								if(mLoaded >= mTotal && mDivProgress != null){
									mDivProgress.cancel();
									mDivProgress = null;
								}
							}
						}else if(msg.what == 1) {
							if( mTotal > 0){
								if(mDivProgress == null){
									mDivProgress = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
								}
								mDivProgress.setText(String.format("%1$s%% (%2$d/%3$d)",
										decimalFormat.format(mProgress[0]/mProgress[1]*100),mLoaded,mTotal));
								mDivProgress.show();
							}
						}
					}
				};
			};
			mTotal++;
			doHnd.sendEmptyMessage(1);
			DownPool.download(fileUri.getRemoteUrl(),
					fileUri.getLocalPath(), 
					new DownloadItem.OnTransListener() {
						public void onComplete(DownloadItem item, int fileLen,String status) {
							if(status == null || !status.equals("ok")){
								doHnd.sendEmptyMessage(-1);
							}else{
								doHnd.sendEmptyMessage(0);
							}
						}
						public void onBegin(DownloadItem item,int len) {
							mProgress[0] = 0;
							mProgress[1] = len;
							doHnd.sendEmptyMessage(1);
						}
						public void onLoading(DownloadItem item,int len, int total) {
							mProgress[0] = len;
							mProgress[1] = total;
							doHnd.sendEmptyMessage(1);
						}
					});
		}
	}

	/**
	 * Empties every widget's content; change flags are handled by each widget.
	 */
	public void resetViewData(){
		for(ValueWeiget vw : mWeigetViews.values()){
			vw.resetViewData();
		}
	}
	
	public void resetChangeState(){
		for(ValueWeiget vw : mWeigetViews.values()){
			vw.resetChangeState();
		}
	}
	
	/**
	 * Clears each view's image before recycling its bitmap so no view is left drawing a recycled
	 * bitmap. Afterwards the column and widget map are empty, so setRecordPage must run again
	 * before the page shows anything.
	 */
	public void recycle(){
		for(ImageView k : mResources.keySet()){
			Bitmap bmp = mResources.get(k);
			if(bmp != null && !bmp.isRecycled()){
				k.setImageBitmap(null);
				bmp.recycle();
			}
		}
		mResources.clear();
		if(mWeigetViews != null){
			mWeigetViews.clear();
		}
		line.removeAllViews();
		if(mDivProgress != null){
			mDivProgress.cancel();
			mDivProgress = null;
		}
		mLoaded = 0;
		mTotal = 0;
		System.gc();
	}
}
