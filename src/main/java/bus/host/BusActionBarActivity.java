/*
 * Base activity that keeps the most recently created or resumed instance in a static field and
 * sets the action bar background by BusConfig.LoginType. The static startActivity queues a
 * CycleEvent before starting the intent. The next BusActionBarActivity to run onCreate takes the
 * oldest queued event and then forwards its own onCreate, onResume, onPause and onStop to it, so
 * events are matched to activities purely by order of creation.
 */
package bus.host;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import bus.ent.BusConfig;

import java.util.LinkedList;
import java.util.Queue;

public class BusActionBarActivity extends ActionBarActivity {
	/**
	 * Set in onCreate and onResume, so it holds whichever instance last came to the front.
	 */
	static BusActionBarActivity mCurrent;
	static final Queue<CycleEvent> mQueueCycles = new LinkedList<CycleEvent>();
	CycleEvent mCycleEvent; // 发生的事件
	
	public static BusActionBarActivity getActiveActivity() {
		return mCurrent;
	}

	protected void onCreate(Bundle savedInstanceState) {
		mCurrent = this;
		synchronized (mQueueCycles) {
			// poll returns null on an empty queue, so an activity started without an event gets no
			// callbacks.
			setCycleEvent(mQueueCycles.poll());
		}
		super.onCreate(savedInstanceState);
		if (BusConfig.LoginType == 1) {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.topbar_ubg));
		} else {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.topbar_tbg));
		}
		if (mCycleEvent != null) {
			// Runs inside super.onCreate, so a subclass's own setup after its super call happens
			// afterwards.
			mCycleEvent.onCreate(this);
		}
	}

	protected void onResume() {
		mCurrent = this;
		super.onResume();
		if (mCycleEvent != null) {
			mCycleEvent.onResume(this);
		}
	}

	protected void onPause() {
		super.onPause();
		if (mCycleEvent != null) {
			mCycleEvent.onPause(this);
		}
	}

	protected void onStop() {
		super.onStop();
		if (mCycleEvent != null) {
			mCycleEvent.onStop(this);
		}
	}

	private void setCycleEvent(CycleEvent mCycleEvent) {
		this.mCycleEvent = mCycleEvent;
	}

	public static void startActivity(Context context, Intent intent,CycleEvent cycleEvent) {
		// 加入相对事件
		mQueueCycles.offer(cycleEvent);
		context.startActivity(intent);
	}
	
	public interface CycleEvent {

		public void onCreate(BusActionBarActivity activity);

		public void onResume(BusActionBarActivity activity);

		public void onPause(BusActionBarActivity activity);

		public void onStop(BusActionBarActivity activity);
	}
}
