package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.subscription.ui.SubscriptionStatusDialog;

/** Turns the status the purchase dialog shows when it is closed into the result its caller hears. */
public final class SubscriptionStatusMapper {

    /** What one status reports. */
    public interface Report {
        void report(MemberInterface.SubscriptionResultCallback callback);
    }

    private SubscriptionStatusMapper() {
    }

    /**
     * SUCCESS reports success, ERROR a failure (the bind did not go through), and a dialog closed while
     * still binding a cancel.
     */
    public static Report map(SubscriptionStatusDialog.Status status) {
        return callback -> {
            if (callback == null) {
                return;
            }
            if (status == SubscriptionStatusDialog.Status.SUCCESS) {
                callback.onSubscriptionSuccess();
            } else if (status == SubscriptionStatusDialog.Status.ERROR) {
                callback.onSubscriptionFailed("Subscription binding failed");
            } else {
                callback.onSubscriptionCancel();
            }
        };
    }
}
