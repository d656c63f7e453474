/*
 * Adapts an OkHttp Call to the Cancelable interface, keeping a request description for log lines;
 * EMPTY holds a null call, so cancelling it does nothing.
 */
package unnamed;

import anet.channel.request.Cancelable;
import anet.channel.util.ALog;

import okhttp3.Call;

/**
 * Cancels the wrapped OkHttp call.
 * */
public class OkHttpCancelable implements Cancelable {

    public static final String TAG = "awcn.OkHttpSDKCancelable";

    public final Call call;

    public final String requestDesc;

    public static final OkHttpCancelable EMPTY = new OkHttpCancelable(null, null);

    public OkHttpCancelable(Call call, String requestDesc) {
        this.call = call;
        this.requestDesc = requestDesc;
    }

    @Override
    public void cancel() {
        if (call != null) {
            ALog.h(TAG, "cancel request", requestDesc);
            // An Exception from Call.cancel is logged here instead of reaching the caller.
            try {
                call.cancel();
            } catch (Exception e) {
                ALog.f(TAG, "cancel request", requestDesc);
            }
        }
    }

}
