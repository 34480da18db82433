/*
 * A Handler that stores one argument in a field and then sends an empty message; the receiver
 * reads the argument back through the matching getter. sendRun stores a Runnable that
 * handleMessage runs for any message code. Each field keeps only the latest value passed.
 */
package bus.uiass;

import android.os.Handler;
import android.os.Message;

public class BusHandler extends Handler{
	Runnable runnable;
	String argString;
	public void sendAndPassString(int what,String val)
	{
		synchronized(this)
		{
			argString = val;
			this.sendEmptyMessage(what);
		}
	}
	String []strArray;
	public void sendAndPassStrings(int what,String []vals)
	{
		synchronized(this)
		{
			strArray = vals;
			this.sendEmptyMessage(what);
		}
	}
	Object data;
	public void sendAndPassObject(int what,Object val)
	{
		synchronized(this)
		{
			data = val;
			this.sendEmptyMessage(what);
		}
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Runs the stored Runnable whatever msg.what is; with nothing stored, nothing runs.
		if(runnable != null)
        	runnable.run();
	}
	public String getArgString()
	{
		return argString;
	}
	public String []getStrArray()
	{
		return strArray;
	}
	public Object getDataObject()
	{
		return data;
	}
	public void sendRun(int what,Runnable runner)
	{
		synchronized(this)
		{
			runnable = runner;
			this.sendEmptyMessage(what);
		}
	}
}
