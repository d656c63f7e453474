// Stand-in for WindVane's offline-package app manager. getInstance() and init(Context, boolean) are
// the names the project's code calls (HybridFacade sets it up after ZCache). No package server is
// reachable here: init keeps the context and the flag, and no package is fetched.
package android.taobao.windvane.packageapp;

import android.content.Context;

public class a {
    private static final a INSTANCE = new a();
    private Context context;
    private boolean enabled;

    public static a getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean enabled) {
        this.context = context == null ? null : context.getApplicationContext();
        this.enabled = enabled;
    }

    public boolean isInited() {
        return context != null && enabled;
    }
}
