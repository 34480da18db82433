/*
 * Downloads one remote URI to one local file and reports progress to a set of listeners.
 * download() streams the response into a sibling file named with a _000 suffix, firing onBegin
 * once, onLoading after each chunk and onComplete once, then renames the temporary file onto the
 * local path. Listeners added after the file already exists get an immediate onComplete. mTotal
 * and mDown hold the last run's announced and received byte counts, and DownloadQueue calls
 * download() from its single worker thread.
 */
package bus.dat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class DownloadItem {
	public interface OnTransListener {
		void onBegin(DownloadItem sender, int fileLen);
		void onLoading(DownloadItem sender,int idxLen,int fileLen);
		void onComplete(DownloadItem sender,int fileLen,String err);
	}
		
	private String remoteUri=null;
	private String localUri=null;
	private String hashKey=null;
	private HashSet<OnTransListener> listeners=new HashSet<OnTransListener>(1);
	File mLocalFile=null;
	private int mTotal;
	private int mDown;	
	private Object mUserData;
	
	public DownloadItem(String remote,String local,String key)
	{
		this.remoteUri=remote;
		this.localUri=local;
		this.hashKey=key;
		mLocalFile=new File(localUri);
	}

	public DownloadItem(String remote,String local)
	{
		// The key is the hash BusUtils.getMD5 gives of the lower-cased local path, so paths that
		// differ only in case share a key.
		this(remote,local,BusUtils.getMD5(local.toLowerCase()));
	}
	
	public String getRemoteUri()
	{
		return remoteUri;
	}

	public String getLocalUri()
	{
		return localUri;
	}

	public String getHashKey()
	{
		return hashKey;
	}
	
	public Set<OnTransListener> getListeners()
	{
		return listeners;
	}
	
	public void addListener(OnTransListener listener)
	{
		// Only a newly added listener is told about an existing file, with status "ok" and the
		// file's current length; adding the same listener again does nothing.
		if(listeners.add(listener))
		{
			//如果本地文件已存在，发送消息
			if(mLocalFile.exists())
				listener.onComplete(this,(int)mLocalFile.length(),"ok");
		}		
	}

	public void removeListener(OnTransListener listener)
	{
		listeners.remove(listener);
	}
	
	public boolean download()
	{
		boolean isOk=false;
		InputStream ins = null;
		FileOutputStream fos=null;
		// Writing to a temporary file keeps a partial download from appearing at the local path.
		File tmp=new File(mLocalFile.getPath() + "_000");
		try {
			URL url = new URL(remoteUri);
			URLConnection conn=url.openConnection();
			conn.connect(); 
			ins = conn.getInputStream(); 
			mTotal = conn.getContentLength();
			onBegin(mTotal);
			mDown = 0;

			// A content length of -1 (unknown) is read until the stream ends; 0 writes nothing.
			if(mTotal!=0){
				File dir = mLocalFile.getParentFile(); 
				if (!dir.exists()) 
					dir.mkdirs();
				if (tmp.exists()) 
					tmp.delete();
				fos = new FileOutputStream(tmp.getPath());
				// Reads in 2048-byte chunks; e.g. a 5000-byte body takes at least three reads (up
				// to 2048, 2048 and 904 bytes), with one onLoading call after each read.
				int bufLen=1024*2;
				byte[] buffer = new byte[bufLen];
				int rlen=0;
				while (mTotal < 0 || mDown < mTotal) { // 读取
					rlen = ins.read(buffer, 0, bufLen);
					if (rlen < 0) {
						// A stream that ends before its announced length is a failed download.
						if (mTotal > 0) throw new IOException("stream ended early");
						break;
					}
					mDown+=rlen;
					fos.write(buffer, 0, rlen); // 写入
					onLoading(mDown, mTotal);
				}
			}			
			
			if(fos!=null)
				fos.close();
			fos=null;
			// True only when the file is in place; a failed rename also shows in the status string.
			isOk=tmp.renameTo(mLocalFile);
			if(isOk)
				onComplete(mDown, "ok");
			else
				onComplete(mDown, "rename failed");
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			// Any exception, including the early-end IOException, removes the temporary file and
			// reports length 0 with the exception message as status; isOk stays false.
			onComplete(0, e.getMessage());
		} finally{
			try {
				if(ins!=null)
					ins.close();
				if(fos!=null)
					fos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return isOk;
	}
	
	private void onBegin(int totalLength) {
		for(OnTransListener tl : listeners)
		{
			tl.onBegin(this,totalLength);
		}
	}

	private void onLoading(int length,int total)
	{
		for(OnTransListener tl : listeners)
		{
			tl.onLoading(this,length,total);
		}
	}

	private void onComplete(int length,String status) {
		for(OnTransListener tl: listeners)
		{
			tl.onComplete(this,length,status);
		}
	}

	public void setUserData(Object uData)
	{
		mUserData=uData;
	}
	
	public Object getUserData()
	{
		return mUserData;
	}
	
	public int getTotalLength() {
		return mTotal;
	}
	
	public int getDownloadLength()
	{
		return mDown;
	}	
}
