/*
 * Keeps a de-duplicated queue of DownloadItem objects and downloads them one at a time on a
 * background thread. Items are keyed by a hash of the upper-cased local path in mHashItems and
 * ordered in mItems. Adding to an idle queue starts a worker thread, which downloads the head,
 * then removes it from both collections and stops once the list is empty. mVIDPos tracks where
 * non-.MP4 items are inserted so they can go ahead of waiting videos. Inserts and removals
 * synchronize on the queue object.
 */
package bus.dat;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadQueue {
	volatile boolean mWorking=false;
	ArrayList<DownloadItem> mItems=new ArrayList<DownloadItem>(32);
	HashMap<String, DownloadItem> mHashItems=new HashMap<String, DownloadItem>(32);
	int mVIDPos=-1;
	String mName;
	
	public DownloadQueue(String name) {
		mName=name;
	}
	
	public DownloadItem addDownload(String remoteUri,String localUri)
	{
		return addDownload(remoteUri, localUri, null,null);
	}

	public DownloadItem addDownload(String remoteUri,String localUri,DownloadItem.OnTransListener onTransListener)
	{
		return addDownload(remoteUri, localUri, onTransListener,null);
	}
	
	public DownloadItem addDownload(String remoteUri,String localUri,DownloadItem.OnTransListener onTransListener,Object userState)
	{
		DownloadItem result;
		// A path that is already queued reuses its item, and only the listener is attached to it.
		String key=BusUtils.getMD5(localUri.toUpperCase());
		if(!mHashItems.containsKey(key))
		{
			result=new DownloadItem(remoteUri,localUri,key);
			result.setUserData(userState);
			if(onTransListener!=null)
				result.addListener(onTransListener);
			addDownload(result);
		}
		else
		{
			result=mHashItems.get(key);
			if(onTransListener!=null)
				result.addListener(onTransListener);
		}		
		return result;
	}
	
	public void addDownload(DownloadItem item)
	{
		String key=item.getHashKey();	
		boolean isVid=item.getRemoteUri().toUpperCase().endsWith(".MP4");
		synchronized (this) {
			if(!this.mHashItems.containsKey(key))
			{
				if(isVid || !(mVIDPos>=0))
				{
					mItems.add(item);
				}
				else if(mVIDPos==0)
				{
					if(mItems.size()>1)
					{
						// Raised to 2, the first video's new index, just below.
						this.mItems.add(1,item);
						this.mVIDPos=1;
					}
					else{
						this.mItems.add(item);
						// With only the head left, the item is appended and position tracking
						// stops until the next video is added.
						this.mVIDPos=-1;
					}
				}
				else
				{
					this.mItems.add(this.mVIDPos, item);
				}
			    if((!isVid && mVIDPos>=0) || (isVid && mVIDPos<0))
				{
					mVIDPos++;
				}

				mHashItems.put(key,item);
			}
			else
			{
				DownloadItem existing=mHashItems.get(key);
				for(DownloadItem.OnTransListener otl : item.getListeners())
				{
					existing.addListener(otl);
				}
			}	
			if (!mWorking && mHashItems.size()>0)
			{
				this.mWorking=true;
				new Thread(new DownWorkRunnable(this),this.mName+"_DQueue").start();
			}
		}
	}
	
	public DownloadItem getDownloadItem(String localUri)
	{
		DownloadItem result=null;
		String key=BusUtils.getMD5(localUri.toUpperCase());
		if(mHashItems.containsKey(key))		
		{
			result=mHashItems.get(key);
		}
		return result;
	}
	
	public void close()
	{
		synchronized (this) {
			mWorking=false;
			this.notifyAll();
		}
	}
	
	private class DownWorkRunnable implements Runnable{
		final DownloadQueue mDQueue;
				
		public DownWorkRunnable(DownloadQueue dQueue) {
			mDQueue = dQueue;
		}

		@Override
		public void run() {
			while (mDQueue.mWorking) {
				while (mDQueue.mItems.size() > 0) {
					// The head stays in both collections during its download, so new requests for
					// it still dedupe. It is read under the same lock as the inserts.
					DownloadItem ditem;
					synchronized (mDQueue) {
						ditem = mDQueue.mItems.get(0);
					}
					ditem.download();
					synchronized (mDQueue) {

						mDQueue.mItems.remove(0);
						mDQueue.mHashItems.remove(ditem.getHashKey());
						// Removing the head shifts every index down by one, so the insertion point
						// moves with it.
						if (mDQueue.mVIDPos >= 0)
							mDQueue.mVIDPos--;
						if (mDQueue.mItems.size() < 1) {
							mDQueue.mWorking = false;
							break;
						}
					}
					if (!mDQueue.mWorking)
						break;
				}
			}
		}
	}
}
