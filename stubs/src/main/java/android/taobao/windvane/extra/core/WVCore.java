// Stand-in for WindVane's UC core state. d() and m() are the names the project's code calls
// (WVCore.d().m(): "is UC initialised"). There is no UC core here, so m() is false.
package android.taobao.windvane.extra.core;

public class WVCore {
    private static final WVCore INSTANCE = new WVCore();

    public static WVCore d() {
        return INSTANCE;
    }

    public boolean m() {
        return false;
    }
}
