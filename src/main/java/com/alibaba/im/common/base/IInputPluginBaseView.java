package com.alibaba.im.common.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A panel under the chat input bar (the plus panel and the like): shown one at a time, and told
 * of the page's results, permission answers and end.
 */
public abstract class IInputPluginBaseView extends FrameLayout {

    public IInputPluginBaseView(@NonNull Context context) {
        super(context);
    }

    public void displayView(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    public void onDestroy() {
    }
}
