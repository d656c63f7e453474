/*
 * Callback for the outcome of binding an account; a failure carries a message.
 */
package android.alibaba.member.base;

/** Answer of MemberInterface.bindAccount. */
public interface BindAccountCallback {
    void onSuccess();

    void onFailed(String errorMessage);
}
