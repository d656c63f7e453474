// Stand-in for the so-loader SDK's settings holder, under the names the project's code calls: k() is
// the one instance, t() whether debug logging is on (off in this build).
package com.taobao.soloader;

public class a {

    private static final a INSTANCE = new a();

    public static a k() {
        return INSTANCE;
    }

    public boolean t() {
        return false;
    }
}
