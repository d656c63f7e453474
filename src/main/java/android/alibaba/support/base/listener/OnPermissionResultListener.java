package android.alibaba.support.base.listener;

/**
 * The outcome of a runtime permission request. A refusal with "don't ask again" counts as a
 * failure unless the listener says otherwise.
 */
public interface OnPermissionResultListener {

    void onSucceed(String[] permissions);

    default void onFailed(String[] permissions) {
    }

    default void onNotAskAgain(String[] permissions) {
        onFailed(permissions);
    }
}
