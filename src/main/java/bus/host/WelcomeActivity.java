/*
 * Entry screen that decides between login and the main screen. With no known login type it tries
 * to restore the saved user from data files. With a user, it either syncs class, child, circle and
 * parenting kit data on a background thread when the last sync is over five minutes old, or skips
 * the sync; then message 1 opens MainActivity. Without a user it shows the welcome layout, whose
 * buttons lead to the user or teacher login. checkUpdate offers a newer version over Wi-Fi at most
 * every 30 minutes, and accepting downloads the APK with a progress dialog and opens the
 * installer.
 */
package bus.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import bus.dat.BusUtils;
import bus.dialog.SelectContactDialog;
import bus.ent.BusConfig;
import bus.ent.ChildInfo;
import bus.ent.CircleInfo;
import bus.ent.ClassInfo;
import bus.ent.ParentingKitsInfo;
import bus.ent.UpdateInfo;
import bus.uiass.BusHandler;

import java.io.File;
import java.util.Date;

public class WelcomeActivity extends Activity {
	/**
	 * Used through sendRun to run dialogs and toasts posted from the background threads below.
	 */
	BusHandler mUpdateHandler = new BusHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Later dialogs are built on BusConfig.getMainContext(), which this call sets.
		BusConfig.setMainContext(this);
		
		// LoginType 0 means no user yet; the data files are prepared and a restored user's type
		// becomes the login type.
		if(BusConfig.LoginType==0){
			BusConfig.readyDataRoot();
			BusConfig.readyDataFilePath();
			if(BusConfig.readyDataFile() && BusConfig.readyUser()){
				BusConfig.LoginType = BusConfig.getUser().getUType();
			}
		}
		
		if(BusConfig.LoginType!=0){
			final SharedPreferences sp = getSharedPreferences("sp_login", MODE_PRIVATE);
			@SuppressLint("HandlerLeak")
			final BusHandler handler = new BusHandler(){
				@Override
				public void handleMessage(Message msg){
					// What 1 opens MainActivity and closes this screen; any other message shows
					// getArgString() as a toast.
					if(msg.what==1){
						WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
						WelcomeActivity.this.finish();
					}
					else{
						Toast.makeText(WelcomeActivity.this, getArgString(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			Date last = ChildInfo.getLastSync(BusConfig.getUser().getId());
			Date now = new Date();
			// 5*60*1000 is 300000 ms; a sync 6 minutes old (360000 ms) triggers a full resync.
			if(now.getTime()-last.getTime()>5*60*1000){
			
				//get latest terminfo, classinfo, childinfo and update from server
				final ProgressDialog progressDialog = ProgressDialog.show(this, "信息同步", "请稍后……");
				// The class list for the stored school id is synced before ClassInfo is built for
				// the stored term, and the main screen opens only after every sync and the update
				// check.
				new Thread(){
					public void run(){
						int schid = sp.getInt("schid", 0);
						ClassInfo.syncClassList(schid);
						BusConfig.setClassInfo(new ClassInfo(sp.getInt("termid", 0)));
						//sync children information with server
						ChildInfo.syncChildrenInfo();
						//sync my circle list
						CircleInfo.syncCircleInfo();
						// sync all parenting kits info
						ParentingKitsInfo.syncParentingKitsInfo();
						//check update
						checkUpdate();
						
						// start MainActivity
						handler.sendEmptyMessage(1);
						progressDialog.dismiss();
					}
				}.start();
				progressDialog.show();
			}
			else{
				// After a recent sync the stored term is used at once and the update check runs
				// alone in the background.
				BusConfig.setClassInfo(new ClassInfo(sp.getInt("termid", 0)));
				
				handler.sendEmptyMessage(1);
				//check update
				new Thread(){
					public void run(){
						checkUpdate();
					}
				}.start();
			}
		}
		else{
			super.setContentView(R.layout.activity_welcome);
		}
	}
	
	/**
	 * Stored preferences and the contact cache are cleared before login; type 2 opens teacher
	 * login, any other type user login.
	 */
	private void gotoLogin(int loginType){
		BusConfig.clearSP();
        SelectContactDialog.clearCache();
		Intent intent;
        if(loginType==2){
			intent = new Intent(this, LoginTeachActivity.class);
		}
		else{
			intent = new Intent(this, LoginUserActivity.class);
		}
		startActivity(intent);
		finish();
	}
	
	public void onUserLogin(View view){
		gotoLogin(1);
	}
	
	public void onTeachLogin(View view){
		gotoLogin(2);
	}
	
	
	private void checkUpdate(){
		// Waits one second before checking.
		try {		Thread.sleep(1000);		} 
		catch (InterruptedException e) {e.printStackTrace();}
		
		Date lastUpdate = BusConfig.getLastTime("update_version");
		Date now = new Date();
		// Needs Wi-Fi and more than 1800000 ms (30 minutes) since the "update_version" stamp; a
		// newer version number is handed to mAlertNewVerRun through BusUtils extras.
		if(BusUtils.getNetworkType()==ConnectivityManager.TYPE_WIFI
				&& now.getTime()-lastUpdate.getTime()>30*60*1000){
			UpdateInfo update = UpdateInfo.getUpdate();
			if(update!= null && update.getNumber()>BusConfig.getVersion()){
				BusUtils.putExtra("updateinfo", update);
				mUpdateHandler.sendRun(1, mAlertNewVerRun);
			}
		}
	}
	
	/**
	 * Shows the new-version dialog; "later" restamps "update_version", so the prompt stays away
	 * for another 30 minutes.
	 */
	Runnable mAlertNewVerRun = new Runnable(){
		@Override
		public void run(){
			final UpdateInfo info = (UpdateInfo)BusUtils.getExtra("updateinfo");
			AlertDialog.Builder alert = new AlertDialog.Builder(BusConfig.getMainContext());
			alert.setTitle("版本：" + info.getVersion());
			alert.setMessage(info.getContent());
			alert.setPositiveButton("立即更新", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mUpdateHandler.sendRun(1, new Runnable(){
						@Override
						public void run() {
							showDownUpdate(info);
						}
					});
				}
				
			});
			alert.setNegativeButton("稍后提示", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BusConfig.setLastNow("update_version");
					dialog.dismiss();
				}
			});
			alert.show();
		}
	};
	
	private void showDownUpdate(final UpdateInfo info){
		// One-element arrays let the anonymous listeners share a mutable cancel flag and the
		// downloaded file.
		final boolean[] canceler = {false};
		final ProgressDialog downDialog = new ProgressDialog(BusConfig.getMainContext());
		downDialog.setTitle("版本：" + info.getVersion());
	    downDialog.setMessage("下载更新中……");
	    downDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    downDialog.setProgress(100);
	    downDialog.setIndeterminate(false);
	    downDialog.setCancelable(false);
	    final File[] apkFle = {null};
	    UpdateInfo.OnDownloadListener downloadListener = new UpdateInfo.OnDownloadListener(){
			@Override
			public boolean downloading(int recvived, int total) {
				if(downDialog.isShowing()){
					// Progress as a percentage, e.g. 512 of 2048 gives 25; returning false after
					// cancel tells the download to stop.
					downDialog.setProgress((int)(((double)recvived/total)*100));
				}
				return !canceler[0];
			}

			@Override
			public void complete(File file, boolean isCancel) {
				// A null file is reported as cancelled or failed; otherwise it is kept for the
				// install step.
				if(file==null){
					if(isCancel){
						mUpdateHandler.sendRun(1, new Runnable(){
							@Override
							public void run() {
								Toast.makeText(BusConfig.getMainContext(), "下载更新已取消", Toast.LENGTH_LONG).show();	
							}
						});
					}
					else{
						mUpdateHandler.sendRun(1, new Runnable(){
							@Override
							public void run() {
								Toast.makeText(BusConfig.getMainContext(), "下载更新失败", Toast.LENGTH_LONG).show();	
							}
						});
					}
				}
				else apkFle[0] = file;
			}
		};
		info.setListener(downloadListener);
	    
		downDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消下载", new DialogInterface.OnClickListener() {       
            @Override       
            public void onClick(DialogInterface dialog, int which) {    
            	// Sets the flag read by the next downloading callback and delays the next update
            	// prompt.
            	canceler[0] = true;
            	BusConfig.setLastNow("update_version");
            }       
        });       
	    downDialog.show();
	    new Thread(new Runnable() {
			@Override
			public void run() {
				// On a successful download the time is stamped and an ACTION_VIEW intent with the
				// package-archive MIME type opens the APK; the dialog is dismissed either way.
				if(info.download()){
					BusConfig.setLastNow("update_version");
				    mUpdateHandler.sendRun(1, new Runnable(){
						@Override
						public void run() {
							// install the apk file
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(apkFle[0]), "application/vnd.android.package-archive");
							BusConfig.getMainContext().startActivity(i);
						}
				    });
				}
				downDialog.dismiss();
			}
		}).start();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		try {
			if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
			{
				
			}
			else if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				
			}
		} catch (Exception ex) { };
	}
}
