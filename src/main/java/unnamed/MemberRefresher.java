package unnamed;

import android.alibaba.member.base.MemberInterface;

import java.util.concurrent.CopyOnWriteArrayList;

/** Holds subscription result listeners and forces a reload of the membership info. */
public final class MemberRefresher {

    private static final CopyOnWriteArrayList<MemberInterface.SubscriptionResultCallback> sCallbacks =
            new CopyOnWriteArrayList<>();

    private MemberRefresher() {
    }

    public static void register(MemberInterface.SubscriptionResultCallback callback) {
        if (callback != null && !sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
    }

    public static void unregister(MemberInterface.SubscriptionResultCallback callback) {
        sCallbacks.remove(callback);
    }

    /** Reloads the membership info, bypassing the cache. */
    public static void refresh() {
        MemberInterface.getInstance().getSubscriptionInfo(true, null);
    }

    /** Tells every listener the subscription flow was cancelled. */
    public static void notifyCancel() {
        for (MemberInterface.SubscriptionResultCallback callback : sCallbacks) {
            callback.onSubscriptionCancel();
        }
    }
}
