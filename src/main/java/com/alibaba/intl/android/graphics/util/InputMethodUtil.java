/*
 * Closes the soft keyboard for an activity from a single static call; a null activity is ignored.
 */
package com.alibaba.intl.android.graphics.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Keyboard helpers. */
public class InputMethodUtil {

    /** Hides the soft keyboard of the activity's focused view (or its window). */
    public static void hideInputMethod(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The keyboard is closed by window token, which any view in the window carries, so the
            // decor view serves when nothing has focus.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
