package com.alibaba.intl.android.apps.poseidon.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the DinamicX engine's live template preview (a scanned "dx_debugger" code): the
 * engine is not in this build, so it says so.
 */
public final class DinamicXPreviewUtil {

    private DinamicXPreviewUtil() {
    }

    public static void launch(Activity activity, String content) {
        Toast.makeText(activity, "DinamicX preview is not available in this build", Toast.LENGTH_SHORT).show();
    }
}
