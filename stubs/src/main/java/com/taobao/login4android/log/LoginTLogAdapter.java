// Stand-in for the login SDK's LoginTLogAdapter: debug lines to the platform log.
package com.taobao.login4android.log;

import android.util.Log;

public class LoginTLogAdapter {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
