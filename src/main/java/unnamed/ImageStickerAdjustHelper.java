/*
 * Turns drags on a handle view into scaling and rotation of a sticker. On each move, the touch's
 * offset from the sticker's pivot is compared with the previous offset: the ratio of distances
 * goes to addScale, and the change in angle is added to the sticker's rotation. lastDistance and
 * lastAngle carry the previous offset between events and are first set on ACTION_DOWN.
 */
package unnamed;

import android.alibaba.support.imaging.view.ImageStickerView;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user rotate and scale a sticker by dragging the given handle view.
 */
public class ImageStickerAdjustHelper implements View.OnTouchListener {

  public static final String TAG = "ImageStickerAdjustHelper";

  public View holderView;
  public ImageStickerView stickerView;
  public Matrix matrix = new Matrix();

  public ImageStickerAdjustHelper(ImageStickerView stickerView, View view) {
    this.holderView = view;
    this.stickerView = stickerView;

    // Registers this helper as the handle's touch listener, replacing any listener set earlier.
    holderView.setOnTouchListener(this);
  }

  /**
   * Euclidean distance; from (0, 0) to (3, 4) it is 5.
   */
  public static double distanceOf(float px, float py, float qx, float qy) {
    return Math.sqrt((px - qx) * (px - qx) + (py - qy) * (py - qy));
  }

  /**
   * Degrees from atan2 with y given first, ranging from -180 to 180; y 1 and x 0 give 90.
   */
  public static double angleOf(float y, float x) {
    return Math.toDegrees(Math.atan2(y, x));
  }

  public float pivotX, pivotY;

  public double lastDistance, lastAngle;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:

        float downX = event.getX();
        float downY = event.getY();

        pivotX = 0;
        pivotY = 0;

        float x = holderView.getX() + downX - stickerView.getPivotX();
        float y = holderView.getY() + downY - stickerView.getPivotY();

        lastDistance = distanceOf(0, 0, x, y);
        lastAngle = angleOf(y, x) + stickerView.getRotation();

        matrix.setTranslate(x - downX, y - downY);
        matrix.postRotate((float) -angleOf(y, x), pivotX, pivotY);

        break;
      case MotionEvent.ACTION_MOVE:
        float x1 = event.getX();
        float y1 = event.getY();

        float moveX = holderView.getX() + x1 - stickerView.getPivotX();
        float moveY = holderView.getY() + y1 - stickerView.getPivotY();


        double distance = distanceOf(0, 0, moveX, moveY);
        // The offset is in the sticker's rotated frame, so its rotation is added back to give
        // the touch's angle on screen.
        double angle = angleOf(moveY, moveX) + stickerView.getRotation();


        // lastDistance 100 and distance 120 give a scale of 1.2, and lastAngle 30 with angle 45
        // turns the sticker by 15 degrees.
        float scale = (float) (distance / lastDistance);
        stickerView.addScale(scale);
        stickerView.setRotation((float) (stickerView.getRotation() + angle - lastAngle));

        // Storing these makes the next move relative to this one rather than to the down point.
        lastDistance = distance;
        lastAngle = angle;

        break;
      // Other actions, such as up, cancel or a second pointer's action, are not consumed.
      default:
        return false;
    }

    return true;
  }
}
