/*
 * Pans an image with one finger and pinch-zooms it with two by editing a Matrix that is applied
 * through setImageMatrix after each touch event. ACTION_DOWN copies the current image matrix into
 * savedMatrix and starts DRAG. A second finger switches to ZOOM around the midpoint of the two
 * fingers. Moves then either translate from the saved copy or scale step by step, and sfbl tracks
 * the total zoom.
 */
package bus.ent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    String TAG = "MyImageView";
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * Product of all zoom steps applied since the view was created. It is held at no less than 0.2
     * and has no upper limit.
     */
    private float sfbl = 1.0f;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    public MyImageView(Context context) {
        super(context);
        // Only this constructor caps the size; views built with attributes keep the default
        // limits.
        this.setMaxHeight(1000);
        this.setMaxWidth(800);
    }
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /** 计算两个触屏点之间的距离 */
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        float x = 0, y = 0;
        try {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }catch (IllegalArgumentException e){
            Log.w(TAG, e.toString());
        }finally {
            // Returning from finally also covers an event with one pointer. In that case x and y
            // stay 0, the distance is 0 and zoom does not start.
            return FloatMath.sqrt(x * x + y * y);
        }
    }
    /** 计算两个触屏点的中点 */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                matrix.set(this.getImageMatrix());
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // If the second finger is closer than 10 pixels, the mode stays DRAG.
                if (oldDist > 10f){
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture. The finger left down does nothing until
                // a new ACTION_DOWN starts another drag.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Each move restarts from the saved matrix, so the offset is the total
                    // distance from the first touch rather than a sum of steps.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                }else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    float scale = newDist / oldDist;
                    // The ratio is measured against the spacing already applied and clamped to 5%
                    // a move, so the image catches up with the fingers and then stops. For example,
                    // 150/100 = 1.5 becomes 1.05.
                    if (scale > 1.05f) scale = 1.05f;
                    else if (scale < 0.95f) scale = 0.95f;
                    sfbl *= scale;
                    // At the floor the step becomes 1, so zooming out stops. For example, sfbl
                    // 0.21 times 0.95 is 0.1995, which is reset to 0.2 with no scaling.
                    if(sfbl < 0.2f){
                        scale = 1f;
                        sfbl = 0.2f;
                    }
                    oldDist *= scale;
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
                break;
        }

        setImageMatrix(matrix);
        // Every event is consumed and super is never called, so the view's own click handling does
        // not run.
        return true;
    }
}
