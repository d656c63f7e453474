package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.view.inputmethod.InputMethodManager;

/** Focuses a field and opens the soft keyboard on it; tells whether a touch falls outside a view. */
public final class TouchUtils {

    private TouchUtils() {
    }

    public static void showSoftInput(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** True when the focused view is a text field and the touch is outside it. */
    public static boolean isTouchOutsideFocusedInput(View focused, MotionEvent event) {
        return focused instanceof EditText && isTouchOutsideView(focused, event);
    }

    /** True when the touch (raw screen position) is outside the view's on-screen bounds, or there is no view. */
    public static boolean isTouchOutsideView(View view, MotionEvent event) {
        if (view == null || event == null) {
            return true;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x < location[0] || x > location[0] + view.getWidth()
                || y < location[1] || y > location[1] + view.getHeight();
    }
}
