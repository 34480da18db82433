/*
 * Shows one record file as an image and lets the user copy that file's value to other students.
 * onStart reads the file name, type and edit flag from the intent and takes the page, record and
 * value from BusUtils extras. For type 1 the image comes from the path after mp4ToJpg, while
 * mFileUri keeps the video path for onPlayClick. onCopyClick and onCopyAllClick both pass a child
 * list to copyData, which posts a CopyData request on a worker thread and reports the result as a
 * toast through a BusHandler.
 */
package bus.host;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.dat.FileUriBuilder;
import bus.dat.NetAPIQuery;
import bus.dialog.OnDialogResultListener;
import bus.dialog.SelectStudentDialog;
import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.RecordData;
import bus.ent.RecordPage;
import bus.ent.RecordValue;
import bus.uiass.BusHandler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordFileViewActivity extends BusActionBarActivity {
	
	FileUriBuilder mFileUri;
	RecordPage mPage;
	RecordData mData;
	RecordValue mVal;
	String mFileName;
	Bitmap mBmp;
	/**
	 * 1 marks a video whose still image is shown; any other value hides the play button.
	 */
	int mType=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_fileview);
	}

	@Override
	protected void onStart() {
		Intent intent=getIntent();
		mFileName=intent.getStringExtra("file");
		mType=intent.getIntExtra("type", 0);
		boolean canEdit=intent.getBooleanExtra("canEdit", true);
		if(!canEdit) findViewById(R.id.linear_butbar).setVisibility(View.GONE);
		// mFileUri keeps the plain data-file path, so onPlayClick opens the video even when
		// fileUri is replaced below for the image.
		FileUriBuilder fileUri=new FileUriBuilder(mFileName,FileUriBuilder.DATAFILE);
		mFileUri=fileUri;
		
		
		// A separate builder is converted with mp4ToJpg so the image view loads the still image
		// rather than the mp4 itself.
		if(mType==1){ 
			fileUri=new FileUriBuilder(mFileName,FileUriBuilder.DATAFILE);
			fileUri.mp4ToJpg();
		}else{
			findViewById(R.id.btn_play).setVisibility(View.GONE);
			
		}
		// mVal can be null here; copyData checks for that before copying.
		mPage=(RecordPage)BusUtils.getExtra("rcpage");
		mData=(RecordData)BusUtils.getExtra("rcdata");
		mVal=(RecordValue)BusUtils.getExtra("rcval");
		ImageView imageView=(ImageView)findViewById(R.id.file_view);
		// The bitmap is kept in mBmp so that onDestroy can recycle it.
		mBmp=BusUtils.getBitmapFromFile(new File(fileUri.getLocalPath()), 1920, 1080);
		imageView.setImageBitmap(mBmp);
		super.onStart();
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBmp!=null && !mBmp.isRecycled()) mBmp.recycle();
	}

	public void onPlayClick(View view){
		Intent it=new Intent(Intent.ACTION_VIEW);
		// Plays the local copy when it exists and otherwise streams the remote URL; both are typed
		// video/mp4.
		if(new File(mFileUri.getLocalPath()).exists()){
			it.setDataAndType(Uri.parse(mFileUri.getLocalPath()), "video/mp4");
		}
		else it.setDataAndType(Uri.parse(mFileUri.getRemoteUrl()), "video/mp4");
		startActivity(it);
	}
	
	public void onCopyClick(View view){
		SelectStudentDialog studentDialog=new SelectStudentDialog(this, true, new OnDialogResultListener() {
			@Override
			public void onResult(DialogInterface dialog, int resultId) {
				copyData(((SelectStudentDialog)dialog).getSelects());
			}
		});
		studentDialog.show();
	}
	
	private void copyData(final ChildInfo[] childs){
		// A null or empty selection returns without a message. A null mVal means the value has not
		// been saved yet, so the user is asked to save first.
		if(childs==null || childs.length<1) return;
		if(mVal==null){
			Toast.makeText(this,"复制之前请先保存改动", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Brings the result text back to the UI thread for a toast; the what code (1 or 0) is not
		// read.
		BusHandler doneHand=new BusHandler(){
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(RecordFileViewActivity.this, getArgString(),Toast.LENGTH_SHORT).show();
			}
		};
			
		final ProgressDialog progressDialog=ProgressDialog.show(this, "复制","正在提交复制请求……");
		Thread thread = new Thread(){
			@Override
			public void run() {
				// Joins the student ids with commas; for example, ids 5, 7 and 9 give "5,7,9".
				StringBuilder sb=new StringBuilder(childs.length*8);
				for(int i=0;i<childs.length;i++){
					if(i>0) sb.append(',');
					sb.append(childs[i].getId());
				}
				NetAPIQuery apiQuery=new NetAPIQuery("Record");
				JSONObject jres=apiQuery.post("CopyData", new HashMap<String,Object>(3){{
					put("termid", BusConfig.getClassInfo().getTermId());
					put("stuids", sb.toString());
					// The data string holds the source record's page, object and student ids, plus
					// one value entry whose Value array holds mFileName.
					put("data", String.format("{\"PageID\":%1$d,\"OID\":%2$d,\"StudentID\":%3$d,"
							+"\"Values\":[{\"ID\":%4$d,\"Type\":\"%5$s\",\"Value\":[\"%6$s\"]}]}"
							, mData.getPageId(),mData.getOId(),mData.getStudentId()
							,mVal.getId(),mVal.getType(),mFileName));
				}});
				try {
					// Status 1 means success. The chosen children's local records are then updated
					// through applyCopy with a map from value id to file name. Any other status
					// shows the server's Data text.
					if(jres.getInt("Status")==1){
						RecordData.applyCopy(mData.getStudentId(), mData.getOId()
								, childs, new HashMap<Integer,Object>(1){{ put(mVal.getId(), mFileName);}});
						doneHand.sendAndPassString(1, "操作成功");
					}else{
						doneHand.sendAndPassString(0, jres.getString("Data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					doneHand.sendAndPassString(0, e.getMessage());
				}
				// Runs after success, failure and JSONException alike, so the progress dialog
				// closes in each of those cases.
				progressDialog.dismiss();
			}
		};
		thread.start();
		progressDialog.show();
	}
	
	public void onCopyAllClick(View view){
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("复制到全班");
		alert.setMessage("你确定要将该文件复制到全班吗？");
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// After confirmation, every child from BusConfig.getChilds goes to the same
				// copyData path.
				copyData(BusConfig.getChilds());
			}
		});
		alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

}
