/*
 * The concrete readiness listener that isReadyToGooglePay attaches to its task. It adds no
 * behaviour of its own.
 */
package unnamed;

import com.alibaba.intl.android.container.base.ResultCallback;

public class ReadyCompleteListenerImpl extends GooglePayPlugin.ReadyCompleteListener {

    public final GooglePayPlugin owner;

    public ReadyCompleteListenerImpl(GooglePayPlugin owner, ResultCallback callback) {
        // owner.super supplies the enclosing plugin instance that the inner superclass requires.
        owner.super(callback);
        this.owner = owner;
    }

}
