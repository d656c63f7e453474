// Stand-in for WindVane's permission-denied answer (android.taobao.windvane.jsbridge.WVDeniedRunnable).
package android.taobao.windvane.jsbridge;

public class WVDeniedRunnable implements Runnable {
    private final WVCallBackContext callback;
    private final String message;

    public WVDeniedRunnable(WVCallBackContext callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        WVResult result = new WVResult("HY_NO_PERMISSION");
        result.addData("msg", message);
        if (callback != null) {
            callback.error(result);
        }
    }
}
