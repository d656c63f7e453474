/*
 * Routes touches on a container's holder view into a GestureDetector whose listener is built from
 * that holder view and the container's virtual view.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tmall.wireless.vaf.virtualview.core.IContainer;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;

public class GestureBinder {

    public static void attachGestureListener(IContainer container) {
        // Nothing is bound if the container, its holder view or its virtual view is null.
        if (container == null) {
            return;
        }
        View holderView = container.getHolderView();
        ViewBase virtualView = container.getVirtualView();
        if (holderView == null || virtualView == null) {
            return;
        }
        GestureDetector gestureDetector = new GestureDetector(holderView.getContext(),
                new VirtualViewGestureListener(holderView, virtualView));
        // Replaces any touch listener already on the holder view, and the detector's return value
        // decides whether the touch is consumed.
        holderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

}
