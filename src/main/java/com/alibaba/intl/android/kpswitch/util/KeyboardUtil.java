package com.alibaba.intl.android.kpswitch.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view.
 */
public class KeyboardUtil {

    private static boolean sFixMinKeyboardPanelHeight = true;

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    /**
     * Whether a keyboard panel shorter than the minimum height is raised to it (remote switch).
     */
    public static void fixMinKeyboardPanelHeight(boolean fix) {
        sFixMinKeyboardPanelHeight = fix;
    }

    /**
     * Keeps the panel as tall as the soft keyboard last was, so switching between keyboard and
     * panel does not move the input bar; with the minimum-height fix a shorter keyboard still
     * gives a panel of at least 200dp. The listener is added to the activity's content view and
     * returned so the caller can remove it.
     */
    public static android.view.ViewTreeObserver.OnGlobalLayoutListener attach(android.app.Activity activity,
                                                                             com.alibaba.intl.android.kpswitch.widget.KPSwitchPanelFrameLayout panel) {
        View content = activity.findViewById(android.R.id.content);
        android.view.ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
            androidx.core.view.WindowInsetsCompat insets = androidx.core.view.ViewCompat.getRootWindowInsets(content);
            if (insets == null) {
                return;
            }
            int height = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime()).bottom
                    - insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars()).bottom;
            if (height <= 0) {
                return;
            }
            int min = Math.round(200 * activity.getResources().getDisplayMetrics().density);
            if (sFixMinKeyboardPanelHeight && height < min) {
                height = min;
            }
            android.view.ViewGroup.LayoutParams params = panel.getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                panel.setLayoutParams(params);
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        return listener;
    }
}
