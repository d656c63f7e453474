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

    /** Tells every listener the subscription flow failed with this message. */
    public static void onError(String message) {
        for (MemberInterface.SubscriptionResultCallback callback : sCallbacks) {
            callback.onSubscriptionFailed(message);
        }
    }

    /** A background restore bound a purchase: reloads the membership and tells every listener. */
    public static void notifyRestoreSuccess() {
        refresh();
        for (MemberInterface.SubscriptionResultCallback callback : sCallbacks) {
            callback.onSubscriptionSuccess();
        }
    }

    /** A background restore found a purchase but could not bind it. */
    public static void notifyRestoreFailure(String message) {
        onError(message);
    }
}
