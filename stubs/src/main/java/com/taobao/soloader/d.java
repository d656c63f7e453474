// Stand-in for the so-loader SDK's helpers, under the name the project's code calls: p(throwable) is
// the throwable's stack trace as text.
package com.taobao.soloader;

import android.util.Log;

public class d {

    public static String p(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
