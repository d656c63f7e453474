// Stand-in for DinamicX's widget node (a renderer's layout node), plain: the members the project's
// code calls, under the names it calls them by (obfuscated ones included).
package com.taobao.android.dinamicx.widget;

import android.view.View;

public class DXWidgetNode {

    /** Measure specs packed like Android's View.MeasureSpec (mode in the top two bits). */
    public static class DXMeasureSpec {
        public static final int UNSPECIFIED = View.MeasureSpec.UNSPECIFIED;
        public static final int EXACTLY = View.MeasureSpec.EXACTLY;
        public static final int AT_MOST = View.MeasureSpec.AT_MOST;

        public static int makeMeasureSpec(int size, int mode) {
            return View.MeasureSpec.makeMeasureSpec(size, mode);
        }

        /** A spec of size and mode, as makeMeasureSpec. */
        public static int d(int size, int mode) {
            return makeMeasureSpec(size, mode);
        }

        /** A spec of size and mode, as makeMeasureSpec. */
        public static int e(int size, int mode) {
            return makeMeasureSpec(size, mode);
        }

        public static int getMode(int measureSpec) {
            return View.MeasureSpec.getMode(measureSpec);
        }

        public static int getSize(int measureSpec) {
            return View.MeasureSpec.getSize(measureSpec);
        }
    }
}
