/*
 * Static front for one shared download queue: download enqueues a file only on Wi-Fi and returns
 * the queued item, or null when nothing was queued, and getExists looks an item up by its local
 * file name.
 */
package bus.dat;

import android.net.ConnectivityManager;
import android.widget.Toast;

import bus.host.BusActionBarActivity;

/**
 * 静态下载池工具类；
 * 
 *
 */
public final class DownPool {
	static DownloadQueue smDQueue = new DownloadQueue("DefDwon");
	static boolean isTip = false;

	public static DownloadItem download(String remoteUrl, String localFName) {
		return download(remoteUrl, localFName, null, null);
	}
	public static DownloadItem download(String remoteUrl, String localFName,
			DownloadItem.OnTransListener onTransListener) {
		return download(remoteUrl, localFName, onTransListener, null);
	}
	public static DownloadItem download(String remoteUrl, String localFName,
			DownloadItem.OnTransListener onTransListener, Object userSate) {
		DownloadItem item = null;
		// Both checks must hold; a connected mobile network still refuses the download.
		if (BusUtils.isNetworkConnected()
				&& BusUtils.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
			isTip = false;
			item = smDQueue.addDownload(remoteUrl, localFName, onTransListener,
					userSate);
		} else if (!isTip) {
			Toast.makeText(
					BusActionBarActivity.getActiveActivity(),
					"请WIFI网络下使用该功能", Toast.LENGTH_LONG).show();
			isTip = true;
		}
		return item;
	}

	public static DownloadItem getExists(String localFName) {
		return smDQueue.getDownloadItem(localFName);
	}
}
