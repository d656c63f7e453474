// Stand-in for the UT A+ (web page tracking) bridge: nothing to set up without web pages tracked by it.
package com.alibaba.ut;

import android.app.Application;

public class UT4Aplus {
    public static void init(Application application) {
    }
}
