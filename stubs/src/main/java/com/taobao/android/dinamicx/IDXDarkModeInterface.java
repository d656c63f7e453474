// Stand-in for DinamicX's dark-mode hook: the app tells the engine whether a context is dark and
// which colour to use there.
package com.taobao.android.dinamicx;

import android.content.Context;
import android.view.View;

public interface IDXDarkModeInterface {

    boolean isDark(Context context);

    int switchDarkModeColor(int color, int darkColor);

    void disableForceDark(View view);
}
