/*
 * Contract for turning touch events into drag, fling and scale callbacks.
 */
package bus.bowenku;

import android.view.MotionEvent;

public interface GestureDetector
{
	void setOnGestureListener(OnGestureListener onGestureListener);
	boolean onTouchEvent(MotionEvent event);
	boolean isScaling();
}
