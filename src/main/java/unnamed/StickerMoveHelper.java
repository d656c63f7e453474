/*
 * Drags a view by touch. On down it records the touch point and builds a rotation matrix from the
 * view's current rotation. On move it rotates the finger delta by that matrix and adds the result
 * to the view's translation. tempMatrix is static, so every instance shares it. Down and move
 * return true, and any other action returns false.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

public class StickerMoveHelper {


    public static final String TAG = "ImageStickerMoveHelper";
    public final static Matrix tempMatrix = new Matrix();
    public View view;
    public float lastTouchX;
    public float lastTouchY;

    public StickerMoveHelper(View view) {
        this.view = view;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                tempMatrix.reset();
                tempMatrix.setRotate(v.getRotation());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // map the touch delta into the view's rotated frame
                float[] arr = new float[2];
                arr[0] = event.getX() - lastTouchX;
                arr[1] = event.getY() - lastTouchY;
                tempMatrix.mapPoints(arr);
                v.setTranslationX(view.getTranslationX() + arr[0]);
                v.setTranslationY(view.getTranslationY() + arr[1]);
                return true;
            }
            default:
                return false;
        }
        return true;
    }
}
