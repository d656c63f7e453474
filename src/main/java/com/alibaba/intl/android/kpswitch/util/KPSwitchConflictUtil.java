package com.alibaba.intl.android.kpswitch.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Switches between the soft keyboard and the panel that takes its place, so that the two never
 * show at once.
 */
public class KPSwitchConflictUtil {

    /** Hides the keyboard and shows the panel. */
    public static void showPanel(View panelLayout) {
        hideKeyboard(panelLayout);
        panelLayout.setVisibility(View.VISIBLE);
    }

    /** Hides both the panel and the keyboard. */
    public static void hidePanelAndKeyboard(View panelLayout) {
        hideKeyboard(panelLayout);
        panelLayout.setVisibility(View.GONE);
    }

    private static void hideKeyboard(View view) {
        View focus = view.getContext() instanceof Activity ? ((Activity) view.getContext()).getCurrentFocus() : null;
        View target = focus != null ? focus : view;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
        if (focus != null) {
            focus.clearFocus();
        }
    }
}
